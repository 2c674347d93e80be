// Stand-in for the cloud SDK's response holding a wallet zip file.
package com.oracle.bmc.database.responses;

import com.oracle.bmc.responses.BmcResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class GenerateAutonomousDatabaseWalletResponse extends BmcResponse {
    private final byte[] wallet;

    public GenerateAutonomousDatabaseWalletResponse(byte[] wallet) {
        this.wallet = wallet;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(wallet);
    }
}
