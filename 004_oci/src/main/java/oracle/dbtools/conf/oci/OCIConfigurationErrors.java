/*
 * Turns failures to load an ORDS instance configuration from the OCI configuration service into
 * IOExceptions with a readable, context-rich message. Each of the three factory methods builds its
 * text through the matching build method and then decides whether the failure looks like an
 * authentication problem, returning the authentication subclass when it does. When a response body
 * is given, it is parsed as JSON for optional "code" and "message" fields, which feed both the
 * message text and that authentication check. Messages follow a fixed order: the base text, then
 * the target URI and OCID, then the details, then at most one hint.
 */
package oracle.dbtools.conf.oci;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.bmc.util.internal.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;

final class OCIConfigurationErrors {

    /**
     * Optional "code" and "message" from an OCI error JSON body; each component is null when the
     * field is absent, blank or not a string.
     */
    private record OCIErrorPayload(String code, String message) {
        /**
         * Blank or unparseable bodies yield the shared EMPTY instance rather than null, so callers
         * can call code() and message() without a check. Plain text or a JSON array makes
         * readValue throw a Jackson exception, which is an IOException, so those bodies also
         * become EMPTY.
         */
        static OCIErrorPayload parse(String responseBody) {
            if (StringUtils.isBlank(responseBody)) {
                return EMPTY;
            }
            try {
                Map<?, ?> responseMap = OBJECT_MAPPER.readValue(responseBody, Map.class);
                return new OCIErrorPayload(
                        readString(responseMap, "code"),
                        readString(responseMap, "message"));
            } catch (IOException e) {
                return EMPTY;
            }
        }

        /**
         * Only non-blank string values are kept: {"code":404} or {"code":"  "} both give a null
         * code.
         */
        private static String readString(Map<?, ?> responseMap, String fieldName) {
            Object value = responseMap.get(fieldName);
            return value instanceof String stringValue && !stringValue.isBlank() ? stringValue : null;
        }

        private static final OCIErrorPayload EMPTY = new OCIErrorPayload(null, null);
    }

    /**
     * Checked base type for every failure built here; because it extends IOException, I/O code
     * paths can propagate it without wrapping.
     */
    static class OCIConfigurationException extends IOException {
        private static final long serialVersionUID = 7707768396140226685L;

        OCIConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Chosen by newFailure when the status, OCI code or messages point to an authentication or
     * authorization problem, so callers can catch that case separately.
     */
    static final class OCIConfigurationAuthenticationException extends OCIConfigurationException {
        private static final long serialVersionUID = 8219117572183684325L;

        OCIConfigurationAuthenticationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final String AUTHENTICATION_HINT = ". Check OCI authentication for the instance principal or configured OCI profile, and verify IAM policies allow access to the Database Tools Data Plane and this configuration OCID.";

    /**
     * Upper bound on the response-body snippet length, including the three-character ellipsis.
     */
    private static final int MAX_RESPONSE_BODY_CHARS = 320;

    private static final String DATA_PLANE_REQUEST_FAILED = "OCI configuration service request failed";

    private static final String FAILED_TO_LOAD_CONFIGURATION = "Failed to load OCI configuration";

    private static final String INVALID_INSTANCE_CONFIGURATION = "OCI configuration service returned an invalid ORDS instance configuration";

    private static final String OCI_ERROR_CODE_PREFIX = ". OCI error code: ";

    private static final String OCI_MESSAGE_PREFIX = ". OCI message: ";

    private static final String OPC_REQUEST_ID_PREFIX = ". opc-request-id: ";

    private static final String ORIGINAL_FAILURE_PREFIX = ". Original failure: ";

    private static final String RESPONSE_BODY_PREFIX = ". Response body: ";

    private static final String VALIDATION_ERRORS_PREFIX = ". Validation errors: ";

    private static final String VERIFY_TARGET_HINT = ". Verify the configuration OCID and the OCI Database Tools endpoint.";

    private OCIConfigurationErrors() {
    }

    /**
     * There is no HTTP status or body here, so the authentication check sees only the first
     * non-blank message in the cause chain; status 0 never matches 401 or 403.
     */
    static IOException cannotLoadConfiguration(URI targetUri, String configOCID, Throwable cause) {
        String message = buildConfigurationLoadFailureMessage(targetUri, configOCID, cause);
        return newFailure(
                message,
                cause,
                isAuthenticationIssue(0, null, originalFailureMessage(cause)));
    }

    /**
     * A 401 or 403 status always gives the authentication subclass, whatever the body says; no
     * cause is attached.
     */
    static IOException dataPlaneRequestFailed(URI targetUri, String configOCID, int status,
            String opcRequestId, String responseBody) {
        OCIErrorPayload payload = OCIErrorPayload.parse(responseBody);
        String message = buildDataPlaneFailureMessage(
                targetUri, configOCID, status, opcRequestId, responseBody);
        return newFailure(
                message,
                null,
                isAuthenticationIssue(status, payload.code(), payload.message()));
    }

    /**
     * The service answered but the configuration failed validation; status 0 is passed, so only
     * the payload code or message can mark this as an authentication failure.
     */
    static IOException invalidInstanceConfiguration(URI targetUri, String configOCID,
            List<String> validationErrors, String responseBody) {
        OCIErrorPayload payload = OCIErrorPayload.parse(responseBody);
        String message = buildInvalidConfigurationMessage(
                targetUri, configOCID, validationErrors, responseBody);
        return newFailure(
                message,
                null,
                isAuthenticationIssue(0, payload.code(), payload.message()));
    }

    static String buildConfigurationLoadFailureMessage(URI targetUri, String configOCID, Throwable cause) {
        StringBuilder message = new StringBuilder(FAILED_TO_LOAD_CONFIGURATION);
        appendConfigurationContext(message, targetUri, configOCID);
        appendOriginalFailure(message, originalFailureMessage(cause));
        // Uses the same test as cannotLoadConfiguration, so the hint appears exactly when that
        // method returns the authentication subclass.
        if (isAuthenticationIssue(0, null, originalFailureMessage(cause))) {
            appendAuthenticationHint(message);
        }
        return message.toString();
    }

    /**
     * Example: status 404 with body {"code":"NotAuthorizedOrNotFound","message":"m"} gives "...
     * with HTTP 404 Not Found. OCI error code: NotAuthorizedOrNotFound. OCI message: m", and
     * because the lowercased code contains "notauthorized" the authentication hint is added
     * instead of the verify-target hint.
     */
    static String buildDataPlaneFailureMessage(URI targetUri, String configOCID, int status,
            String opcRequestId, String responseBody) {
        OCIErrorPayload payload = OCIErrorPayload.parse(responseBody);
        StringBuilder message = new StringBuilder(DATA_PLANE_REQUEST_FAILED);
        appendConfigurationContext(message, targetUri, configOCID);
        message.append(" with HTTP ").append(status);
        // Only the statuses listed in reasonPhrase get a phrase; any other status, such as 418,
        // shows just the number.
        String reasonPhrase = reasonPhrase(status);
        if (!StringUtils.isBlank(reasonPhrase)) {
            message.append(' ').append(reasonPhrase);
        }
        if (!StringUtils.isBlank(payload.code())) {
            message.append(OCI_ERROR_CODE_PREFIX).append(payload.code());
        }
        appendServiceMessageOrBody(message, payload.message(), responseBody);
        if (!StringUtils.isBlank(opcRequestId)) {
            message.append(OPC_REQUEST_ID_PREFIX).append(opcRequestId);
        }
        // The else-if lets the authentication hint take precedence; the verify-target hint is used
        // only for a 404 that is not flagged as authentication.
        if (isAuthenticationIssue(status, payload.code(), payload.message())) {
            appendAuthenticationHint(message);
        } else if (status == 404) {
            message.append(VERIFY_TARGET_HINT);
        }
        return message.toString();
    }

    /**
     * Validation errors are joined with "; ", so ["a", "b"] adds ". Validation errors: a; b"; a
     * null or empty list adds nothing.
     */
    static String buildInvalidConfigurationMessage(URI targetUri, String configOCID,
            List<String> validationErrors, String responseBody) {
        OCIErrorPayload payload = OCIErrorPayload.parse(responseBody);
        StringBuilder message = new StringBuilder(INVALID_INSTANCE_CONFIGURATION);
        appendConfigurationContext(message, targetUri, configOCID);
        if (validationErrors != null && !validationErrors.isEmpty()) {
            message.append(VALIDATION_ERRORS_PREFIX).append(String.join("; ", validationErrors));
        }
        if (!StringUtils.isBlank(payload.code())) {
            message.append(OCI_ERROR_CODE_PREFIX).append(payload.code());
        }
        appendServiceMessageOrBody(message, payload.message(), responseBody);
        if (isAuthenticationIssue(0, payload.code(), payload.message())) {
            appendAuthenticationHint(message);
        }
        return message.toString();
    }

    private static IOException newFailure(String message, Throwable cause, boolean authenticationFailure) {
        return authenticationFailure
                ? new OCIConfigurationAuthenticationException(message, cause)
                : new OCIConfigurationException(message, cause);
    }

    private static void appendAuthenticationHint(StringBuilder message) {
        message.append(AUTHENTICATION_HINT);
    }

    /**
     * A null URI or a blank OCID is simply left out, so the sentence still reads correctly with
     * partial context.
     */
    private static void appendConfigurationContext(StringBuilder message, URI targetUri, String configOCID) {
        if (targetUri != null) {
            message.append(" from ").append(targetUri);
        }
        if (!StringUtils.isBlank(configOCID)) {
            message.append(" (config OCID: ").append(configOCID).append(')');
        }
    }

    private static void appendOriginalFailure(StringBuilder message, String originalFailureMessage) {
        if (!StringUtils.isBlank(originalFailureMessage)) {
            message.append(ORIGINAL_FAILURE_PREFIX).append(originalFailureMessage);
        }
    }

    /**
     * The parsed service message is preferred, and the raw body is used only when there is no
     * usable "message" field, so the same text is not shown twice.
     */
    private static void appendServiceMessageOrBody(StringBuilder message, String serviceMessage,
            String responseBody) {
        if (!StringUtils.isBlank(serviceMessage)) {
            message.append(OCI_MESSAGE_PREFIX).append(serviceMessage);
            return;
        }
        String responseSnippet = abbreviate(responseBody);
        if (!StringUtils.isBlank(responseSnippet)) {
            message.append(RESPONSE_BODY_PREFIX).append(responseSnippet);
        }
    }

    /**
     * Whitespace runs are collapsed to one space before the length check; a 500-character body
     * becomes its first 317 characters plus "...", exactly 320.
     */
    private static String abbreviate(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String normalized = value.replaceAll("\\s+", " ").trim();
        return normalized.length() <= MAX_RESPONSE_BODY_CHARS
                ? normalized
                : normalized.substring(0, MAX_RESPONSE_BODY_CHARS - 3) + "...";
    }

    /**
     * A 401 or 403 status short-circuits. Otherwise the code and message are joined, lowercased
     * and searched for substrings, e.g. "NotAuthenticated" matches "notauthenticated". When both
     * are blank the string is empty and the result is false.
     */
    private static boolean isAuthenticationIssue(int status, String errorCode, String errorMessage) {
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
            return true;
        }
        StringBuilder combined = new StringBuilder();
        if (!StringUtils.isBlank(errorCode)) {
            combined.append(errorCode).append(' ');
        }
        if (!StringUtils.isBlank(errorMessage)) {
            combined.append(errorMessage);
        }
        String normalized = combined.toString().toLowerCase();
        return normalized.contains("notauthenticated")
                || normalized.contains("not authorized")
                || normalized.contains("notauthorized")
                || normalized.contains("unauthorized")
                || normalized.contains("security token")
                || normalized.contains("instance principal")
                || normalized.contains("authentication");
    }

    /**
     * Walks the cause chain and returns the first non-blank message; e.g. an IOException with no
     * message whose cause says "Connection refused" gives "Connection refused". If every message
     * is blank, the outer throwable's simple class name is used instead.
     */
    private static String originalFailureMessage(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (!StringUtils.isBlank(current.getMessage())) {
                return current.getMessage();
            }
        }
        return throwable.getClass().getSimpleName();
    }

    /**
     * 429 is written as a literal because HttpURLConnection defines no constant for it; any
     * unlisted status returns null, which the caller treats as blank.
     */
    private static String reasonPhrase(int status) {
        return switch (status) {
            case HttpURLConnection.HTTP_BAD_REQUEST -> "Bad Request";
            case HttpURLConnection.HTTP_UNAUTHORIZED -> "Unauthorized";
            case HttpURLConnection.HTTP_FORBIDDEN -> "Forbidden";
            case HttpURLConnection.HTTP_NOT_FOUND -> "Not Found";
            case HttpURLConnection.HTTP_CONFLICT -> "Conflict";
            case HttpURLConnection.HTTP_INTERNAL_ERROR -> "Internal Server Error";
            case HttpURLConnection.HTTP_BAD_GATEWAY -> "Bad Gateway";
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> "Gateway Timeout";
            case 429 -> "Too Many Requests";
            case HttpURLConnection.HTTP_UNAVAILABLE -> "Service Unavailable";
            default -> null;
        };
    }
}
