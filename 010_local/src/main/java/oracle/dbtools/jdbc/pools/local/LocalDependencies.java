/*
 * Bundles what routing to the config folder's pools needs, each part handed in by injection, and
 * works out the pool folders from the config folder. The configuration context, resource modules
 * and settings provider are optional, so their getters can return null. The folder getters return
 * null rather than failing when there is no config folder.
 */
package oracle.dbtools.jdbc.pools.local;

import jakarta.inject.Inject;

import java.nio.file.Path;

import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What routing to the pools of the config folder needs.
 */
@Provides
@ApplicationScoped
public class LocalDependencies {
	private final Log log;
	private final ConfigurationContext configurationContext;
	private final Wallets wallets;
	private final JDBCTenantMappings tenantMappings;
	private final LocalResourceModules localModules;
	private final ProcessedConfigurationSettingsProvider settingsProvider;

	@Inject
	LocalDependencies(Log log, @Optional ConfigurationContext configurationContext, Wallets wallets,
			JDBCTenantMappings tenantMappings, @Optional LocalResourceModules localModules,
			@Optional ProcessedConfigurationSettingsProvider settingsProvider) {
		this.log = log;
		this.configurationContext = configurationContext;
		this.wallets = wallets;
		this.tenantMappings = tenantMappings;
		this.localModules = localModules;
		this.settingsProvider = settingsProvider;
	}

	public Log log() {
		return log;
	}

	/**
	 * @return the config folder's databases folder, or null when there is no config folder
	 */
	public Path poolsFolder() {
		// Covers both a missing context and a context whose folder is null.
		Path folder = configurationContext == null ? null : configurationContext.folder();
		// Resolves the name in LocalPoolLocator.DATABASES under the config folder; nothing checks
		// that the folder exists.
		return folder == null ? null : folder.resolve(LocalPoolLocator.DATABASES);
	}

	/**
	 * @return the folder of the pool named default, or null when there is no config folder
	 */
	public Path defaultPoolFolder() {
		Path pools = poolsFolder();
		// Null carries through from poolsFolder, so callers test a single value whether the
		// context or its folder is missing.
		return pools == null ? null : pools.resolve("default");
	}

	public ConfigurationContext configurationContext() {
		return configurationContext;
	}

	public Wallets wallets() {
		return wallets;
	}

	public LocalResourceModules localModules() {
		return localModules;
	}

	public ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider() {
		return settingsProvider;
	}

	public JDBCTenantMappings tenantMappings() {
		return tenantMappings;
	}
}
