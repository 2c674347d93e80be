// Stand-in for the cloud SDK's bastion client: the bastions come from the stand-in file (see com.oracle.bmc.standin.CloudStandin); the sessions created on them last while the program runs, each reached at an SSH server stand-in started for it (com.oracle.bmc.standin.SshServerStandin).
package com.oracle.bmc.bastion;

import com.fasterxml.jackson.databind.JsonNode;
import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.bastion.model.BastionSummary;
import com.oracle.bmc.bastion.model.LifecycleState;
import com.oracle.bmc.bastion.model.Session;
import com.oracle.bmc.bastion.requests.CreateSessionRequest;
import com.oracle.bmc.bastion.requests.ListBastionsRequest;
import com.oracle.bmc.bastion.requests.ListSessionsRequest;
import com.oracle.bmc.bastion.responses.CreateSessionResponse;
import com.oracle.bmc.bastion.responses.ListBastionsResponse;
import com.oracle.bmc.bastion.responses.ListSessionsResponse;
import com.oracle.bmc.common.RegionalClientBuilder;
import com.oracle.bmc.http.internal.BaseSyncClient;
import com.oracle.bmc.model.BmcException;
import com.oracle.bmc.standin.CloudStandin;
import com.oracle.bmc.standin.SshServerStandin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BastionClient extends BaseSyncClient {
    /** The sessions created on each bastion, by the bastion's OCID */
    private static final Map<String, List<Session>> SESSIONS = new ConcurrentHashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    /** The file's bastions of the request's compartment (all of them when it names none) */
    public ListBastionsResponse listBastions(ListBastionsRequest request) {
        List<BastionSummary> items = new ArrayList<>();
        for (var e = CloudStandin.all("bastions").fields(); e.hasNext();) {
            var bastion = e.next();
            JsonNode b = bastion.getValue();
            // A missing compartment lists every bastion here, whereas the SDK's client requires a
            // compartment.
            if (request.getCompartmentId() == null || request.getCompartmentId().equals(CloudStandin.text(b, "compartmentId"))) {
                items.add(new BastionSummary(bastion.getKey(), CloudStandin.text(b, "targetSubnetId"),
                        LifecycleState.of(CloudStandin.text(b, "lifecycleState"))));
            }
        }
        return new ListBastionsResponse(items);
    }

    /** The sessions created on the file's bastion */
    public ListSessionsResponse listSessions(ListSessionsRequest request) {
        CloudStandin.find("bastions", request.getBastionId());
        // All sessions come back in one page, with no next-page token as the service gives.
        return new ListSessionsResponse(List.copyOf(SESSIONS.getOrDefault(request.getBastionId(), List.of())));
    }

    /** A session of an active bastion of the file, its SSH endpoint a server started for it */
    public CreateSessionResponse createSession(CreateSessionRequest request) {
        JsonNode bastion = CloudStandin.find("bastions", request.getBastionId());
        if (LifecycleState.of(CloudStandin.text(bastion, "lifecycleState")) != LifecycleState.Active) {
            throw new BmcException(409, "Conflict", "The bastion " + request.getBastionId() + " is not active", null);
        }
        String id = "ocid1.bastionsession.standin." + UUID.randomUUID();
        InetSocketAddress ssh;
        try {
            ssh = SshServerStandin.start(id, request.getPublicKeyContent(), request.getTargetResourcePrivateIpAddress(),
                    request.getTargetResourcePort());
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new BmcException(400, "InvalidParameter", "Cannot start the session's SSH endpoint: " + e.getMessage(), null);
        }
        // The session is Active at once, whereas the service returns a new session as Creating.
        Session session = new Session(id, LifecycleState.Active, request.getTargetResourcePrivateIpAddress(),
                request.getTargetResourcePort(), request.getPublicKeyContent(), ssh.getHostString(), ssh.getPort());
        SESSIONS.computeIfAbsent(request.getBastionId(), b -> new CopyOnWriteArrayList<>()).add(session);
        return new CreateSessionResponse(session);
    }

    public static final class Builder extends RegionalClientBuilder<Builder, BastionClient> {
        @Override
        public BastionClient build(BasicAuthenticationDetailsProvider authenticationDetailsProvider) {
            return new BastionClient();
        }
    }
}
