/*
 * Holds the root of a cloud configuration read from JSON: one global section and the list of
 * pools, which the factory test reads back after validation.
 */
package oracle.dbtools.ocs.configuration;

import java.util.List;

/**
 * A cloud configuration: the global settings and the pools.
 */
public class OrdsConfig {
    private GlobalConfig global;
    private List<PoolConfig> pools;

    public GlobalConfig getGlobal() {
        return global;
    }

    public void setGlobal(GlobalConfig global) {
        this.global = global;
    }

    public List<PoolConfig> getPools() {
        return pools;
    }

    public void setPools(List<PoolConfig> pools) {
        this.pools = pools;
    }
}
