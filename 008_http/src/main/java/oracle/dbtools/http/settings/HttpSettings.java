package oracle.dbtools.http.settings;

import jakarta.inject.Named;

import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.ErrorResponseFormat;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/** Configuration settings for the HTTP processing policy */
@Provides
public abstract class HttpSettings {
	/**
	 * The class only holds setting names and their declarations, so it is never instantiated; the
	 * private constructor keeps it that way even though it is declared abstract.
	 */
	private HttpSettings() {
		// Intentionally unimplemented.
	}

	/** Non-default path where error JSON for all errors will be written */
	public final static String ERROR_EXTERNAL_PATH = "error.externalPath";
	/** The response format to use for HTTP error responses */
	public final static String ERROR_RESPONSE_FORMAT = "error.responseFormat";
	/** The request header indicating that external access has been validated */
	public final static String EXTERNAL_ACCESS_VALIDATED_HEADER = "security.externalAccessValidatedHeader";
	
	/** The request header carrying the external host mapping */
	public final static String EXTERNAL_HOST_MAPPING_HEADER = "security.externalHostMappingHeader";
	
	/** The URI path prefix used for external route mapping */
	public final static String EXTERNAL_MAPPING_PREFIX = "security.externalMappingPathPrefix";
	/** The request header listing roles to add to an externally validated session */
	public final static String EXTERNAL_ROLES_HEADER = "security.externalRolesHeader";
	/** Allowed trusted origins for external session authentication */
	public final static String EXTERNAL_SESSION_ALLOWED_ORIGINS = "security.externalSessionTrustedOrigins";
	/** The name used for unauthenticated users in an external session */
	public final static String EXTERNAL_UNAUTHENTICATED_USER = "security.externalUnauthenticatedUser";
	/** The request header that states the user name for an external session */
	public final static String EXTERNAL_USER_HEADER = "security.externalUserHeader";

	/** Force HTTPS on all connections */
	public final static String FORCE_HTTPS = "security.forceHTTPS";
	/** Check the header set by proxies to signal the use of HTTPS */
	public final static String HTTPS_HEADER_CHECK = "security.httpsHeaderCheck";

	/** Whether to print debug information to the screen */
	public final static String PRINT_DEBUG_TO_SCREEN = "debug.printDebugToScreen";
	/** A list of origins that are allowed to call ORDS via CORS. Defaults to no origins (""). */
	public final static String DYNAMIC_ALLOWED_ORIGINS_PROPERTY = "dynamic.allowed.origins.baas";

	/** Whether to print OWA debug information to the screen */
	public final static String PRINT_OWA_DEBUG_TO_SCREEN = "debug.printOWADebug";

	/** Whether secure transport should be verified */
	public final static String VERIFY_SSL = "security.verifySSL";

	/** The HTTP header used to carry a linkable ID for a group of related requests */
	public final static String REQUEST_TRACE_HEADER = "request.traceHeaderName";

	/** The BASIC authentication realm name */
	public final static String BASIC_REALM = "security.basic.realm";

	/**
	 * Names the setting that holds the host header filter list. It is declared global with
	 * override disabled, so it cannot be overridden below the global level.
	 */
	public final static String HOST_HEADER_FILTER_LIST = "security.host.headers";
	/** Cookie filter list. List of regular expressions for use in filtering cookies (by name) that may be created by java code. */
	public final static String COOKIE_NAME_FILTER_LIST = "http.cookie.filter";
	/** Cookie filter list for filtering cookies by value */
	public final static String COOKIE_VALUE_FILTER_LIST = "http.cookie.filter.byValue";
	/**
	 * Request header names come next. These are literal header names, not configuration keys, so
	 * they are never looked up as settings.
	 */
	public final static String ORDS_DEBUG_HEADER_NAME = "X-ORDS_DEBUG";

	/** Header used to enable GraphQL calls */
	public final static String ORDS_GRAPHQL_HEADER_NAME = "X-ORDS_GRAPHL";
	/**
	 * This is the default value of the request trace header setting, used when no header name is
	 * configured.
	 */
	public final static String ORDS_DEFAULT_REQUEST_HEADER_NAME = "Request-Id";
	/** The default dynamic origins string defaults to "" (a dynamic no origins). */
	public final static String ORDS_DEFAULT_DYNAMIC_ALLOWED_ORIGINS = "";

	@Named(ERROR_EXTERNAL_PATH)
	private static final ConfigurationSetting _ERROR_EXTERNAL_PATH =
			ConfigurationSetting.setting()
								.description(HttpMessages.from("ERROR_EXTERNALPATH_DESCRIPTION"))
								.global(true)
								.build();

	/**
	 * The default is AUTO. Passing the enum class lets the setting's values be typed to
	 * ErrorResponseFormat.
	 */
	@Named(ERROR_RESPONSE_FORMAT)
	private static final ConfigurationSetting _ERROR_RESPONSE_FORMAT =
			ConfigurationSetting.setting(ErrorResponseFormat.class,
										 ErrorResponseFormat.AUTO,
										 HttpMessages.from("ERROR_RESPONSEFORMAT_DESCRIPTION"))
								.modify()
								.global(true)
								.build();

	/**
	 * This setting is marked UNDOCUMENTED and has no description message, unlike the documented
	 * settings around it.
	 */
	@Named(EXTERNAL_ACCESS_VALIDATED_HEADER)
	private static final ConfigurationSetting _EXTERNAL_ACCESS_VALIDATED_HEADER =
		ConfigurationSetting.setting()
							.global(true)
							.status(ConfigurationStatus.UNDOCUMENTED)
							.build();
	
	@Named(EXTERNAL_HOST_MAPPING_HEADER)
	private static final ConfigurationSetting _EXTERNAL_HOST_MAPPING_HEADER =
				ConfigurationSetting.setting()
									.global(true)
									.description(HttpMessages.from("EXTERNAL_HOST_MAPPING_HEADER_DESCRIPTION"))
									.build();
				
	@Named(EXTERNAL_MAPPING_PREFIX)
	private static final ConfigurationSetting _EXTERNAL_ROUTE_MAPPING =
				ConfigurationSetting.setting()
									.global(true)
									.description(HttpMessages.from("EXTERNAL_MAPPING_PREFIX_DESCRIPTION"))
									.build();

	@Named(EXTERNAL_ROLES_HEADER)
	private static final ConfigurationSetting _EXTERNAL_ROLES_HEADER =
		ConfigurationSetting.setting()
							.global(true)
							.status(ConfigurationStatus.UNDOCUMENTED)
							.build();

	@Named(EXTERNAL_SESSION_ALLOWED_ORIGINS)
	private static final ConfigurationSetting _EXTERNAL_SESSION_ALLOWED_ORIGINS =
			ConfigurationSetting.setting()
								.global(true)
								.description(HttpMessages.from("EXTERNAL_SESSION_ALLOWED_ORIGINS_DESCRIPTION"))
								.build();

	@Named(EXTERNAL_UNAUTHENTICATED_USER)
	private static final ConfigurationSetting _EXTERNAL_SESSION_UNAUTHENTICATED_USER =
		ConfigurationSetting.setting()
							.global(true)
							.status(ConfigurationStatus.UNDOCUMENTED)
							.build();

	@Named(EXTERNAL_USER_HEADER)
	private static final ConfigurationSetting _EXTERNAL_SESSION_USER_HEADER =
		ConfigurationSetting.setting()
							.global(true)
							.status(ConfigurationStatus.UNDOCUMENTED)
							.build();

	/**
	 * The default is false. The setting is global and UNDOCUMENTED.
	 */
	@Named(FORCE_HTTPS)
	private static final ConfigurationSetting _FORCE_HTTPS =
			ConfigurationSetting.setting(false)
								.modify()
								.status(ConfigurationStatus.UNDOCUMENTED)
								.global(true)
								.build();

	@Named(HTTPS_HEADER_CHECK)
	private static final ConfigurationSetting _HTTPS_HEADER_CHECK =
			ConfigurationSetting.setting()
								.global(true)
								.description(HttpMessages.from("HTTPS_HEADER_CHECK_DESCRIPTION"))
								.build();

	/**
	 * The default is false. override(true) lets a narrower configuration replace the global value.
	 */
	@Named(PRINT_DEBUG_TO_SCREEN)
	private static final ConfigurationSetting _PRINT_DEBUG =
			ConfigurationSetting.setting(false, HttpMessages.from("PRINT_DEBUG_DESCRIPTION"))
								.modify()
								.global(true)
								.override(true)
								.build();

	/**
	 * The empty-string default is the "no origins" value that ORDS_DEFAULT_DYNAMIC_ALLOWED_ORIGINS
	 * also names.
	 */
	@Named(DYNAMIC_ALLOWED_ORIGINS_PROPERTY)
	private static final ConfigurationSetting _DYNAMIC_ALLOWED_ORIGINS_PROPERTY =
			ConfigurationSetting.setting("")
					.modify()
					.global(true)
					.override(true)
					.status(ConfigurationStatus.UNDOCUMENTED)
					.build();

	/**
	 * Unlike PRINT_DEBUG_TO_SCREEN, this setting is not global, so it is configured at the
	 * non-global level.
	 */
	@Named(PRINT_OWA_DEBUG_TO_SCREEN)
	private static final ConfigurationSetting _PRINT_OWA_DEBUG =
			ConfigurationSetting.setting(false, HttpMessages.from("PRINT_OWA_DEBUG_DESCRIPTION"))
					.modify()
					.global(false)
					.override(true)
					.build();

	/**
	 * The default is true, so secure transport is verified unless configured otherwise.
	 * TransportValidation is injected with this value.
	 */
	@Named(VERIFY_SSL)
	private static final ConfigurationSetting _VERIFY_SSL =
			ConfigurationSetting.setting(true, HttpMessages.from("SECURITY_VERIFYSSL_DESCRIPTION"))
								.modify()
								.global(true)
								.build();

	/** The BASIC authentication realm name */
	@Named(BASIC_REALM)
	private static final ConfigurationSetting _BASIC_REALM = ConfigurationSetting.setting()
																				 .status(ConfigurationStatus.DOCUMENTED)
																				 .build();

	/**
	 * The default header name is "Request-Id", taken from ORDS_DEFAULT_REQUEST_HEADER_NAME.
	 */
	@Named(REQUEST_TRACE_HEADER)
	private static final ConfigurationSetting _REQUEST_TRACE_HEADER =
			ConfigurationSetting.setting(ORDS_DEFAULT_REQUEST_HEADER_NAME,
										 HttpMessages.from("TRACE_HEADER_DESCRIPTION"))
								.modify()
								.global(true)
								.build();

	/**
	 * This setting is not declared global, and override(true) lets a narrower configuration
	 * replace it.
	 */
	@Named(COOKIE_NAME_FILTER_LIST)
	private static final ConfigurationSetting _COOKIE_NAME_FILTER_LIST =
			ConfigurationSetting.setting()
								.description(HttpMessages.from("COOKIE_NAME_FILTER_LIST_DESCRIPTION"))
								.override(true)
								.build();

	@Named(COOKIE_VALUE_FILTER_LIST)
	private static final ConfigurationSetting _COOKIE_VALUE_FILTER_LIST =
			ConfigurationSetting.setting()
								.description(HttpMessages.from("COOKIE_VALUE_FILTER_LIST_DESCRIPTION"))
								.override(true)
								.build();

	@Named(HOST_HEADER_FILTER_LIST)
	private static final ConfigurationSetting _HOST_HEADER_FILTER_LIST =
			ConfigurationSetting.setting()
								.global(true)
								.description(HttpMessages.from("HOST_HEADER_FILTER_LIST_DESCRIPTION"))
								.override(false)
								.build();
}
