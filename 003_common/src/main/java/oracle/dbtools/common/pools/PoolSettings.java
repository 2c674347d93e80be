package oracle.dbtools.common.pools;

import jakarta.inject.Named;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Pool management settings
 */
@Provides
public abstract class PoolSettings {


	public static final String DIRECT_CONNECTION_CREDENTIALS_SOURCE = "db.credentialsSource";

	/**
	 * Selects where direct connections take credentials from; the default is the pool.
	 */
	@Named(DIRECT_CONNECTION_CREDENTIALS_SOURCE)
	private static final ConfigurationSetting _DIRECT_CONNECTION_CREDENTIALS_SOURCE = ConfigurationSetting.setting(
			DirectConnectionCredentialsSource.class, DirectConnectionCredentialsSource.POOL,
			DbCommonMessages.from("DIRECT_CONNECTION_CREDENTIALS_SOURCE_DESCRIPTION"));

        /**
         * Undocumented setting registered under the name poolRouteValue.
         */
        @Named("poolRouteValue")
	private static final ConfigurationSetting _POOL_MAPPING = ConfigurationSetting.setting()
			.status(ConfigurationStatus.UNDOCUMENTED)
			.build();
}
