package oracle.dbtools.conf.wallets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Reads and writes the wallet of a folder (a pool's, or global): the file wallet.properties, each
 * entry's secret in base64, readable by its owner only.
 */
@Provides
@ApplicationScoped
public class Wallets {
	private static final String FILE = "wallet.properties";

	/**
	 * @return the folder's wallet, or null when it has none
	 */
	public Wallet read(Path folder) throws IOException {
		// A folder without the file has no wallet, and null is returned, not an empty wallet.
		Path file = folder.resolve(FILE);
		if (!Files.isRegularFile(file)) {
			return null;
		}
		Properties entries = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			entries.load(in);
		}
		Wallet.Builder wallet = Wallet.builder();
		for (String name : entries.stringPropertyNames()) {
			String value = entries.getProperty(name);
			// An empty value reads back as no secret instead of being decoded.
			wallet.set(name, value.isEmpty() ? TextSecret.none() : SecretsUtil.base64ToSecret(value.toCharArray(), true));
		}
		return wallet.build();
	}

	/**
	 * Writes the folder's wallet, making the folder when there is none.
	 */
	public void write(Path folder, Wallet wallet) throws IOException {
		Properties entries = new Properties();
		for (String name : wallet.secrets()) {
			char[] base64 = SecretsUtil.secretToBase64(wallet.getSecret(name));
			entries.setProperty(name, new String(base64));
			// Only this char copy is erased. The String put in entries stays until it is
			// collected.
			SecretsUtil.erase(base64);
		}
		Files.createDirectories(folder);
		Path file = folder.resolve(FILE);
		try {
			// A new file gets owner-only rights as it is made, so it is never open to others even
			// for a moment.
			if (!Files.exists(file)) {
				Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
			}
			// This also narrows the rights of a file that already exists.
			Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
		} catch (UnsupportedOperationException e) {
			// not a POSIX file system
		}
		try (OutputStream out = Files.newOutputStream(file)) {
			// The whole file is rewritten, so names not in this wallet are dropped.
			entries.store(out, null);
		}
	}
}
