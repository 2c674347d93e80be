// Stand-in for the cloud SDK's response holding a new bastion session.
package com.oracle.bmc.bastion.responses;

import com.oracle.bmc.bastion.model.Session;
import com.oracle.bmc.responses.BmcResponse;

public class CreateSessionResponse extends BmcResponse {
    private final Session session;

    public CreateSessionResponse(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }
}
