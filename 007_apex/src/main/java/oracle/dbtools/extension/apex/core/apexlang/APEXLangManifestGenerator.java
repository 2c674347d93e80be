/*
 * Produces an APEXLang manifest object from six values: APEX version, API version, application id,
 * id offset, default owner and workspace id. Each value comes from the Builder. Any value still
 * null when generate runs is replaced by a fixed default constant. Builder.setFromConnection fills
 * only the values not yet set by querying the database. Explicit setter calls made before it
 * therefore win, and setter calls made after it overwrite what it loaded. The generator copies the
 * builder's values when build runs, so later builder changes do not reach an existing generator.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.apexlang.core.APEXLangManifestObject;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.utility.ApexUtil;
import oracle.dbtools.extension.apex.utility.QueryUtils;

@Deprecated
public class APEXLangManifestGenerator {
    
    /**
     * These constants are used only by generate, each one for its matching field when that field
     * is null.
     */
    protected static final String dummyApexVersion = "25.1.0";
    protected static final String dummyApiVersion = "2099.99.99";
    protected static final BigDecimal dummyAppId = BigDecimal.valueOf(100);
    protected static final BigDecimal dummyOffset = BigDecimal.valueOf(0);
    protected static final String dummyDefaultOwner = "MY_SCHEMA";
    protected static final BigDecimal dummyWsId = BigDecimal.valueOf(90000);

    private String apexVersion;
    private String apiVersion;
    private BigDecimal applicationId;
    private BigDecimal offset;
    private String defaultOwner;
    private BigDecimal workspaceId;
    
    /**
     * Each call creates a new manifest object. For example, a generator built with only
     * applicationId(250) gives app_id "250", default_id_offset "0", workspace_id "90000" and
     * default_owner "MY_SCHEMA".
     */
    public APEXLangManifestObject generate() {
        APEXLangManifestObject manifest = new APEXLangManifestObject();
        
        manifest.setApex_version(apexVersion != null ? apexVersion : dummyApexVersion);
        manifest.setApi_version(apiVersion != null ? apiVersion : dummyApiVersion);
        // The numeric values are written as text through BigDecimal.toString, so
        // BigDecimal.valueOf(100) becomes "100".
        manifest.setApp_id(applicationId != null ? applicationId.toString() : dummyAppId.toString());
        manifest.setDefault_id_offset(offset != null ? offset.toString() : dummyOffset.toString());
        manifest.setDefault_owner(defaultOwner != null ? defaultOwner : dummyDefaultOwner);
        manifest.setWorkspace_id(workspaceId != null ? workspaceId.toString() : dummyWsId.toString());

        return manifest;
    }

    private APEXLangManifestGenerator(Builder builder) {
        this.workspaceId = builder.workspaceId;
        this.applicationId = builder.applicationId;
        this.offset = builder.offset;
        this.apexVersion = builder.apexVersion;
        this.apiVersion = builder.apiVersion;
        this.defaultOwner = builder.defaultOwner;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String apexVersion;
        private String apiVersion;
        private BigDecimal applicationId;
        private BigDecimal offset; 
        private String defaultOwner;
        private BigDecimal workspaceId;
        
        public APEXLangManifestGenerator build() {
            return new APEXLangManifestGenerator(this);
        }
        
        public Builder workspaceId(BigDecimal workspaceId) {
            this.workspaceId = workspaceId;
            return this;
        }
        
        public Builder applicationId(BigDecimal applicationId) {
            this.applicationId = applicationId;
            return this;
        }
        
        public Builder apexVersion(String apexVersion) {
            this.apexVersion = apexVersion;
            return this;
        }
        
        public Builder apiVersion(String apiVersion) {
            this.apiVersion = apiVersion;
            return this;
        }

        public Builder offset(BigDecimal offset) {
            this.offset = offset;
            return this;
        }
        
        public Builder defaultOwner(String defaultOwner) {
            this.defaultOwner = defaultOwner;
            return this;
        }
        
        /**
         * The values are filled in a fixed order. If a query throws, the fields filled before it
         * keep their values and the rest stay null.
         */
        public Builder setFromConnection(Connection connection) throws AppNotInstalledException, SQLException, ApexQueryException {
            if (this.apexVersion == null) {
                // A non-empty version already held in ApexUtil._version is reused, and the
                // connection is queried only when it is empty.
                this.apexVersion = ! ApexUtil._version.isEmpty() ? 
                    ApexUtil._version
                    : ApexUtil.getApexVersion(connection);
            }

            if (this.apiVersion == null) {
                this.apiVersion = QueryUtils.getAPEXApiVersion(connection);
            }

            // The application id and offset come from QueryUtils generator methods rather than
            // from an installed application.
            if (this.applicationId == null) {
                this.applicationId = QueryUtils.generateApplicationId(connection);
            }

            if (this.offset == null) {
                this.offset = QueryUtils.generateOffset(connection);
            }

            if (this.defaultOwner == null) {
                this.defaultOwner = QueryUtils.getSchema(connection);
            }

            if (this.workspaceId == null) {
                this.workspaceId = QueryUtils.getWorkspaceId(connection);
            }
            
            return this;
        }
    }
}
