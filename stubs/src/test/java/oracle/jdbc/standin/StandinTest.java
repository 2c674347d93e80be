// Tests of the Oracle database stand-in (driver on H2).
package oracle.jdbc.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import oracle.jdbc.OracleConnection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandinTest {
    static final String URL = "jdbc:oracle:thin:@localhost:1521/orclpdb1";

    @TempDir
    Path dir;

    @BeforeEach
    void pointAtTempDir() {
        System.setProperty(Standin.DIR_PROPERTY, dir.toString());
    }

    static Connection sys() throws SQLException {
        return DriverManager.getConnection(URL, "sys", "secret");
    }

    static String one(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    void urlFormsReachTheSameDatabase() throws SQLException {
        try (Connection c = sys(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE T(X NUMBER)");
            s.execute("INSERT INTO T VALUES (7)");
        }
        for (String url : new String[] {"jdbc:oracle:thin:@//db.example.com:1521/ORCLPDB1",
                "jdbc:oracle:thin:@host:1521:orclpdb1", "jdbc:oracle:thin:sys/secret@host:1521/orclpdb1",
                "jdbc:oracle:thin:@orclpdb1"}) {
            try (Connection c = DriverManager.getConnection(url, "sys", "secret")) {
                assertEquals("7", one(c, "SELECT X FROM T"), url);
            }
        }
    }

    @Test
    void dataPersistsAcrossReopening() throws SQLException {
        try (Connection c = sys(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE KEPT(NAME VARCHAR2(10))");
            s.execute("INSERT INTO KEPT VALUES ('kept')");
        }
        try (Connection c = sys()) {
            assertEquals("kept", one(c, "SELECT NAME FROM KEPT"));
        }
    }

    @Test
    void wrongPasswordIs1017() throws SQLException {
        sys().close();
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(URL, "sys", "wrong"));
        assertEquals(1017, e.getErrorCode());
        assertTrue(e.getMessage().startsWith("ORA-01017: invalid username/password; logon denied"));
    }

    @Test
    void missingTableIs942() throws SQLException {
        try (Connection c = sys()) {
            SQLException e = assertThrows(SQLException.class, () -> one(c, "SELECT * FROM NO_SUCH_TABLE"));
            assertEquals(942, e.getErrorCode());
            assertTrue(e.getMessage().startsWith("ORA-00942: table or view does not exist"));
        }
    }

    @Test
    void createdUserLogsInToOwnSchema() throws SQLException {
        try (Connection c = sys(); Statement s = c.createStatement()) {
            s.execute("CREATE USER scott IDENTIFIED BY tiger DEFAULT TABLESPACE users");
            s.execute("GRANT CONNECT, RESOURCE TO scott");
            assertEquals("2", one(c, "SELECT COUNT(*) FROM DBA_ROLE_PRIVS WHERE GRANTEE = 'SCOTT'"));
        }
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:scott/tiger@localhost:1521/orclpdb1")) {
            assertEquals("SCOTT", c.getSchema());
            assertEquals("SCOTT", one(c, "SELECT USERNAME FROM SYS.DBA_USERS WHERE USERNAME = USER"));
        }
    }

    @Test
    void handlerAnswersBlock() throws SQLException {
        try (Connection c = sys();
                CallableStatement cs = c.prepareCall("begin ? := standin_test.add_one(?); ? := user; end;")) {
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 41);
            cs.registerOutParameter(3, Types.VARCHAR);
            cs.execute();
            assertEquals(42, cs.getInt(1));
            assertEquals("SYS", cs.getString(3));
        }
    }

    @Test
    void containerDatabaseSwitchesTheSessionBetweenItsContainers() throws SQLException {
        String container = "SELECT SYS_CONTEXT('USERENV', 'CON_ID') || ' ' || SYS_CONTEXT('USERENV', 'CON_NAME') FROM DUAL";
        try (Connection c = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/cdb1", "sys", "secret");
                Statement s = c.createStatement()) {
            assertEquals("CDB$ROOT,PDB$SEED,PDB1,PDB2", one(c, "SELECT LISTAGG(NAME, ',') WITHIN GROUP (ORDER BY CON_ID) FROM V$CONTAINERS"));
            assertEquals("1 CDB$ROOT", one(c, container));
            s.execute("ALTER SESSION SET CONTAINER = pdb1");
            assertEquals("3 PDB1", one(c, container));
            s.execute("CREATE TABLE T(X NUMBER)");
            s.execute("ALTER SESSION SET CONTAINER = CDB$ROOT");
            assertEquals(942, assertThrows(SQLException.class, () -> one(c, "SELECT * FROM T")).getErrorCode());
            assertEquals(65011, assertThrows(SQLException.class, () -> s.execute("ALTER SESSION SET CONTAINER = PDB3")).getErrorCode());
        }
        try (Connection pdb1 = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521/pdb1.cdb1", "sys", "secret")) {
            assertEquals("CDB1 3 PDB1", one(pdb1, "SELECT NAME || ' ' || " + container.substring(7).replace("DUAL", "V$DATABASE")));
            assertEquals("0", one(pdb1, "SELECT COUNT(*) FROM T"));
        }
        try (Connection c = sys(); Statement s = c.createStatement()) {
            assertEquals(65090, assertThrows(SQLException.class, () -> s.execute("ALTER SESSION SET CONTAINER = PDB1")).getErrorCode());
        }
    }

    @Test
    void connectionIsOracleConnectionWithDictionary() throws SQLException {
        try (Connection c = sys()) {
            assertTrue(OracleConnection.class.isAssignableFrom(c.getClass()));
            DatabaseMetaData md = c.getMetaData();
            assertEquals("Oracle", md.getDatabaseProductName());
            assertEquals(23, md.getDatabaseMajorVersion());
            assertEquals(Standin.BANNER, one(c, "SELECT BANNER FROM V$VERSION"));
            assertEquals("FREE", one(c, "SELECT VALUE FROM V$PARAMETER WHERE NAME = 'db_name'"));
            assertTrue(c.isWrapperFor(org.h2.jdbc.JdbcConnection.class));
        }
    }
}
