/*
 * Creates, for each user name, a builder that gathers roles and then makes a principal holding the
 * name and those roles.
 */
package oracle.dbtools.auth;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Makes principals.
 */
public interface RoleBasedPrincipals {
	RoleBasedPrincipal.Builder builder(String user);

	/**
	 * @return principals holding a user's name and the roles added, in their order
	 */
	static RoleBasedPrincipals create() {
		return user -> new RoleBasedPrincipal.Builder() {
			private final Set<String> roles = new LinkedHashSet<>();

			@Override
			public RoleBasedPrincipal.Builder add(String role) {
				roles.add(role);
				return this;
			}

			@Override
			public RoleBasedPrincipal build() {
				// The copy fixes the roles at build time, so roles added to the builder later
				// leave an earlier principal unchanged; a role added twice is kept once.
				Set<String> granted = Collections.unmodifiableSet(new LinkedHashSet<>(roles));
				return new RoleBasedPrincipal() {
					@Override
					public String getName() {
						return user;
					}

					@Override
					public Set<String> roles() {
						return granted;
					}

					@Override
					public String toString() {
						return user + granted;
					}
				};
			}
		};
	}
}
