package oracle.dbtools.http.transport;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/** Dispatch hook that enforces SSL-only access to URIs that require secure access */
@Provides
@Priority(2147483641)
public class TransportValidationHook extends DispatchHookBase implements DispatchHook {
	@Inject
	TransportValidationHook(TransportValidation validation) {
		this.validation = validation;
	}

	/**
	 * Rejects a non-secure request only when verification is on, the dispatch score carries
	 * metadata, and that metadata requires SECURE transport. Any other score passes through
	 * unchanged.
	 */
	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws ServletResponseException, IOException {
		// If transport requirements are globally disabled, then take no extra action.
		if (validation.verifyTransport()) {
			DispatchScore score = score(request);
			if (score instanceof MetaDataScore) {
				TransportPolicy policy = ((MetaDataScore)score).common()
															   .transport();
				// isSecure reflects the servlet container's view of the connection, such as HTTPS.
				if (TransportPolicy.SECURE == policy && !request.isSecure()) {
					throw new InsecureTransportException();
				}
			}
		}

		return request;
	}

	private final TransportValidation validation;
}
