// Stand-in for UCP's oracle.ucp.jdbc.PoolDataSourceFactory.
package oracle.ucp.jdbc;

public final class PoolDataSourceFactory {
    private PoolDataSourceFactory() {
    }

    public static PoolDataSource getPoolDataSource() {
        return new PoolDataSourceImpl();
    }
}
