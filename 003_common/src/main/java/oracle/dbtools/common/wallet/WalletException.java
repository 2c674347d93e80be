package oracle.dbtools.common.wallet;

import java.io.IOException;

/**
 * A wallet entry cannot be read.
 */
public class WalletException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * As an IOException, it is caught by code that handles failed reads.
	 */
	public WalletException(String message) {
		super(message);
	}
}
