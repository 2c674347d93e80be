package oracle.dbtools.plugin.api;

/**
 * A component told when the program starts and when it stops.
 */
public interface Lifecycle {
    void startup();

    void shutdown();
}
