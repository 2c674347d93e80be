package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The file hosts_servicename at the root of the config folder: lines host=service, mapping each host
 * to the database service the default pool serves it from.
 */
public final class HostsToServiceName {
	/** The modification time of a file that does not exist */
	public static final long FILE_NOT_EXIST = -1;
	private static final String FILE = "hosts_servicename";

	private final Path path;
	private final Map<String, String> mapping;
	private final long lastModified;

	private HostsToServiceName(Path path, Map<String, String> mapping, long lastModified) {
		this.path = path;
		this.mapping = mapping;
		this.lastModified = lastModified;
	}

	public static boolean hasHostServicenameFile(Path configFolder) {
		// A null folder counts as having no file.
		return configFolder != null && Files.isRegularFile(configFolder.resolve(FILE));
	}

	/**
	 * @return the file's mapping, hosts in lower case; empty, with the time {@link #FILE_NOT_EXIST},
	 *         when there is no file
	 */
	public static HostsToServiceName read(Path configFolder) throws IOException {
		// configFolder must not be null here, unlike in hasHostServicenameFile.
		Path file = configFolder.resolve(FILE);
		if (!Files.isRegularFile(file)) {
			return new HostsToServiceName(file, Collections.emptyMap(), FILE_NOT_EXIST);
		}
		// The time is taken before the read, so a change made during the read leaves a newer time
		// on the file than the one recorded.
		long lastModified = Files.getLastModifiedTime(file).toMillis();
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			properties.load(in);
		}
		Map<String, String> mapping = new LinkedHashMap<>();
		for (String host : properties.stringPropertyNames()) {
			// Locale.ROOT keeps lower-casing independent of the default locale; service names lose
			// surrounding whitespace. Hosts differing only in case keep just one of their values.
			mapping.put(host.toLowerCase(Locale.ROOT), properties.getProperty(host).strip());
		}
		// The mapping cannot be modified by callers.
		return new HostsToServiceName(file, Collections.unmodifiableMap(mapping), lastModified);
	}

	public Map<String, String> mapping() {
		return mapping;
	}

	/**
	 * @return when the file was last modified, in milliseconds, or {@link #FILE_NOT_EXIST}
	 */
	public long lastModfiedTime() {
		return lastModified;
	}

	public Path path() {
		return path;
	}
}
