/*
 * Collects optional overrides for an application install through a nested Builder and turns them
 * into PL/SQL. getOverrideMap builds, once, a map of only the non-null values under lower-case
 * keys. generateOverridePLSQL looks up one named query per key and joins them, each followed by a
 * slash line. getClearOverridePLSQL returns the single clearing query in the same form.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.extension.apex.utility.QueryUtils;

@Deprecated
public class APEXApplicationInstallOverrides {
    private final BigDecimal workspaceId;
    private final BigDecimal applicationId;
    private final BigDecimal offset;
    private final String schema;
    private final String name;
    private final String alias;
    private final String imagePrefix;
    private final String proxy;
    private final String buildStatus;
    /**
     * Built on the first getOverrideMap call and returned as the same mutable map afterwards; the
     * fields are final, so the cached contents match them.
     */
    private Map<String, Object> overrideMap;

    public Map<String, Object> getOverrideMap() {
        if (overrideMap != null) return overrideMap;
        overrideMap = new HashMap<>();
        if (workspaceId != null) overrideMap.put("workspace_id", workspaceId);
        if (applicationId != null) overrideMap.put("application_id", applicationId);
        if (offset != null) overrideMap.put("offset", offset);
        if (schema != null) overrideMap.put("schema", schema);
        if (name != null) overrideMap.put("name", name);
        if (alias != null) overrideMap.put("alias", alias);
        if (imagePrefix != null) overrideMap.put("image_prefix", imagePrefix);
        if (proxy != null) overrideMap.put("proxy", proxy);
        if (buildStatus != null) overrideMap.put("build_status", buildStatus);
        return overrideMap;
    }

    public String generateOverridePLSQL(Connection conn) {
        // Example: with only schema and alias set, the result holds the queries
        // apex.command.set_import_schema and apex.command.set_import_alias, each followed by
        // "\n/\n". Their order follows HashMap iteration, not field order. Only query text is
        // looked up; the values themselves are not inserted. The result is an empty string when
        // nothing is set.
        String plsql = "";
        for (Map.Entry<String, Object> entry : getOverrideMap().entrySet()) {
            if (entry.getValue() == null) continue;
            plsql += QueryUtils.getXMLQueries().getQuery("apex.command.set_import_" + entry.getKey(), conn).getSql() + "\n/\n";
        }
        return plsql;
    }

    public String getClearOverridePLSQL(Connection conn) {
        return QueryUtils.getXMLQueries().getQuery("apex.command.clear_all", conn).getSql() + "\n/\n";
    }

    /**
     * Private, so instances come only from Builder.build, which copies the builder's current
     * values; later changes to the builder do not affect an object already built.
     */
    private APEXApplicationInstallOverrides(Builder builder) {
        this.workspaceId = builder.workspaceId;
        this.applicationId = builder.applicationId;
        this.offset = builder.offset;
        this.schema = builder.schema;
        this.name = builder.name;
        this.alias = builder.alias;
        this.imagePrefix = builder.imagePrefix;
        this.proxy = builder.proxy;
        this.buildStatus = builder.buildStatus;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every setter returns the builder for chaining; fields never set stay null and are left out
     * of the override map.
     */
    public static class Builder {
        private BigDecimal workspaceId;
        private BigDecimal applicationId;
        private BigDecimal offset;
        private String schema;
        private String name;
        private String alias;
        private String imagePrefix;
        private String proxy;
        private String buildStatus;

        public APEXApplicationInstallOverrides build() {
            return new APEXApplicationInstallOverrides(this);
        }

        public Builder workspaceId(BigDecimal workspaceId) {
            this.workspaceId = workspaceId;
            return this;
        }

        public Builder applicationId(BigDecimal applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder offset(BigDecimal offset) {
            this.offset = offset;
            return this;
        }

        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder alias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder imagePrefix(String imagePrefix) {
            this.imagePrefix = imagePrefix;
            return this;
        }

        public Builder proxy(String proxy) {
            this.proxy = proxy;
            return this;
        }

        public Builder buildStatus(String buildStatus) {
            this.buildStatus = buildStatus;
            return this;
        }
    }
}
