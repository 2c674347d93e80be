package oracle.dbtools.core.jdbc;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Adds what it knows to a data source being built, such as credentials.
 */
public interface DataSourceConfigurator {
    /**
     * Called before build; it adds to the builder and builds nothing itself.
     */
    void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException;
}
