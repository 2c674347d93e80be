package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Internal utilities
 */
public class LocalPoolUtils {
	/**
	 * Pool folder name compared case-insensitively, so "Default" and "DEFAULT" also count as the
	 * default pool.
	 */
	private static final String DEFAULT_POOL_FOLDER = "default";
	
	/**
	 * Find if the pools folder contains a pool named default
	 * @param poolsFolder the parent folder to search
	 * @return true if there is one and false otherwise
	 */
	public static boolean hasDefaultPool(final Path poolsFolder) {
		if (poolsFolder == null) {
			return false;
		}
		// The stream holds an open directory handle, so it is closed by try-with-resources; a
		// folder that cannot be listed reports no pool.
		try (final Stream<Path> matches = Files.list(poolsFolder)) {
			return matches.anyMatch(path -> LocalPoolLocator.isPoolFolder(path) &&
					path.getFileName().toString().equalsIgnoreCase(DEFAULT_POOL_FOLDER));
		} catch (final IOException e) {
			// unlikely
			return false;
		} 
	}
	
	/**
	 * Find if the pools folder contains a pool that is not default
	 * @param poolsFolder the parent folder to search
	 * @return true if there is one and false otherwise
	 */
	public static boolean hasNonDefaultPool(final Path poolsFolder) {
		// Only folders recognised as pools are counted, so stray files or other directories never
		// make this true.
		try (final Stream<Path> matches = Files.list(poolsFolder)) {
			return matches.anyMatch(path -> LocalPoolLocator.isPoolFolder(path) &&
					!path.getFileName().toString().equalsIgnoreCase(DEFAULT_POOL_FOLDER));
		} catch (final IOException e) {
			// unlikely
			return false;
		}
	}
	
	/**
	 * Does any pool use hostnames.
	 * @param poolsFolder the parent pools folder
	 * @return true if any pool has hostname entries
	 */
	public static boolean hasHostnames(final Path poolsFolder) {
		if (poolsFolder == null) {
			return false;
		}
		try (final Stream<Path> matches = Files.list(poolsFolder)) {
			return matches.anyMatch(path -> LocalPoolLocator.isPoolFolder(path) &&
					Hostnames.hasHostnames(path));
		} catch (final IOException e) {
			// unlikely
			return false;
		}
	}
	
	/**
	 * Does any pool use paths.
	 * @param poolsFolder the parent pools folder
	 * @return true if any pool has PATH entries
	 */
	public static boolean hasPaths(final Path poolsFolder) {
		if (poolsFolder == null) {
			return false;
		}
		// Stops at the first pool folder that has path entries; a listing error reports false
		// rather than failing.
		try (final Stream<Path> matches = Files.list(poolsFolder)) {
			return matches.anyMatch(path -> LocalPoolLocator.isPoolFolder(path) &&
					Paths.hasPaths(path));
		} catch (final IOException e) {
			// unlikely
			return false;
		}
	}
}
