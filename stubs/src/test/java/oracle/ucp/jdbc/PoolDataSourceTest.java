// Tests of the UCP stand-in.
package oracle.ucp.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import oracle.jdbc.OracleConnection;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PoolDataSourceTest {
    @Test
    void poolReusesClosedConnection(@TempDir Path dir) throws Exception {
        System.setProperty("oracle.standin.dir", dir.toString());
        PoolDataSource pds = PoolDataSourceFactory.getPoolDataSource();
        pds.setURL("jdbc:oracle:thin:@localhost:1521/pooltest");
        pds.setUser("app");
        pds.setPassword("pw");
        Connection first = pds.getConnection();
        assertTrue(first instanceof OracleConnection);
        Connection real = first.unwrap(OracleConnection.class);
        first.close();
        assertTrue(first.isClosed());
        Connection second = pds.getConnection();
        assertSame(real, second.unwrap(OracleConnection.class));
        second.close();
        PoolDataSourceImpl pool = (PoolDataSourceImpl) pds;
        assertEquals(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING, pool.getLifeCycleState());
        pool.close();
        assertEquals(UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED, pool.getLifeCycleState());
        assertTrue(real.isClosed());
    }
}
