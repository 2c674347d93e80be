package oracle.dbtools.websocket.handlers;

import jakarta.inject.Inject;

import java.net.URI;

import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.websocket.WSStaticUtils;
import oracle.dbtools.websocket.baas.BAASMessageHandler;
import oracle.dbtools.websocket.cqn.QueryRegistrations;
import oracle.dbtools.websocket.cqn.SchemaMappings;

@Provides(MessageHandlerFactory.class)
public class MessageHandlerFactory {
	private final Log log;
	private final SchemaMappings schemaCache;
	private final static String CONFIGURATOR_PATH = "baas-realtime/";

	@Inject
	public MessageHandlerFactory(Log log,SchemaMappings schemaCache) {
		this.schemaCache=schemaCache;
		this.log = log;
	}

	/**
	 * Constructs message handler for the given session.
	 *
	 * The incoming request's URI is used to identify the
	 * {@link QueryRegistrations} to be signaled on database change events.
	 *
	 * @param session Session to which notification messages are to be handled.
	 */
	public MessageHandlerBase getHandler(Session session, EndpointConfig config) {
		URI requestUri = session.getRequestURI();
		URI mapURI = null;

		try {
			mapURI = getMappingURI(requestUri);
			log.fine(mapURI.getPath());
		} catch (Exception e){
			// Checked failures, such as a malformed mapping URI, are wrapped so the caller sees
			// only an unchecked exception.
			throw new RuntimeException(e);
		}

		// The mapping URI, not the raw request URI, is the lookup key for the active queries.
		QueryRegistrations regs = schemaCache.getActiveQueries(mapURI);

		// Each call builds a new handler for the given session; the config argument is not used.
		return new BAASMessageHandler(session, regs, log);
	}

	/**
	 * Generates a mapping {@link URI} based on the input {@link URI} argument of the
	 * websocket connection request.
	 *
	 * The scheme is mapped to http or https, and the path segment is
	 * extracted and decoded.
	 *
	 * @param uri input uri.
	 * @return new mapping uri.
	 */
	private static URI getMappingURI(URI uri) throws Exception {
		// A request URI without a scheme makes the equals call below throw, which getHandler
		// rethrows unchecked.
		String scheme = uri.getScheme();
		String decodedPath = WSStaticUtils.extractAndDecodePathSegment(uri.getPath());
		// ws maps to http, any other scheme to https
		String newScheme = (scheme.equals("ws") ? "http" : "https");
		// Query and fragment are dropped, so connections differing only in those parts resolve to
		// the same registrations.
		return new URI(newScheme, uri.getAuthority(), decodedPath, null,null);
	}
}
