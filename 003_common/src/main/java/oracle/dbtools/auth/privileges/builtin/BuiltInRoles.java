package oracle.dbtools.auth.privileges.builtin;

/**
 * Names of roles the program grants itself.
 */
public final class BuiltInRoles {
	/** the role that allows vector search */
	public static final String VEC_DB = "Vector Database";

	/**
	 * Holds constants only; never instantiated.
	 */
	private BuiltInRoles() {
	}
}
