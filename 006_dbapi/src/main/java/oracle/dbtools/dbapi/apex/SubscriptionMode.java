/*
 * Pairs each APEX subscription mode name with a number from 1 to 4, and turns request text into a
 * mode, raising a bad-request error for any unknown name.
 */
package oracle.dbtools.dbapi.apex;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

public enum SubscriptionMode {
	STRICT("strict", 1), 
	IGNORE_ERRORS("ignore_errors", 2), 
	REMOVE("remove", 3), 
	LEGACY("legacy", 4);

	private final int number;
	private final String value;

	SubscriptionMode(String pvalue, int pnumber) {
		value = pvalue;
		number = pnumber;
	}

	public int getNumber() {
		return number;
	}

	public String getValue() {
		return value;
	}

	public static SubscriptionMode fromParam(String value) {
		for (SubscriptionMode mode : SubscriptionMode.values()) {
			// The match ignores case, so "Strict" yields STRICT; null or unmatched text falls
			// through to the SubscriptionModeInvalid error.
			if (mode.value.equalsIgnoreCase(value)) {
				return mode;
			}
		}
		throw new BadRequestException(new Reason[]{Reason.reason("request",
				new TranslatableMessage(DBAPIMessages.class, DBAPIMessages.SubscriptionModeInvalid,
						"Invalid request parameters", new Object[0]))});
	}
}
