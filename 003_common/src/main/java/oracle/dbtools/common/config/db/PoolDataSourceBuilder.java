package oracle.dbtools.common.config.db;

import java.sql.SQLException;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.ucp.DatabaseSpecifier;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.conf.ConfigurationBase;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * Builds a pool's data source from its settings: the URL of db.customURL, else of the net service
 * db.wallet.zip.service of the cloud database's wallet db.wallet.zip.path, else of the database
 * {@link DatabaseSpecifier} names; the user db.username with the password db.password. With
 * db.databaseToolsConnection, the URL, and the credentials unless given, are those of that cloud
 * Database Tools connection ({@link OCIConnectionFactory}). The connection properties given the
 * builder, such as the folder of a cloud database's wallet, go to the driver.
 */
public class PoolDataSourceBuilder extends DataSourceBuilder<ConfiguredPoolDataSource> {
	private final Log log;
	private final String name;
	private final SecureConfiguration conf;

	public PoolDataSourceBuilder(Log log, String name, SecureConfiguration conf) {
		this.log = log;
		this.name = name;
		this.conf = conf;
		DatabaseSpecifier database = DatabaseSpecifier.from(conf);
		String customURL = conf.get("db.customURL");
		String walletService = conf.get("db.wallet.zip.service");
		// Order: db.customURL, then the wallet service, then the database specifier; with none the
		// URL is null. E.g. service db_high with wallet path /w gives
		// jdbc:oracle:thin:@db_high?wallet_location=/w.
		url(customURL != null ? customURL
				: walletService != null ? "jdbc:oracle:thin:@" + walletService + "?wallet_location=" + conf.get("db.wallet.zip.path")
				: database == null ? null : "jdbc:oracle:thin:@" + database);
		user(conf.get("db.username"));
		// The plain password is kept only as a secret until the pool is built.
		String password = conf.getPassword("db.password");
		if (password != null) {
			password(SecretsUtil.toTextSecret(password.toCharArray(), true));
		}
	}

	/**
	 * @return the pool, connecting only when a connection is asked for
	 */
	@Override
	public ConfiguredPoolDataSource build() throws SQLException {
		// Must run before the pool reads url(), user() and password(), since configure may set
		// them.
		OCIConnectionFactory oci = conf.get("db.databaseToolsConnection") == null ? null
				: new OCIConnectionFactory.Builder().properties(conf).build();
		if (oci != null) {
			oci.configure(this);
		}
		PoolDataSource pool = PoolDataSourceFactory.getPoolDataSource();
		// The pool makes its physical connections through OracleDataSource.
		pool.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
		pool.setConnectionPoolName(name);
		pool.setURL(url());
		pool.setUser(user());
		pool.setPassword(SecretsUtil.decryptSecret(password()));
		pool.setConnectionProperties(connectionProperties());
		// The schema type is not known here, so the user name stands for the schema.
		DataSourceIdentifier id = DataSourceIdentifier.of(SchemaType.UNKNOWN, user());
		DatabasePoolConfiguration configuration = new PoolConfiguration(conf, id);
		return new ConfiguredPoolDataSourceImpl(log, configuration, null, oci, null, pool,
				pool.unwrap(UniversalConnectionPool.class));
	}

	/**
	 * Passes every setting through unchanged and adds only the id.
	 */
	private static final class PoolConfiguration extends ConfigurationBase implements DatabasePoolConfiguration {
		private final SecureConfiguration conf;
		private final DataSourceIdentifier id;

		PoolConfiguration(SecureConfiguration conf, DataSourceIdentifier id) {
			this.conf = conf;
			this.id = id;
		}

		@Override
		public DataSourceIdentifier id() {
			return id;
		}

		@Override
		public TextOrTextSecret getTextOrTextSecret(String name) {
			return conf.getTextOrTextSecret(name);
		}

		@Override
		public Iterable<String> propertyNames() {
			return conf.propertyNames();
		}
	}
}
