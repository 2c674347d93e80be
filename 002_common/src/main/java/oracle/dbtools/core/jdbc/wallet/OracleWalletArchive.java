package oracle.dbtools.core.jdbc.wallet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;
import oracle.dbtools.core.jdbc.tns.TNSNames;

/**
 * A cloud database's wallet: the zip file of its connection files, such as tnsnames.ora.
 */
public final class OracleWalletArchive implements DataSourceConfigurator {
    private final Map<String, byte[]> files;

    private OracleWalletArchive(Map<String, byte[]> files) {
        this.files = files;
    }

    /**
     * @return the archive's files, by name without folder (none when the stream is not a zip file)
     */
    public static OracleWalletArchive read(InputStream content) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Closing the zip stream also closes content.
        try (ZipInputStream zip = new ZipInputStream(content)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Folder entries hold no bytes and are skipped.
                if (!entry.isDirectory()) {
                    // Folders are stripped from names, so "x/tnsnames.ora" is kept as
                    // "tnsnames.ora", and a later file with the same name replaces an earlier one.
                    files.put(entry.getName().replaceFirst(".*/", ""), zip.readAllBytes());
                }
            }
        }
        return new OracleWalletArchive(files);
    }

    /**
     * @return a builder of the archive of the zip file's content
     */
    public static Builder builder(InputStream content) {
        return new Builder(content);
    }

    /**
     * Writes the wallet's files to a new folder, removed when the program ends, and makes it the
     * driver's folder of connection files (connection property oracle.net.tns_admin), where it
     * looks up the net service names of the connect string.
     */
    @Override
    public void configure(DataSourceBuilder<?> dataSourceBuilder) throws IOException {
        Path folder = Files.createTempDirectory("wallet");
        // Registered before its files: deleteOnExit runs in reverse order, so the files go first
        // and the folder is empty when its turn comes.
        folder.toFile().deleteOnExit();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Each call writes a new folder, so configuring twice leaves two copies until the
            // program ends.
            Files.write(folder.resolve(file.getKey()), file.getValue()).toFile().deleteOnExit();
        }
        Properties properties = new Properties();
        // The driver reads tnsnames.ora and the other wallet files from this folder.
        properties.setProperty("oracle.net.tns_admin", folder.toString());
        // These are added to the builder's other connection properties, not put in their place.
        dataSourceBuilder.connectionProperties(properties);
    }

    /**
     * @return the aliases of the wallet's tnsnames.ora, or null when it has none
     */
    public TNSNames getTNSNames() {
        byte[] tnsnames = files.get("tnsnames.ora");
        // The file is parsed again on each call, read as UTF-8.
        return tnsnames == null ? null : TNSNames.parse(new String(tnsnames, StandardCharsets.UTF_8));
    }

    public static final class Builder {
        private final InputStream content;

        private Builder(InputStream content) {
            this.content = content;
        }

        public OracleWalletArchive build() throws IOException {
            // The stream is read only when build is called, and it is closed then.
            return read(content);
        }
    }
}
