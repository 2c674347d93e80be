package oracle.dbtools.auth;

import java.security.Principal;
import java.util.Set;

/**
 * A user and the roles granted to it.
 */
public interface RoleBasedPrincipal extends Principal {
	/**
	 * Never null in principals made by RoleBasedPrincipals.create.
	 */
	Set<String> roles();

	interface Builder {
		Builder add(String role);

		RoleBasedPrincipal build();
	}
}
