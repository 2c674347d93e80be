/*
 * Wraps the OCI Database service client for two Autonomous Database calls. One downloads a wallet
 * archive, which needs a one-time password generated here; the other reads the database's private
 * endpoint IP. Both go through executeRequest, so service failures surface as OCIClientException
 * or an Error.
 */
package oracle.dbtools.core.oci;

import com.oracle.bmc.database.DatabaseClient;
import com.oracle.bmc.database.model.GenerateAutonomousDatabaseWalletDetails;
import com.oracle.bmc.database.requests.GenerateAutonomousDatabaseWalletRequest;
import com.oracle.bmc.database.requests.GetAutonomousDatabaseRequest;
import com.oracle.bmc.database.responses.GenerateAutonomousDatabaseWalletResponse;
import com.oracle.bmc.database.responses.GetAutonomousDatabaseResponse;
import com.oracle.bmc.http.client.Options;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Random;

import oracle.dbtools.core.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.core.secrets.TextSecret;

public class OCIDatabaseServiceClient extends OCIClient {
    private final DatabaseClient databaseClient;

    public static final class Builder extends OCIClient.Builder<Builder, OCIDatabaseServiceClient> {
        private Builder(AuthenticationProvider profile) {
            super(profile);
        }

        @Override
        public OCIDatabaseServiceClient build() {
            return new OCIDatabaseServiceClient(this);
        }
    }

    public static Builder builder(AuthenticationProvider profile) {
        return new Builder(profile);
    }

    private OCIDatabaseServiceClient(Builder builder) {
        super(builder);
        this.databaseClient = createClient(DatabaseClient.builder());
    }

    public OracleWalletArchive getWallet(String autonomousDatabaseId) {
        // Called on the SDK Options class rather than on this client, so the wallet response
        // stream stays open after the call returns and can be read below. The try-with-resources
        // then closes it.
        Options.shouldAutoCloseResponseInputStream(false);
        GenerateAutonomousDatabaseWalletResponse walletResponse = executeRequest(() ->
                databaseClient.generateAutonomousDatabaseWallet(
                GenerateAutonomousDatabaseWalletRequest.builder()
                        .autonomousDatabaseId(autonomousDatabaseId)
                        .generateAutonomousDatabaseWalletDetails(
                                GenerateAutonomousDatabaseWalletDetails.builder()
                                    .password(generatePassword())
                                    .build())
                        .build()));

        try (InputStream is = walletResponse.getInputStream())
        {
            OracleWalletArchive.Builder walletBuilder = OracleWalletArchive.builder(is);
            return walletBuilder.build();
        } catch (IOException ex) {
            throw OCIClientException.of(ex);
        }
    }

    public String getPrivateEndpointIp(String autonomousDatabaseId) {

        GetAutonomousDatabaseRequest autonomousDatabaseRequest =
                 GetAutonomousDatabaseRequest.builder()
                        .autonomousDatabaseId(autonomousDatabaseId)
                         .build();
        GetAutonomousDatabaseResponse autonomousDatabaseResponse =
                executeRequest(() ->
                        databaseClient.getAutonomousDatabase(autonomousDatabaseRequest));
        // The caller treats a null or empty value as absent and falls back to the Database Tools
        // endpoint IP.
        return autonomousDatabaseResponse.getAutonomousDatabase().getPrivateEndpointIp();
    }

    /**
     * Holds 36 characters: digits at indexes 0 to 9 and lowercase letters at 10 to 35.
     * generatePassword relies on these ranges when it picks a digit or a letter by index.
     */
    private static final char[] SUPPORTED_PASSWORD_CHARS;
    static {
        SUPPORTED_PASSWORD_CHARS = new char[36];
        int i = 0;
        for (int c = 0x30; c <= 0x39; ++c) { // 0-9
            SUPPORTED_PASSWORD_CHARS[i++] = (char)c;
        }
        for (int c = 0x61; c <= 0x7a; ++c) { // a-z
            SUPPORTED_PASSWORD_CHARS[i++] = (char)c;
        }
    }
    private static char lookup(int idx) {
        return SUPPORTED_PASSWORD_CHARS[idx];
    }
    /**
     * Builds a 22-character password: one digit from index 0 to 9, then one lowercase letter from
     * 10 plus a value below 26 (0 gives index 10), then 20 characters from all 36. A Fisher-Yates
     * shuffle moves the two guaranteed characters to random positions, and the char array is
     * erased once the String is made.
     */
    static String generatePassword() {
        Random random = new SecureRandom();
        char[] chars = new char[22];
        int idx = 0;
        chars[idx++] = lookup(random.nextInt(10)); // need at least one digit
        chars[idx++] = lookup(10 + random.nextInt(26)); // need at least one lower case char
        for (int i = 0; i < 20; i++) {
            chars[idx++] = lookup(random.nextInt(SUPPORTED_PASSWORD_CHARS.length));
        }
        // i runs from 22 down to 2, swapping position i-1 with a random index below i, so each
        // ordering is equally likely.
        for (int i = chars.length; i > 1; i--) { // shuffle
            int j = random.nextInt(i);
            char tmp = chars[i-1]; chars[i-1] = chars[j]; chars[j] = tmp;
        }
        String pwd = new String(chars);
        TextSecret.erase(chars);
        return pwd;
    }

}
