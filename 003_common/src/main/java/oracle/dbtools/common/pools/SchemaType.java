package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.util.Collections;
import java.util.Set;

import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The assumed schema type
 */
public enum SchemaType implements MaybeInjectable {

	/**
	 * APEX schema only
	 */
	APEX,
	
	/**
	 * ORDS schema only
	 */
	ORDS,
	
	/**
	 * Direct connection to a schema
	 */
	DIRECT,
	
	/**
	 * Both ORDS and APEX
	 */
	ORDS_AND_APEX,
	
	/**
	 * Properties not (yet) known
	 */
	UNKNOWN;
	
	
	/**
	 * Does this connection require a distinct set of crypto keys?
	 * @return <code>true</code> if the schema has its own crypto keys
	 */
	public boolean hasOwnCryptoKeys() {
		// Only ORDS-installed schemas keep their own keys; APEX alone still requires keys (see
		// requiresCryptoKeys) but not separate ones.
		return this == ORDS || this == ORDS_AND_APEX;
	}
	
	
	/**
	 * Is this schema using the PLSQL gateway?
	 * @return <code>true</code> if this schema uses the PLSQL gateway
	 */
	public boolean hasPLSQLGateway() {
		return this == APEX || this == ORDS_AND_APEX;
	}
	
	/**
	 * Does this connection require use of the APEX tenant identifier?
	 * @return <code>true</code> if the connection should use an APEX tenant identifier
	 */
	public boolean hasTenantIdentifier() {
		return this == APEX || this == ORDS_AND_APEX;
	}
	

	private static final Set<TypeQualifier<Connection>> APEX_SCHEMA = Arrays.asSet(NamedConnections.NAMED_APEX_SCHEMA);
	
	private static final Set<TypeQualifier<Connection>> DO_NOT_INJECT = Collections.<TypeQualifier<Connection>>emptySet();
	
	private static final Set<TypeQualifier<Connection>> ORDS_AND_APEX_SCHEMA =
			Arrays.asSet(NamedConnections.CONNECTION, NamedConnections.NAMED_APEX_SCHEMA,
					NamedConnections.NAMED_ORDS_ENABLED);

	private static final Set<TypeQualifier<Connection>> ORDS_ENABLED =
			Arrays.asSet(NamedConnections.CONNECTION, NamedConnections.NAMED_ORDS_ENABLED);

	/**
	 * Same qualifiers as ORDS_ENABLED, so direct connections are injectable wherever an
	 * ORDS-enabled connection is expected.
	 */
	private static final Set<TypeQualifier<Connection>> DIRECT_SCHEMA =
			Arrays.asSet(NamedConnections.CONNECTION, NamedConnections.NAMED_ORDS_ENABLED);

	@Override
	public Set<TypeQualifier<Connection>> injectionConstraints() {
		switch (this) {
		
		case DIRECT:
			return DIRECT_SCHEMA;
			
		case ORDS_AND_APEX:
			return ORDS_AND_APEX_SCHEMA;
			
		case ORDS:
			return ORDS_ENABLED;
			
		case APEX:
			return APEX_SCHEMA;
			
		// UNKNOWN injects nothing, which matches injectsConnection() returning false.
		default:
			return DO_NOT_INJECT;
		}
	}

	@Override
	public boolean injectsConnection() {
		return this != UNKNOWN;
	}
	
	/**
	 * Answers if ORDS is installed in the pool.
	 * @return <code>true</code> if ORDS is installed in the pool
	 */
	public boolean isOrdsEnabled() {
		return this == ORDS || this == ORDS_AND_APEX;
	}
	/**
	 * Answers if this pool requires crypto keys
	 * @return <code>true</code> if crypto keys are required
	 */
	public boolean requiresCryptoKeys() {
		return this == ORDS || this == ORDS_AND_APEX || this == APEX;
	}
	
	/**
	 * Inverse of value(String). UNKNOWN has no text form and throws IllegalStateException.
	 */
	public String value() {
		switch (this) {
		case DIRECT:
			return "DIRECT";
			
		case ORDS_AND_APEX:
			return "BOTH";

		case ORDS:
			return "ORDS";
		
		case APEX:
			return "APEX";

		default:
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Null maps to UNKNOWN, while any other unrecognised text, including "UNKNOWN" or lower case,
	 * throws. Both "BOTH" and "ORDS_AND_APEX" are accepted; value() writes "BOTH".
	 */
	public static SchemaType value(String text) {

		if (text == null) {
			return UNKNOWN;
		}

		if (text.equals("DIRECT")) {
			return DIRECT;
		} else 	if (text.equals("ORDS")) {
			return ORDS;
		} else 	if (text.equals("APEX")) {
			return APEX;
		} else if (text.equals("BOTH") ||
				text.equals("ORDS_AND_APEX")) {
			return ORDS_AND_APEX;
		} else {
			throw new IllegalArgumentException(text);
		}
	}
}
