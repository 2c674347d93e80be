// Stand-in for the cloud SDK's response listing the bastions of a compartment.
package com.oracle.bmc.bastion.responses;

import com.oracle.bmc.bastion.model.BastionSummary;
import com.oracle.bmc.responses.BmcResponse;

import java.util.List;

public class ListBastionsResponse extends BmcResponse {
    private final List<BastionSummary> items;

    public ListBastionsResponse(List<BastionSummary> items) {
        this.items = items;
    }

    public List<BastionSummary> getItems() {
        return items;
    }
}
