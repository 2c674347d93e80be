package oracle.dbtools.launcher;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * The settings of the serve command, global ones: its ports, context path, HTTPS certificate and
 * folder of static files.
 */
public abstract class StandaloneSettings {
    /**
     * The serve tests pass these keys to config set as literal strings, so renaming a key here
     * also breaks those tests.
     */
    static final String HTTP_PORT = "standalone.http.port";
    static final String CONTEXT_PATH = "standalone.context.path";
    static final String HTTPS_PORT = "standalone.https.port";
    /** The PEM file of the HTTPS certificate */
    static final String HTTPS_CERT = "standalone.https.cert";
    /** The PEM file of the HTTPS certificate's private key */
    static final String HTTPS_CERT_KEY = "standalone.https.cert.key";
    /** The folder whose files are served as static files below / */
    static final String DOC_ROOT = "standalone.doc.root";

    @Named(HTTP_PORT)
    private static final ConfigurationSetting _HTTP_PORT = ConfigurationSetting.setting(8080).modify().global(true).build();
    @Named(CONTEXT_PATH)
    private static final ConfigurationSetting _CONTEXT_PATH = ConfigurationSetting.setting("/ords").modify().global(true)
            .build();
    /**
     * Unlike the HTTP port's default of 8080 and the context path's default of /ords, this one is
     * built with null arguments.
     */
    @Named(HTTPS_PORT)
    private static final ConfigurationSetting _HTTPS_PORT = ConfigurationSetting.setting(Integer.class, null, null).modify()
            .global(true).build();
    @Named(HTTPS_CERT)
    private static final ConfigurationSetting _HTTPS_CERT = ConfigurationSetting.setting().global(true).build();
    @Named(HTTPS_CERT_KEY)
    private static final ConfigurationSetting _HTTPS_CERT_KEY = ConfigurationSetting.setting().global(true).build();
    @Named(DOC_ROOT)
    private static final ConfigurationSetting _DOC_ROOT = ConfigurationSetting.setting().global(true).build();

    /**
     * The constructor is private, so the class cannot be created; it only holds keys and their
     * settings.
     */
    private StandaloneSettings() {
    }
}
