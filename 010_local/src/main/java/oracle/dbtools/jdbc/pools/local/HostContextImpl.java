package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.plugin.api.conf.HostContext;

/** 
 * Implementation of {@link HostContext}.
 * 
 */
public class HostContextImpl implements HostContext {

	private final String host;
	private final Path path;
	private final long lastModified;
	
	/**
	 * Instances are only made through of, so the constructor stays private.
	 */
	private HostContextImpl(final String host, final Path path, final long lastModified) {
		this.host = host;
		this.path = path;
		this.lastModified = lastModified;
	}

	public String host() {
		return host;
	}

	public Path hostPath() {
		return path;
	}

	public long lastModifiedTime() {
		return lastModified;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HostContextImpl [");
		builder.append("host=").append(host).append(", ");
		builder.append("path=").append(path).append(", ");
		builder.append("lastModified=").append(lastModified).append("]");
		return builder.toString();
	}
	
	/** 
	 * Create a host context.
	 * 
	 * @param host the host
	 * @param path the path specifier post-fixed if necessary with host etc/version
	 * @param lastModified last modified time
	 * @return a new host context
	 */
	public static HostContext of(final String host, final Path path, final long lastModified) {
		return new HostContextImpl(host, path, lastModified);
	}
}
