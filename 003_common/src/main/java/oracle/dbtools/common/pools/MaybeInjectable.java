package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.util.Set;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Something that may hand its connection to the components of a request, under some names.
 */
public interface MaybeInjectable {
	/**
	 * The qualifiers, such as those of NamedConnections, under which the connection is offered.
	 */
	Set<TypeQualifier<Connection>> injectionConstraints();

	boolean injectsConnection();
}
