package oracle.dbtools.common.pools;

import java.sql.Connection;

import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The names under which a request's connection is injected.
 */
public final class NamedConnections {
	/** the connection of a request */
	public static final TypeQualifier<Connection> CONNECTION = new TypeQualifier<>() { };
	/** a connection to an APEX schema */
	public static final TypeQualifier<Connection> NAMED_APEX_SCHEMA = new TypeQualifier<>() { };
	/** a connection to a schema enabled for REST */
	public static final TypeQualifier<Connection> NAMED_ORDS_ENABLED = new TypeQualifier<>() { };

	/**
	 * Only constants; the private constructor keeps it from being instantiated.
	 */
	private NamedConnections() {
	}
}
