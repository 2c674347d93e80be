package oracle.dbtools.common;

/**
 * Messages of the database pool settings.
 */
public final class DbCommonMessages {

	/**
	 * Only the static factory is used; never instantiated.
	 */
	private DbCommonMessages() {
	}

	public static TranslatableMessage from(String key, Object... arguments) {
		return new TranslatableMessage(DbCommonMessages.class, key, "", arguments);
	}
}
