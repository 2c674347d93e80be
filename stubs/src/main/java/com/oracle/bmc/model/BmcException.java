// Stand-in for the cloud SDK's error of a failed service call.
package com.oracle.bmc.model;

public class BmcException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String unmodifiedMessage;

    /**
     * @param cause the failure that kept the call from reaching the service, or null when the service
     *              answered with an error
     */
    public BmcException(int statusCode, String serviceCode, String message, Throwable cause) {
        super("(" + serviceCode + ", " + statusCode + ") " + message, cause);
        this.unmodifiedMessage = message;
    }

    /**
     * @return the message without the status and service code
     */
    public String getUnmodifiedMessage() {
        return unmodifiedMessage;
    }
}
