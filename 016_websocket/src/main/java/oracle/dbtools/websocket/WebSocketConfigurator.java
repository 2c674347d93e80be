/*
 * Customizes the WebSocket endpoint's handshake and how its instances are created. During the
 * handshake it decodes the payload of the authToken query parameter. It stores that payload in the
 * endpoint config's user properties under Authenticated only when the payload's sub matches the
 * handshake's user principal. WebSocketHandler receives this config in onOpen. Endpoint instances
 * are created by the services container.
 */
package oracle.dbtools.websocket;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpointConfig;

import oracle.dbtools.common.di.Services;

public class WebSocketConfigurator extends ServerEndpointConfig.Configurator {

    private final Services services;

    WebSocketConfigurator(Services services) {
        this.services = services;
    }

    @Override
    public void modifyHandshake(
        ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response
    ) {
        Iterator<String> authList = request.getParameterMap().get("authToken").iterator();
        Principal principal = request.getUserPrincipal();
        // Nothing changes unless there is both a principal and at least one token; only the first
        // token value is used.
        if (principal != null && authList.hasNext()) {
            String authToken = authList.next();
            // Example: a token aaa.bbb.ccc splits into three parts, and only bbb is decoded as
            // JSON.
            String[] parts = authToken.split("\\.");
            // the token payload is the second, base64url-encoded part
            JsonObject payload = Json.createReader(
                new ByteArrayInputStream(Base64.getUrlDecoder().decode(parts[1]))
            ).readObject();
            // the claims are kept only when they belong to the authenticated user
            String subject = payload.getString("sub", null);
            if (subject != null && subject.equals(principal.getName())) {
                sec.getUserProperties().put("Authenticated", payload);
            } else {
                // A missing or mismatched sub removes any earlier Authenticated value, so it does
                // not stay in place.
                sec.getUserProperties().remove("Authenticated");
            }
        }
    }

    @Override
    public <T> T getEndpointInstance(Class<T> clazz) throws InstantiationException {
        // Creating instances through services, rather than with the endpoint's default
        // constructor, is what lets WebSocketHandler use its injected constructor.
        return services.newInstance(clazz);
    }

}
