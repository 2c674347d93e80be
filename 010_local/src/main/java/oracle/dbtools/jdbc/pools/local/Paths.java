package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * The paths file of a pool folder: one path a line (below the context path, such as /hr), served
 * by that pool; blank lines and lines starting with # are skipped. Paths of two pool folders are
 * never equal.
 */
public final class Paths {
	/**
	 * The file sits directly in the pool folder, as databases/<pool>/paths.
	 */
	private static final String FILE = "paths";

	private final Path poolFolder;
	private final Set<String> paths;

	private Paths(Path poolFolder, Set<String> paths) {
		this.poolFolder = poolFolder;
		this.paths = paths;
	}

	/**
	 * @return the paths, none when there is no file; a line that is no URL path is skipped with a
	 *         warning
	 */
	public static Paths read(Path poolFolder, Log log) throws IOException {
		Set<String> paths = new LinkedHashSet<>();
		Path file = poolFolder.resolve(FILE);
		if (Files.isRegularFile(file)) {
			for (String line : Files.readAllLines(file)) {
				// Unlike hostnames, paths are not lower-cased, so "/HR" and "/hr" are two entries.
				String path = line.strip();
				if (path.isEmpty() || path.startsWith("#")) {
					continue;
				}
				// A line is accepted only when it holds no whitespace, "?" or "#". "/hr" passes,
				// while "/hr?x=1" and "/a b" do not. No leading slash is required.
				if (path.matches("[^\\s?#]+")) {
					paths.add(path);
				} else if (log != null) {
					log.warning("The paths file of " + poolFolder + " holds " + path + ", which is no URL path: ignored");
				}
			}
		}
		// Normalized like Hostnames, so two reads of one folder are equal.
		return new Paths(poolFolder.toAbsolutePath().normalize(), Collections.unmodifiableSet(paths));
	}

	/**
	 * @return true when the pool folder's paths file names a path
	 */
	public static boolean hasPaths(Path poolFolder) {
		try {
			// A file that cannot be read counts as naming no path.
			return !read(poolFolder, null).paths.isEmpty();
		} catch (IOException e) {
			return false;
		}
	}

	public Collection<String> paths() {
		return paths;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Paths other && poolFolder.equals(other.poolFolder) && paths.equals(other.paths);
	}

	@Override
	public int hashCode() {
		return Objects.hash(poolFolder, paths);
	}

	@Override
	public String toString() {
		return paths.toString();
	}
}
