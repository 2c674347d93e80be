/*
 * Determines, over one connection from the schema's connection factory, whether the schema is
 * ORDS-enabled, holds the administrator role or is a prohibited user, and builds the role-based
 * principal that follows from that. check() resolves the administrator role and the autorest role
 * name, opens a traced span, and runs one of three SQL scripts through checkConnectionStatement.
 * The script is chosen by pool type and the Service Console flag. check() then reads integer out
 * parameters by position and passes them to one of two principal builders. Each script has its own
 * parameter layout, so check() and checkConnectionStatement must agree on positions.
 */
package oracle.dbtools.common.jdbc.auth;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.privileges.builtin.BuiltInRoles;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.common.util.Text;
import oracle.jdbc.OracleConnection;

/**
 * Performs a check of the JDBC connection and its capabilities.
 */
public class JDBCSchemaChecker {

	/**
	 * Result of one check; on every path that reads the script's out parameters, principal is null
	 * exactly when prohibitedUser is true.
	 */
	public static class SchemaStatus {

		public final boolean hasDBARole;
		public final boolean ordsEnabled;
		public final RoleBasedPrincipal principal;
		public final boolean prohibitedUser;

		/**
		 * Argument order (ordsEnabled, hasDBARole, ...) differs from the field declaration order,
		 * so callers must pass ordsEnabled first.
		 */
		SchemaStatus(boolean ordsEnabled, boolean hasDBARole, boolean prohibitedUser,
				RoleBasedPrincipal principal) {

			this.ordsEnabled = ordsEnabled;
			this.hasDBARole = hasDBARole;
			this.prohibitedUser = prohibitedUser;
			this.principal = principal;
		}

	}

	/**
	 * Null means check() falls back to the connection descriptor's default DBA role on each call.
	 */
	private final String administratorRoleName;

	private final RoleBasedPrincipals principals;

	private final SchemaConnectionFactory schema;

        /**
         * Selects the Service Console script and its 13-parameter layout instead of the
         * 8-parameter one.
         */
        private final boolean isServiceConsoleEnabled;

	/**
	 * Prefix for the role that allows REST access to a schema.
	 */
	public static final String AUTO_REST_PREFIX = "oracle.dbtools.role.autorest.";

	/**
	 * Prefix for the role that allows REST access to any object in a schema.
	 */
	public static final String AUTO_REST_ANY_SCHEMA_OBJECT_PREFIX = AUTO_REST_PREFIX
			+ "any.";

	/**
	 * Default role to use if one of the container admin roles hasn't been
	 * granted.
	 */
	public static final String DEFAULT_CONTAINER_ROLE = "PDB_DBA";

	/**
	 * Default role to use if one of the non-container admin roles hasn't been
	 * granted.
	 */
	public static final String DEFAULT_NON_CONTAINER_ROLE = "DBA";

	/**
	 * Creates a checker without Service Console support.
	 */
	public JDBCSchemaChecker(RoleBasedPrincipals principals,
			SchemaConnectionFactory schema, String administratorRoleName) {
                this(principals, schema, administratorRoleName, false);
	}

	/**
	 * Creates a checker with a specific administrator role name and Service Console indicator.
	 * @param principals
	 * @param schema
	 * @param administratorRoleName
         * @param isServiceConsoleEnabled
	 */
	public JDBCSchemaChecker(RoleBasedPrincipals principals,
			SchemaConnectionFactory schema, String administratorRoleName,
                        boolean isServiceConsoleEnabled) {

		this.principals = principals;
		this.schema = schema;
		this.administratorRoleName = administratorRoleName;
                this.isServiceConsoleEnabled = isServiceConsoleEnabled;
	}

	public SchemaStatus check() throws SQLException {
		ConnectionDescriptor descriptor = schema.connectionDescriptor();
		// This local shadows the field, so the fallback is resolved per call and the field itself
		// stays null.
		String administratorRoleName = (this.administratorRoleName == null
				? descriptor.defaultDBARole() : this.administratorRoleName);

		// Never null; it falls back to "" so the autorest role candidate is always built, e.g.
		// schema "hr" gives "oracle.dbtools.role.autorest.HR".
		String schemaName = getSchemaName();

		// candidate autorest role for this schema, e.g.
		// oracle.dbtools.role.autorest.<SCHEMA>
		String autoRESTSchemaRoleCandidate = getAutoRESTSchemaRoleCandidate(schemaName);
		
		// Both stay null unless the script reports the autorest role present; principal() adds
		// autorest roles only when they are non-null.
		String autoRESTSchemaRole = null;
		String autoRESTSchemaObjectsRole = null;

		// The span is ended in the finally block on every path, and any failure is recorded on it
		// before being rethrown.
		Span span = OrdsTracer.tracer().spanBuilder("schema-check").startSpan();
		try (Scope scope = span.makeCurrent()) {
			try (Connection conn = schema.getConnection()) {
				// A connection that is not an OracleConnection skips the scripts: all flags are
				// false, and the principal is built as not ORDS-enabled, so it gets "SQL
				// Developer" only when the factory uses request credentials.
				if (!OracleConnection.class.isAssignableFrom(conn.getClass())) {
					return new SchemaStatus(false, false, false, principal(schema, false, false, null, null, false));
				}

				// execute the checks on this pool
				try (CallableStatement stmt = checkConnectionStatement(conn,
						administratorRoleName,
                                                isServiceConsoleEnabled,
						autoRESTSchemaRoleCandidate)) {

					// Direct layout: parameter 1 is the administrator role in, 2 is the DBA result
					// and 3 is the prohibited-user result.
					if (SchemaType.DIRECT.equals(schema.id().schemaType())) {
						// note:
						// the autorest roles are not checked in direct conns
						// mode
						boolean dba = stmt.getInt(2) > 0;
						boolean prohibitedUser = stmt.getInt(3) > 0;
						RoleBasedPrincipal principal = prohibitedUser ? null : principal(schema, true, dba, null, null, false);

						// Direct mode always reports ordsEnabled as true; a prohibited user is
						// reported through prohibitedUser and a null principal.
						return new SchemaStatus(true, dba, prohibitedUser,
								principal);
					} else {
						// Non-direct layout: parameters 1 and 2 are the autorest role and
						// administrator role in, and 3 to 8 are results.
						boolean ordsEnabled = stmt.getInt(3) > 0;
						boolean ordsAutoRESTRolePresent = stmt.getInt(4) > 0;
						
						// When the role is present, both the schema role and the any-object role
						// are set together, which principal() relies on.
						if (ordsAutoRESTRolePresent) {
							autoRESTSchemaRole = autoRESTSchemaRoleCandidate;
							autoRESTSchemaObjectsRole = getAutoRESTAnyObjectInSchemaRoleName(schemaName);
						}
						
						boolean dba = stmt.getInt(5) > 0;
						boolean prohibitedUser = stmt.getInt(6) > 0;
						// The sum of parameters 7 and 8 must exceed 1, e.g. 1 and 1 give 2 (true),
						// while 1 and 0 give 1 (false).
						boolean vecDBRole = stmt.getInt(7) + stmt.getInt(8) > 1;

                                    // Without Service Console only parameters 3 to 8 were
                                    // registered, so parameters 9 to 13 may only be read in the
                                    // other branch.
                                    if (!isServiceConsoleEnabled) {
                                        RoleBasedPrincipal principal = null;
                                        if(!prohibitedUser) {
                                            principal = principal(schema, ordsEnabled, dba, autoRESTSchemaRole, 
                                                    autoRESTSchemaObjectsRole, vecDBRole);
                                        }

                                        return new SchemaStatus(ordsEnabled, dba, prohibitedUser, principal);
                                    } else {
                                        boolean consoleAdminRole = stmt.getInt(9) > 0;
                                        boolean consoleOperatorRole = stmt.getInt(10) > 0;
                                        boolean consoleMonitorRole = stmt.getInt(11) > 0;
                                        boolean consoleDeveloperRole = stmt.getInt(12) > 0;
                                        boolean ociResourcePrincipal = stmt.getInt(13) > 0;

                                        // check for both vec db role AND OCI resource principal
                                        vecDBRole = vecDBRole && ociResourcePrincipal;

                                        RoleBasedPrincipal principal = null;
                                        if (!prohibitedUser) {
                                            principal = principal(schema, ordsEnabled, dba, consoleAdminRole, consoleOperatorRole,
                                                    consoleMonitorRole, consoleDeveloperRole, autoRESTSchemaRole,
                                                    autoRESTSchemaObjectsRole, vecDBRole );
                                        }

                                        return new SchemaStatus(ordsEnabled, dba, prohibitedUser, principal);
                                    }
					}
				}
			}
		} catch (Throwable t) {
			// Rethrowing the Throwable is allowed under "throws SQLException" because t is
			// effectively final and the language's precise rethrow limits it to what the try block
			// can throw.
			OrdsTracer.recordSpanError(span, t);
			throw t;
		} finally {
			span.end();
		}
	}

	/**
	 * Get check connection statement
	 * Can be Overridden for test
	 * 
	 * @return check connection statement
	 */
	protected CallableStatement checkConnectionStatement(Connection conn,
			String administratorRoleName,
                        boolean isServiceConsoleEnabled,
			String autoRestSchemaRole) throws SQLException {

		// Chooses the script from the field isServiceConsoleEnabled, not the parameter of the same
		// name. It binds inputs, registers outputs, executes, and returns the open statement for
		// the caller to read and close.
		String sqlText;
		if (SchemaType.DIRECT.equals(schema.id().schemaType())) {
			sqlText = DIRECT_CONN_STMT;
		} else if (this.isServiceConsoleEnabled){
                        sqlText = CHECK_CONN_SERVICE_CONSOLE_STMT;
                } else {
			sqlText = CHECK_CONN_STMT;
		}

		// Binding and registration positions below must match the chosen script and the getInt
		// positions read in check().
		CallableStatement stmt = conn.prepareCall(sqlText);
		if (SchemaType.DIRECT.equals(schema.id().schemaType())) {
			stmt.setString(1, administratorRoleName);
			stmt.registerOutParameter(2, Types.INTEGER);
			stmt.registerOutParameter(3, Types.INTEGER);
		} else {
			stmt.setString(1, autoRestSchemaRole);
			stmt.setString(2, administratorRoleName);
			stmt.registerOutParameter(3, Types.INTEGER);
			stmt.registerOutParameter(4, Types.INTEGER);
			stmt.registerOutParameter(5, Types.INTEGER);
			stmt.registerOutParameter(6, Types.INTEGER);
			stmt.registerOutParameter(7, Types.INTEGER);
			stmt.registerOutParameter(8, Types.INTEGER);

                        if (this.isServiceConsoleEnabled) {
                            stmt.registerOutParameter(9, Types.INTEGER);
                            stmt.registerOutParameter(10, Types.INTEGER);
                            stmt.registerOutParameter(11, Types.INTEGER);
                            stmt.registerOutParameter(12, Types.INTEGER);
                            stmt.registerOutParameter(13, Types.INTEGER);
                        }
		}

		// The statement is executed here, so the caller reads out parameters straight away without
		// executing it again.
		stmt.execute();

		return stmt;
	}

	/**
	 * Returns "" when the factory, its id or the schema name is null.
	 */
	private String getSchemaName() {
		String candidateSchemaName = "";
		
		if (schema != null && schema.id() != null &&
				schema.id().schema() != null) {
			candidateSchemaName = schema.id().schema();
		}
		
		candidateSchemaName = candidateSchemaName != null ? candidateSchemaName : "";
		
		return candidateSchemaName;
	}
	
	/**
	 * Null gives ""; check() never passes null because getSchemaName() never returns it.
	 */
	private String getAutoRESTSchemaRoleCandidate(String schema) {
		if (schema == null) {
			return "";
		}
		
		// autorest prefix followed by the upper-cased schema name

		StringBuilder roleName = new StringBuilder();
		roleName.append(AUTO_REST_PREFIX);
		roleName.append(schema.toUpperCase());

		return roleName.toString();
	}
	
	private String getAutoRESTAnyObjectInSchemaRoleName(String schema) {
		if (schema == null) {
			return "";
		}
		
		// autorest "any object" prefix followed by the upper-cased schema name

		StringBuilder roleName = new StringBuilder();
		roleName.append(AUTO_REST_ANY_SCHEMA_OBJECT_PREFIX);
		roleName.append(schema.toUpperCase());

		return roleName.toString();
	}

	/**
	 * Builds the principal without Service Console roles: "SQL Developer" and "SODA Developer"
	 * when ORDS-enabled, plus "SQL Administrator", the autorest roles and the vector DB role when
	 * their flags or names are set.
	 */
	private RoleBasedPrincipal principal(SchemaConnectionFactory schema,
			boolean ordsEnabled, boolean hasDBARole, String autoRESTSchemaRole,
			String autoRESTSchemaObjectsRole, boolean hasVecDBRole) {

		RoleBasedPrincipal.Builder principal = principals
				.builder(schema.id().schema());
		if (ordsEnabled) {
			principal.add("SQL Developer");
			principal.add("SODA Developer");
			if (hasDBARole) {
				principal.add("SQL Administrator");
			}
			if (autoRESTSchemaRole != null) {
				principal.add(autoRESTSchemaRole);
				principal.add(autoRESTSchemaObjectsRole);
			}
			if (hasVecDBRole)
				principal.add(BuiltInRoles.VEC_DB);
		} else {
			// A schema that is not ORDS-enabled gets at most "SQL Developer", and only when
			// requests supply their own credentials.
			if (schema.useRequestCredentials()) {
				principal.add("SQL Developer");
			}
		}

		return principal.build();
	}

	/**
	 * Same grants as the other builder, plus the console roles; a developer role is mapped to
	 * "Console Monitor" rather than a role of its own.
	 */
	private RoleBasedPrincipal principal(SchemaConnectionFactory schema,
			boolean ordsEnabled,
			boolean hasDBARole,
                        boolean hasConsoleAdminRole,
                        boolean hasConsoleOperatorRole,
                        boolean hasConsoleMonitorRole,
                        boolean hasConsoleDeveloperRole,
			String autoRESTSchemaRole,
			String autoRESTSchemaObjectsRole,
			boolean hasVecDBRole) {

		RoleBasedPrincipal.Builder principal = principals
				.builder(schema.id().schema());
		if (ordsEnabled) {
			principal.add("SQL Developer");
			principal.add("SODA Developer");
            if (hasDBARole) {
                principal.add("SQL Administrator");
            }
            if (hasConsoleAdminRole) {
                principal.add("Console Admin");
            }
            if (hasConsoleOperatorRole) {
                principal.add("Console Operator");
            }
            // Either the monitor or the developer flag adds "Console Monitor" once; having both
            // does not add it twice through this code.
            if (hasConsoleMonitorRole || hasConsoleDeveloperRole) {
                principal.add("Console Monitor");
            }
			if (autoRESTSchemaRole != null) {
				principal.add(autoRESTSchemaRole);
				principal.add(autoRESTSchemaObjectsRole);
			}
			if (hasVecDBRole) {
				principal.add(BuiltInRoles.VEC_DB);
			}
		} else {
			if (schema.useRequestCredentials()) {
				principal.add("SQL Developer");
			}
		}

		return principal.build();

	}

	/**
	 * The three scripts are loaded once, when the class initializes, from resources located
	 * relative to this class.
	 */
	private static final String CHECK_CONN_STMT = Text.load(
			JDBCSchemaChecker.class, "check_schema.sql");
	
	private static final String DIRECT_CONN_STMT = Text.load(
			JDBCSchemaChecker.class, "direct_schema.sql");

	private static final String CHECK_CONN_SERVICE_CONSOLE_STMT = Text.load(
			JDBCSchemaChecker.class, "check_service_console_schema.sql");
}
