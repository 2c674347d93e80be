package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * Maps a pool folder to the requests whose first path segment is the folder's name.
 */
final class LocalPoolRequestMappers {
	private final Log log;
	private final RequestMappers requestMappers;

	LocalPoolRequestMappers(Log log, RequestMappers requestMappers) {
		this.log = log;
		this.requestMappers = requestMappers;
	}

	RequestMapper mapper(Path poolFolder) {
		// A folder databases/p1 serves requests whose first segment below the context path is
		// "p1". The name is used as it stands, case included.
		RequestMapper mapper = requestMappers.basePath(poolFolder.getFileName().toString());
		log.finest("The pool folder " + poolFolder + " serves " + mapper);
		return mapper;
	}
}
