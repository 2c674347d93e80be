package oracle.dbtools.core.jdbc;

import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Collects the URL, credentials and connection properties of a data source, then builds it.
 *
 * @param <T> the data source built
 */
public abstract class DataSourceBuilder<T> {
    private String url;
    private String user;
    private TextSecret password;
    /**
     * Kept across calls, so each call to connectionProperties adds to it.
     */
    private final Properties connectionProperties = new Properties();

    public DataSourceBuilder<T> url(String url) {
        this.url = url;
        return this;
    }

    public DataSourceBuilder<T> user(String user) {
        this.user = user;
        return this;
    }

    public DataSourceBuilder<T> password(TextSecret password) {
        // Kept by reference; the builder neither copies nor erases it.
        this.password = password;
        return this;
    }

    /**
     * Adds connection properties for the driver.
     */
    public DataSourceBuilder<T> connectionProperties(Properties properties) {
        // A later property of the same name replaces an earlier one; null properties throw
        // NullPointerException.
        connectionProperties.putAll(properties);
        return this;
    }

    /**
     * @return true when a user and a password are set
     */
    public boolean hasCredentials() {
        // The URL is not checked here, and an empty password secret still counts as set.
        return user != null && password != null;
    }

    protected String url() {
        return url;
    }

    protected String user() {
        return user;
    }

    protected TextSecret password() {
        return password;
    }

    protected Properties connectionProperties() {
        // The live object, not a copy, so subclasses see every property added.
        return connectionProperties;
    }

    public abstract T build() throws SQLException;
}
