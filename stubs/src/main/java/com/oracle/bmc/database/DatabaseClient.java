// Stand-in for the cloud SDK's database service client: autonomous databases and their wallets come from the stand-in file (see com.oracle.bmc.standin.CloudStandin).
package com.oracle.bmc.database;

import com.fasterxml.jackson.databind.JsonNode;
import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.common.RegionalClientBuilder;
import com.oracle.bmc.database.model.AutonomousDatabase;
import com.oracle.bmc.database.requests.GenerateAutonomousDatabaseWalletRequest;
import com.oracle.bmc.database.requests.GetAutonomousDatabaseRequest;
import com.oracle.bmc.database.responses.GenerateAutonomousDatabaseWalletResponse;
import com.oracle.bmc.database.responses.GetAutonomousDatabaseResponse;
import com.oracle.bmc.http.internal.BaseSyncClient;
import com.oracle.bmc.standin.CloudStandin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DatabaseClient extends BaseSyncClient {

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return a zip file holding tnsnames.ora: a line "alias = connect string" for each member of
     *         the database's tnsnames
     */
    public GenerateAutonomousDatabaseWalletResponse generateAutonomousDatabaseWallet(
            GenerateAutonomousDatabaseWalletRequest request) {
        // Unlike the service's wallet zip, which also holds keystores and sqlnet.ora, this zip
        // holds only tnsnames.ora, built from the file's tnsnames member.
        JsonNode database = CloudStandin.find("autonomousDatabases", request.getAutonomousDatabaseId());
        StringBuilder tnsnames = new StringBuilder();
        database.path("tnsnames").fields()
                .forEachRemaining(e -> tnsnames.append(e.getKey()).append(" = ").append(e.getValue().asText()).append('\n'));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("tnsnames.ora"));
            out.write(tnsnames.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new GenerateAutonomousDatabaseWalletResponse(zip.toByteArray());
    }

    public GetAutonomousDatabaseResponse getAutonomousDatabase(GetAutonomousDatabaseRequest request) {
        // Only the private endpoint IP is taken from the file, unlike the service's full database
        // record.
        JsonNode database = CloudStandin.find("autonomousDatabases", request.getAutonomousDatabaseId());
        return new GetAutonomousDatabaseResponse(new AutonomousDatabase(CloudStandin.text(database, "privateEndpointIp")));
    }

    public static final class Builder extends RegionalClientBuilder<Builder, DatabaseClient> {
        /**
         * The provider is ignored here, whereas SDK clients use it to sign their requests.
         */
        @Override
        public DatabaseClient build(BasicAuthenticationDetailsProvider authenticationDetailsProvider) {
            return new DatabaseClient();
        }
    }
}
