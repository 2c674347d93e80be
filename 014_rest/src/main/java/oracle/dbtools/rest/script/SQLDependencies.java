package oracle.dbtools.rest.script;

import jakarta.inject.Inject;

import java.sql.Connection;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * What the statements of one request use: its connection, the log and the JSON reader. Built for
 * each request with that request's connection.
 */
@Provides
public class SQLDependencies {
    /**
     * The statements read these fields directly. The connection is that of the request this was
     * built for.
     */
    public final Connection conn;
    public final Log log;
    public final JSONObjects jsonObjects;

    @Inject
    public SQLDependencies(Connection conn, Log log, JSONObjects jsonObjects) {
        this.conn = conn;
        this.log = log;
        this.jsonObjects = jsonObjects;
    }
}
