package oracle.dbtools.ocs.configuration;

/**
 * A pool of a cloud configuration. Only what 015_mapping reads, until 011_configuration joins the
 * build.
 */
public class PoolConfig {
    private String poolRouteValue;

    public String getPoolRouteValue() {
        return poolRouteValue;
    }

    public void setPoolRouteValue(String poolRouteValue) {
        this.poolRouteValue = poolRouteValue;
    }
}
