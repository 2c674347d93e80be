/*
 * Holds the manifest's app-level values, set once by the constructor. getImportPlSQL turns the
 * pre-import statement into SQL by filling each Transpiler placeholder in turn, with the central
 * theme app id last. The end statement is returned unchanged. The no-argument constructor leaves
 * every field null, so its getImportPlSQL and getEndPlSQL both return null.
 */
package oracle.apexlang.core;

/**
 * The app-level values of a project's manifest and the pre- and post-import SQL they are put
 * into. An empty manifest has no import statements.
 */
public class APEXLangManifest {
    private final String apexVersion;
    private final String apiVersion;
    private final String appId;
    private final String defaultIdOffset;
    private final String defaultOwner;
    private final String workspaceId;
    private final String importStatement;
    private final String endStatement;
    private final String filename;

    public APEXLangManifest() {
        this(null, null, null, null, null, null, null, null, null);
    }

    public APEXLangManifest(String apexVersion, String apiVersion, String appId, String defaultIdOffset,
                            String defaultOwner, String workspaceId, String importStatement, String endStatement,
                            String filename) {
        this.apexVersion = apexVersion;
        this.apiVersion = apiVersion;
        this.appId = appId;
        this.defaultIdOffset = defaultIdOffset;
        this.defaultOwner = defaultOwner;
        this.workspaceId = workspaceId;
        this.importStatement = importStatement;
        this.endStatement = endStatement;
        this.filename = filename;
    }

    /**
     * The pre-import SQL with the manifest's values in its placeholders: numbers as they are, other
     * text quoted, a missing value as null.
     */
    public String getImportPlSQL(String centralThemeAppId) {
        // Without an import statement there is nothing to fill, so the caller gets null rather
        // than SQL.
        if (importStatement == null) {
            return null;
        }
        String sql = importStatement;
        sql = Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_APEX_VERSION, literal(apexVersion));
        sql = Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_API_VERSION, literal(apiVersion));
        sql = Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_APP_ID, literal(appId));
        sql = Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_DEFAULT_ID_OFFSET, literal(defaultIdOffset));
        sql = Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_DEFAULT_OWNER, literal(defaultOwner));
        sql = Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_WORKSPACE_ID, literal(workspaceId));
        // The central theme app id goes in as given, without literal's quoting, so the caller must
        // pass it already in SQL form.
        return Transpiler.replaceAllSafely(sql, Transpiler.PLSQL_PLACEHOLDER_CENTRAL_THEME_APP_ID, centralThemeAppId);
    }

    public String getEndPlSQL() {
        return endStatement;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Only optionally signed whole numbers stay bare. For example, 100 and -5 are kept as written,
     * 1.5 and O'Neil become '1.5' and 'O''Neil', and null becomes the SQL keyword null.
     */
    private static String literal(String value) {
        if (value == null) {
            return "null";
        }
        return value.matches("-?[0-9]+") ? value : "'" + value.replaceAll("'", "''") + "'";
    }
}
