/*
 * Gives static access to the pool messages through one shared instance, whose bundle is named
 * after this class and loaded with its class loader.
 */
package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the pools and of the config command.
 */
public final class JDBCPoolMessages extends MessagesBase {
	private static final JDBCPoolMessages INSTANCE = new JDBCPoolMessages();

	private JDBCPoolMessages() {
		super(JDBCPoolMessages.class.getName(), JDBCPoolMessages.class.getClassLoader());
	}

	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	/**
	 * Formats nothing now: the message keeps this class, the key, an empty string and the
	 * arguments.
	 */
	public static TranslatableMessage from(String key, Object... arguments) {
		return new TranslatableMessage(JDBCPoolMessages.class, key, "", arguments);
	}
}
