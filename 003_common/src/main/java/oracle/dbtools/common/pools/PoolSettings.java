/*
 * Declares the pool and connection configuration settings as static fields that carry their
 * configuration keys through @Named, with the class marked @Provides. The fields give defaults,
 * types and documentation status; nothing in this class reads them.
 */
package oracle.dbtools.common.pools;

import jakarta.inject.Named;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Pool management settings
 */
@Provides
public abstract class PoolSettings {


	/**
	 * Public so other code can refer to the credentials-source key by constant.
	 */
	public static final String DIRECT_CONNECTION_CREDENTIALS_SOURCE = "db.credentialsSource";

	/**
	 * Typed by the DirectConnectionCredentialsSource enum, defaulting to POOL, with a localized
	 * description.
	 */
	@Named(DIRECT_CONNECTION_CREDENTIALS_SOURCE)
	private static final ConfigurationSetting _DIRECT_CONNECTION_CREDENTIALS_SOURCE = ConfigurationSetting.setting(
			DirectConnectionCredentialsSource.class, DirectConnectionCredentialsSource.POOL,
			DbCommonMessages.from("DIRECT_CONNECTION_CREDENTIALS_SOURCE_DESCRIPTION"));

        /**
         * Marked undocumented and given no default.
         */
        @Named("poolRouteValue")
	private static final ConfigurationSetting _POOL_MAPPING = ConfigurationSetting.setting()
			.status(ConfigurationStatus.UNDOCUMENTED)
			.build();

	/**
	 * The connection settings a pool's data source is built from (see PoolDataSourceBuilder).
	 */
	@Named("db.hostname")
	private static final ConfigurationSetting _DB_HOSTNAME = ConfigurationSetting.setting().build();

	/**
	 * Integer setting whose default is 1521.
	 */
	@Named("db.port")
	private static final ConfigurationSetting _DB_PORT = ConfigurationSetting.setting(1521);

	@Named("db.servicename")
	private static final ConfigurationSetting _DB_SERVICENAME = ConfigurationSetting.setting().build();

	@Named("db.sid")
	private static final ConfigurationSetting _DB_SID = ConfigurationSetting.setting().build();

	@Named("db.customURL")
	private static final ConfigurationSetting _DB_CUSTOM_URL = ConfigurationSetting.setting().build();

	@Named("db.username")
	private static final ConfigurationSetting _DB_USERNAME = ConfigurationSetting.setting().build();

	/**
	 * Typed as a TextSecret with no default value and no description.
	 */
	@Named("db.password")
	private static final ConfigurationSetting _DB_PASSWORD = ConfigurationSetting.setting(TextSecret.class, null, null);
}
