package oracle.dbtools.http.transport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/** Dispatch hook that enforces SSL-only access to URIs that require secure access */
@Provides
@Priority(2147483641)
public class TransportValidationHook extends DispatchHookBase implements DispatchHook {
	/**
	 * @param httpsHeaderCheck the header and value, as in "X-Forwarded-Proto: https", that a proxy
	 *                         sets on a request the client made over HTTPS; null when none counts
	 */
	@Inject
	TransportValidationHook(TransportValidation validation,
			@Named(HttpSettings.HTTPS_HEADER_CHECK) String httpsHeaderCheck) {
		this.validation = validation;
		this.httpsHeaderCheck = httpsHeaderCheck == null ? null : httpsHeaderCheck.split(":", 2);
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
				// isSecure reflects the servlet container's view of the connection, such as HTTPS, or
				// else the header of the setting security.httpsHeaderCheck.
				if (TransportPolicy.SECURE == policy && !request.isSecure() && !viaHttps(request)) {
					throw new InsecureTransportException();
				}
			}
		}

		return request;
	}

	/** Whether the request carries the header of the setting security.httpsHeaderCheck, with its value */
	private boolean viaHttps(HttpServletRequest request) {
		String value = httpsHeaderCheck == null ? null : request.getHeader(httpsHeaderCheck[0].trim());
		return value != null && (httpsHeaderCheck.length == 1 || value.trim().equalsIgnoreCase(httpsHeaderCheck[1].trim()));
	}

	private final TransportValidation validation;
	private final String[] httpsHeaderCheck;
}
