package oracle.dbtools.http.transport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import javax.servlet.ServletContext;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/** Provider informing whether the transport requirement is enabled for all requests */
@Provides
@ApplicationScoped
public class TransportValidation {
	/** Disable transport validation */
	void disable() {
		// The field is volatile, so a disable on one thread is seen by later verifyTransport calls
		// on other threads.
		this.override = true;
	}

	@Inject
	TransportValidation(ServletContext ctx, @Named("security.verifySSL") boolean verifyTransport) {
		// A servlet context attribute of exactly Boolean.FALSE turns verification off, regardless
		// of the injected setting. A null or TRUE attribute leaves the setting in charge.
		Boolean verify = (Boolean)ctx.getAttribute("security.verifySSL");
		// The identity comparison matches only the cached Boolean.FALSE instance that autoboxing
		// and Boolean.valueOf return.
		if (Boolean.FALSE == verify) {
			disable();
		}

		this.verifyTransport = verifyTransport;
	}

	public boolean verifyTransport() {
		// Once disabled, the instance stays disabled for its application scope, since nothing
		// resets the override.
		if (override) {
			return false;
		}

		return verifyTransport;
	}

	/** When true, no transport validation is performed */
	private volatile boolean override;

	/** When true, secure transport is verified */
	private final boolean verifyTransport;
}
