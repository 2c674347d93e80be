package oracle.dbtools.plugin.api.security.annotations;

/**
 * The transport a resource may be reached over: any, or only a secure one such as HTTPS.
 */
public enum TransportPolicy {
    /**
     * ANY is the transport of a path template that names none.
     */
    ANY, SECURE
}
