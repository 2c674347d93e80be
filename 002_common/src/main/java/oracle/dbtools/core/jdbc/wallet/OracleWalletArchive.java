package oracle.dbtools.core.jdbc.wallet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.core.jdbc.tns.TNSNames;

/**
 * A cloud database's wallet: the zip file of its connection files, such as tnsnames.ora.
 */
public final class OracleWalletArchive {
    private final Map<String, byte[]> files;

    private OracleWalletArchive(Map<String, byte[]> files) {
        this.files = files;
    }

    /**
     * @return the archive's files, by name without folder (none when the stream is not a zip file)
     */
    public static OracleWalletArchive read(InputStream content) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(content)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!entry.isDirectory()) {
                    files.put(entry.getName().replaceFirst(".*/", ""), zip.readAllBytes());
                }
            }
        }
        return new OracleWalletArchive(files);
    }

    /**
     * @return the aliases of the wallet's tnsnames.ora, or null when it has none
     */
    public TNSNames getTNSNames() {
        byte[] tnsnames = files.get("tnsnames.ora");
        return tnsnames == null ? null : TNSNames.parse(new String(tnsnames, StandardCharsets.UTF_8));
    }
}
