package oracle.dbtools.jdbc.pools.local;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Path;

import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What changing the settings of the config folder needs: the folder, its wallets and its global
 * settings (global/settings.xml).
 */
@Provides
public class LocalPoolConfigDependencies {
	private final Log log;
	private final ConfigurationContext configurationContext;
	private final Wallets wallets;

	/**
	 * The context is not optional here. Every method below calls its folder() without a null
	 * check.
	 */
	@Inject
	LocalPoolConfigDependencies(Log log, ConfigurationContext configurationContext, Wallets wallets) {
		this.log = log;
		this.configurationContext = configurationContext;
		this.wallets = wallets;
	}

	public ConfigurationContext configurationContext() {
		return configurationContext;
	}

	public Wallets wallets() {
		return wallets;
	}

	public Path defaultPoolFolder() {
		// Built the same way as LocalDependencies.defaultPoolFolder, so both name one folder.
		return configurationContext.folder().resolve(LocalPoolLocator.DATABASES).resolve("default");
	}

	/**
	 * @return the global settings, read now
	 */
	public ConfigurationMap globalSettings() throws IOException {
		// The file is read on every call, so a value set since then is seen.
		return ConfigurationMap.read(globalSettingsFile());
	}

	/**
	 * Sets a global setting, making global/settings.xml when there is none.
	 */
	public void set(String name, String value) throws IOException {
		// Shares the pool.xml writer, so the other global settings in the file are carried over.
		LocalPoolLocator.set(globalSettingsFile(), name, value);
	}

	public Log log() {
		return log;
	}

	private Path globalSettingsFile() {
		return configurationContext.folder().resolve(LocalPoolLocator.GLOBAL_SETTINGS);
	}
}
