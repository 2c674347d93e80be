/*
 * Checks the status JDBCSchemaChecker reports for a schema: whether it is enabled, holds the DBA
 * role or is a prohibited user, and which roles its principal gets. The setup creates users, an
 * ords_metadata.dba_ords_schemas table listing HR as ENABLED, and grants to hr. check() wraps a
 * plain JDBC connection as a SchemaConnectionFactory for a given user and schema type.
 */
package oracle.dbtools.common.jdbc.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.privileges.builtin.BuiltInRoles;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.jdbc.auth.JDBCSchemaChecker.SchemaStatus;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.SchemaType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JDBCSchemaCheckerTest {
	static final String URL = "jdbc:oracle:thin:@localhost:1521/checker";

	@TempDir
	static Path standin;

	@BeforeAll
	static void database() throws SQLException {
		// Set before the first connection, so the database created below lives in the class's
		// temporary folder.
		System.setProperty("oracle.standin.dir", standin.toString());
		try (Connection sys = DriverManager.getConnection(URL, "sys", "admin"); Statement s = sys.createStatement()) {
			s.execute("create user hr identified by hr");
			s.execute("create user scott identified by tiger");
			s.execute("create user ords_metadata identified by secret");
			// Only HR gets a row, so scott and sys stay unlisted.
			s.execute("create table ords_metadata.dba_ords_schemas (parsing_schema varchar2(128), status varchar2(30))");
			s.execute("insert into ords_metadata.dba_ords_schemas values ('HR', 'ENABLED')");
			// hr alone holds dba and the autorest role, which the roles asserted for hr rely on.
			s.execute("grant \"oracle.dbtools.role.autorest.HR\", dba, db_developer_role to hr");
		}
	}

	/**
	 * The factory's schema is the login user itself, and useRequestCredentials is false, so the
	 * checker connects with the given password.
	 */
	static SchemaStatus check(String user, String password, SchemaType type) throws SQLException {
		SchemaConnectionFactory factory = new SchemaConnectionFactory() {
			@Override
			public ConnectionDescriptor connectionDescriptor() {
				// The descriptor gives the checker only the default non-container role.
				return () -> JDBCSchemaChecker.DEFAULT_NON_CONTAINER_ROLE;
			}

			@Override
			public Connection getConnection() throws SQLException {
				return DriverManager.getConnection(URL, user, password);
			}

			@Override
			public DataSourceIdentifier id() {
				return new DataSourceIdentifier() {
					@Override
					public SchemaType schemaType() {
						return type;
					}

					@Override
					public String schema() {
						return user;
					}
				};
			}

			@Override
			public boolean useRequestCredentials() {
				return false;
			}
		};
		// A fresh principal set and a null third argument are used for each check.
		return new JDBCSchemaChecker(RoleBasedPrincipals.create(), factory, null).check();
	}

	@Test
	void anEnabledSchemaEarnsItsRoles() throws SQLException {
		SchemaStatus status = check("hr", "hr", SchemaType.ORDS);

		assertTrue(status.ordsEnabled);
		assertTrue(status.hasDBARole);
		assertFalse(status.prohibitedUser);
		// Besides the granted autorest role, the set holds its any variant, three named roles and
		// the vector role.
		assertEquals(Set.of("SQL Developer", "SODA Developer", "SQL Administrator", "oracle.dbtools.role.autorest.HR",
				"oracle.dbtools.role.autorest.any.HR", BuiltInRoles.VEC_DB), status.principal.roles());
	}

	@Test
	void aPlainSchemaIsNotEnabled() throws SQLException {
		// scott has neither a dba_ords_schemas row nor grants, so no role is earned.
		SchemaStatus status = check("scott", "tiger", SchemaType.ORDS);

		assertFalse(status.ordsEnabled);
		assertFalse(status.hasDBARole);
		assertEquals(Set.of(), status.principal.roles());
	}

	@Test
	void aProhibitedUserGetsNoPrincipal() throws SQLException {
		SchemaStatus status = check("sys", "admin", SchemaType.ORDS);
		assertTrue(status.prohibitedUser);
		assertNull(status.principal);

		// With the DIRECT type, sys counts as enabled though it has no row, but stays prohibited
		// and gets no principal.
		SchemaStatus direct = check("sys", "admin", SchemaType.DIRECT);
		assertTrue(direct.ordsEnabled);
		assertTrue(direct.prohibitedUser);
		assertNull(direct.principal);
		assertTrue(check("hr", "hr", SchemaType.DIRECT).principal.roles().contains("SQL Administrator"));
	}
}
