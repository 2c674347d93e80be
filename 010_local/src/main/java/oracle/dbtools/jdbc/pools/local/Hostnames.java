package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * The hostnames file of a pool folder: one host a line, served by that pool; blank lines and lines
 * starting with # are skipped. Hostnames of two pool folders are never equal.
 */
public final class Hostnames {
	/**
	 * The file sits directly in the pool folder, as databases/<pool>/hostnames.
	 */
	private static final String FILE = "hostnames";

	private final Path poolFolder;
	private final Set<String> hosts;

	private Hostnames(Path poolFolder, Set<String> hosts) {
		this.poolFolder = poolFolder;
		this.hosts = hosts;
	}

	/**
	 * @return the hosts in lower case, none when there is no file
	 */
	public static Hostnames read(Path poolFolder) throws IOException {
		Set<String> hosts = new LinkedHashSet<>();
		Path file = poolFolder.resolve(FILE);
		if (Files.isRegularFile(file)) {
			for (String line : Files.readAllLines(file)) {
				// Stripping comes first, so an indented "#" line is still skipped. Lower-casing
				// with the root locale makes "H2.Example.com" and "h2.example.com" one entry,
				// whatever the default locale.
				String host = line.strip().toLowerCase(Locale.ROOT);
				if (!host.isEmpty() && !host.startsWith("#")) {
					hosts.add(host);
				}
			}
		}
		// The folder is made absolute and normalized so two reads of the same folder are equal
		// however the path was written.
		return new Hostnames(poolFolder.toAbsolutePath().normalize(), Collections.unmodifiableSet(hosts));
	}

	/**
	 * @return true when the pool folder's hostnames file names a host
	 */
	public static boolean hasHostnames(Path poolFolder) {
		// A file that cannot be read counts as naming no host.
		try {
			return !read(poolFolder).hosts.isEmpty();
		} catch (IOException e) {
			return false;
		}
	}

	public Iterable<String> hosts() {
		return hosts;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Hostnames other && poolFolder.equals(other.poolFolder) && hosts.equals(other.hosts);
	}

	@Override
	public int hashCode() {
		return Objects.hash(poolFolder, hosts);
	}

	@Override
	public String toString() {
		return hosts.toString();
	}
}
