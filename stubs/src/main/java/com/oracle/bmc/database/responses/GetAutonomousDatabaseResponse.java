// Stand-in for the cloud SDK's response holding an autonomous database.
package com.oracle.bmc.database.responses;

import com.oracle.bmc.database.model.AutonomousDatabase;
import com.oracle.bmc.responses.BmcResponse;

public class GetAutonomousDatabaseResponse extends BmcResponse {
    private final AutonomousDatabase autonomousDatabase;

    public GetAutonomousDatabaseResponse(AutonomousDatabase autonomousDatabase) {
        this.autonomousDatabase = autonomousDatabase;
    }

    public AutonomousDatabase getAutonomousDatabase() {
        return autonomousDatabase;
    }
}
