// Stand-in for the cloud SDK's response listing the sessions of a bastion.
package com.oracle.bmc.bastion.responses;

import com.oracle.bmc.bastion.model.Session;
import com.oracle.bmc.responses.BmcResponse;

import java.util.List;

public class ListSessionsResponse extends BmcResponse {
    private final List<Session> items;

    public ListSessionsResponse(List<Session> items) {
        this.items = items;
    }

    public List<Session> getItems() {
        return items;
    }
}
