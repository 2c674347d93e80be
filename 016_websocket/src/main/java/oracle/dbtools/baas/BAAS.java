package oracle.dbtools.baas;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.plugin.api.jdbc.JDBCDataSource;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The requests and responses of the BAAS feature.
 */
public final class BAAS {

    /** The pool setting holding the feature's key, which signs its tokens */
    public static final String ENCRYPTION_SECRET = "baas.encryption.secret";

    private BAAS() {
    }

    public static final class Request {

        private Request() {
        }

        /**
         * Checks the request's bearer token: a JWT signed with HS256 by the key of the request's
         * pool (the setting {@value BAAS#ENCRYPTION_SECRET}), not expired ("exp", seconds), whose
         * "scope" (names separated by spaces) holds the scope.
         *
         * @param conn the connection of the request's schema; the check needs nothing of it
         * @return <code>{"auth": claims}</code>, or null when the request has no bearer token
         * @throws SecurityException when the token is not valid
         */
        public static InputStream getAuthIfValid(Connection conn, Log log, HttpServletRequest req, String scope)
                throws GeneralSecurityException {
            String authorization = req.getHeader("Authorization");
            // The scheme is matched without regard to case. Any other scheme, or no header at all,
            // means no token rather than an invalid one.
            if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
                return null;
            }
            // split drops trailing empty strings, so "a.b." gives two parts and fails the
            // three-part check.
            String[] parts = authorization.substring(7).strip().split("\\.");
            JDBCDataSource pool = (JDBCDataSource) req.getAttribute(JDBCDataSource.class.getName());
            SecureConfiguration settings = pool == null ? null : pool.conf();
            String key = settings == null ? null : settings.getPassword(ENCRYPTION_SECRET);
            // Without a key no token can be verified, so the request is refused.
            if (key == null) {
                log.warning("No " + ENCRYPTION_SECRET + " in the pool of " + req.getRequestURL());
                throw new SecurityException("The token cannot be checked");
            }
            // Only a header naming HS256 is accepted; any other algorithm is rejected before any
            // signature work.
            if (parts.length != 3 || !"HS256".equals(decode(parts[0]).getString("alg", null))) {
                throw new SecurityException("Not a HS256 token");
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The signed input is the header and payload exactly as sent, not JSON encoded again.
            byte[] signature = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            // isEqual takes the same time wherever the bytes differ. The signature is checked
            // before any claim is read.
            if (!MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(parts[2]))) {
                throw new SecurityException("Invalid token signature");
            }
            JsonObject claims = decode(parts[1]);
            // exp counts seconds and the clock counts milliseconds, so exp 100 expires at 100000
            // ms. A token without exp never expires here.
            if (claims.containsKey("exp") && claims.getJsonNumber("exp").longValue() * 1000 <= System.currentTimeMillis()) {
                throw new SecurityException("Token expired");
            }
            JsonValue scopes = claims.get("scope");
            // scope must be a string split on single spaces: "read write" grants "write", but
            // "read,write" grants neither.
            if (!(scopes instanceof JsonString names) || !List.of(names.getString().split(" ")).contains(scope)) {
                throw new SecurityException("Token not valid for " + scope);
            }
            // All of the claims are returned, under "auth".
            String body = Json.createObjectBuilder().add("auth", claims).build().toString();
            return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        }

        /** Reads a JSON object */
        public static JsonObject readBody(InputStream in) {
            // Fails when the input is not a JSON object.
            return Json.createReader(in).readObject();
        }

        /** A base64url-encoded JSON object */
        private static JsonObject decode(String part) {
            return readBody(new ByteArrayInputStream(Base64.getUrlDecoder().decode(part)));
        }
    }

    public static final class Response {

        private Response() {
        }

        /** Answers 200 with the object */
        public static void onSuccess(HttpServletResponse resp, JsonObject body) throws IOException {
            write(resp, HttpServletResponse.SC_OK, body);
        }

        /** Answers the status with <code>{"error": message}</code> */
        public static void onError(HttpServletResponse resp, int status, String message) throws IOException {
            // A null message gives {"error": null} rather than failing.
            write(resp, status, Json.createObjectBuilder()
                    .add("error", message == null ? JsonValue.NULL : Json.createValue(message)).build());
        }

        private static void write(HttpServletResponse resp, int status, JsonObject body) throws IOException {
            resp.setStatus(status);
            resp.setContentType("application/json");
            // The body is written as UTF-8 bytes.
            resp.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
