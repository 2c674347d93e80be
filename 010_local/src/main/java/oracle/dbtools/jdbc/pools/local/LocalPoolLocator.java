package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;

/**
 * A pool of the config folder: a folder databases/&lt;pool&gt; holding the file pool.xml (settings in
 * java.util.Properties XML form), and maybe a wallet, a hostnames file and a paths file. Two
 * locators of the same folder are equal.
 */
public class LocalPoolLocator implements JDBCPoolLocator {
	/**
	 * Its presence alone is what makes a folder a pool folder (see isPoolFolder).
	 */
	static final String POOL_FILE = "pool.xml";
	static final String GLOBAL_SETTINGS = "global/settings.xml";
	static final String DATABASES = "databases";

	private final ConfigurationContext configurationContext;
	private final Wallets wallets;
	private final Path poolFolder;

	/**
	 * @param localModules not needed by a local pool yet
	 * @param settingsProvider not needed by a local pool yet
	 */
	public LocalPoolLocator(ConfigurationContext configurationContext, Wallets wallets, LocalResourceModules localModules,
			Path poolFolder, ProcessedConfigurationSettingsProvider settingsProvider) {
		// The settings provider is dropped.
		this(configurationContext, wallets, localModules, poolFolder);
	}

	public LocalPoolLocator(ConfigurationContext configurationContext, Wallets wallets, LocalResourceModules localModules,
			Path poolFolder) {
		this.configurationContext = configurationContext;
		this.wallets = wallets;
		// Absolute and normalized, so "databases/p1" and "/cfg/./databases/p1" give equal locators
		// with one hash code.
		this.poolFolder = poolFolder.toAbsolutePath().normalize();
	}

	public static boolean isPoolFolder(Path folder) {
		return folder != null && Files.isRegularFile(folder.resolve(POOL_FILE));
	}

	public boolean isPoolFolder() {
		return isPoolFolder(poolFolder);
	}

	public String name() {
		// The last path segment is the name, as given, case included.
		return poolFolder.getFileName().toString();
	}

	@Override
	public String id() {
		return name();
	}

	/**
	 * @return the settings of pool.xml with the secrets of the pool's wallet, read now
	 * @throws UncheckedIOException when they cannot be read
	 */
	@Override
	public SecureConfiguration conf() {
		try {
			// pool.xml and the wallet are read on every call, so changes to either are seen
			// without a new locator.
			return new LocalPoolConfiguration(ConfigurationMap.read(poolFolder.resolve(POOL_FILE)), wallets.read(poolFolder));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Path getPoolFolder() {
		return poolFolder;
	}

	/**
	 * Sets the setting in pool.xml, making the file when there is none.
	 */
	public void set(String name, String value) throws IOException {
		set(poolFolder.resolve(POOL_FILE), name, value);
	}

	/**
	 * Makes an empty global/settings.xml when there is none.
	 */
	public void checkGlobalSettingsFile() throws IOException {
		Path file = configFolder().resolve(GLOBAL_SETTINGS);
		// Only a missing file is written, so existing global settings are never overwritten.
		if (!Files.exists(file)) {
			write(file, new Properties());
		}
	}

	/**
	 * Makes the databases folder when there is none.
	 */
	public void checkDatabasesFolder() throws IOException {
		// Does nothing when the folder exists.
		Files.createDirectories(configFolder().resolve(DATABASES));
	}

	private Path configFolder() {
		return configurationContext.folder();
	}

	/**
	 * Sets a setting in a java.util.Properties XML file, keeping the others.
	 */
	static void set(Path file, String name, String value) throws IOException {
		Properties properties = new Properties();
		// With no file the settings start empty. When loadFromXML fails it throws before anything
		// is written.
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				properties.loadFromXML(in);
			}
		}
		properties.setProperty(name, value);
		// The whole file is rewritten, with every other setting carried over from the read above.
		write(file, properties);
	}

	private static void write(Path file, Properties properties) throws IOException {
		// Makes the parent folder first, so setting a value works for a pool or global folder that
		// does not exist yet.
		Files.createDirectories(file.getParent());
		// Files.newOutputStream truncates an existing file, so it is replaced as a whole.
		try (OutputStream out = Files.newOutputStream(file)) {
			properties.storeToXML(out, null);
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LocalPoolLocator other && poolFolder.equals(other.poolFolder);
	}

	@Override
	public int hashCode() {
		return poolFolder.hashCode();
	}

	@Override
	public String toString() {
		return name();
	}
}
