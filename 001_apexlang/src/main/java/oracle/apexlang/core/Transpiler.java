/*
 * Turns parsed components into a SQL*Plus script that runs their generated PL/SQL in anonymous
 * blocks, and maps a failed run back to a located syntax error. transpile orders components parent
 * before child and prefixes each one's code with an l_source assignment holding file, line, column
 * and name. It opens a new block once the size limit is passed. Each block's handler raises the
 * location and the error as JSON between marker strings. processImportError pulls that JSON from
 * the exception message and, given the compilation result, finds the failing component's code by
 * rebuilding its l_source line.
 */
package oracle.apexlang.core;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class Transpiler {
    /**
     * Tokens substituted into PL/SQL templates. Of these, transpile itself replaces the central
     * theme app id, workspace id and app id only in the pre-import SQL, and the current theme id
     * across the whole script.
     */
    public static final String PLSQL_PLACEHOLDER_PARAMETERS = "%parameters%";
    public static final String PLSQL_PLACEHOLDER_VALUE = ":value";
    public static final String PLSQL_PLACEHOLDER_PARENT_EXTERNAL_IDENTIFICATION = ":parent_identifier";
    public static final String PLSQL_PLACEHOLDER_GRAND_PARENT_EXTERNAL_IDENTIFICATION = ":grandparent_identifier";
    public static final String PLSQL_PLACEHOLDER_GREAT_GRAND_PARENT_EXTERNAL_IDENTIFICATION = ":great_grandparent_identifier";
    public static final String PLSQL_PLACEHOLDER_GREAT_GREAT_GRAND_PARENT_EXTERNAL_IDENTIFICATION = ":great_great_grandparent_identifier";
    public static final String PLSQL_PLACEHOLDER_IS_CENTRAL = ":is_central";
    public static final String PLSQL_PLACEHOLDER_REF_APP_ID = ":ref_app_id";
    public static final String PLSQL_PLACEHOLDER_IS_NOT = ":is_not";
    public static final String PLSQL_PLACEHOLDER_EXTERNAL_IDENTIFIER = ":external_identifier";
    public static final String PLSQL_PLACEHOLDER_API_VERSION = ":api_version";
    public static final String PLSQL_PLACEHOLDER_APEX_VERSION = ":apex_version";
    public static final String PLSQL_PLACEHOLDER_WORKSPACE_ID = ":workspace_id";
    public static final String PLSQL_PLACEHOLDER_APP_ID = ":app_id";
    public static final String PLSQL_PLACEHOLDER_DEFAULT_ID_OFFSET = ":default_id_offset";
    public static final String PLSQL_PLACEHOLDER_DEFAULT_OWNER = ":default_owner";
    public static final String PLSQL_PLACEHOLDER_CENTRAL_THEME_APP_ID = ":central_theme_app_id";
    public static final String PLSQL_PLACEHOLDER_CURRENT_THEME_ID = ":current_theme_id";
    public static final String PLSQL_PLACEHOLDER_PLUGIN_ATTR_EXPRESSION = ":plugin_attribute_expression";
    public static final String PLSQL_PLACEHOLDER_PLUGIN_ATTR_NO = ":plugin_attribute_no";
    public static final String PLSQL_PLACEHOLDER_PLUGIN_ATTR_STATIC_ID = ":plugin_attribute_static_id";
    /**
     * Text for filling wwv_flow_imp.g_varchar2_table from hex chunks; :index and :hexValue are the
     * tokens inside the per-chunk template.
     */
    public static final String PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE = "wwv_flow_imp.g_varchar2_table := wwv_flow_imp.empty_varchar2_table; \n";
    public static final String PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE_HEX_VALUE = ":hexValue";
    public static final String PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE_INDEX_VALUE = ":index";
    public static final String PLSQL_PLACEHOLDER_EXT_FILE_VARIABLE_VALUE = "wwv_flow_imp.g_varchar2_table(:index) := \':hexValue\';\n";
    public static final String PLSQL_PLACEHOLDER_EXT_FILE_PARAM_VALUE = "wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_varchar2_table)";
    public static final String PLSQL_PLACEHOLDER_PLUGIN_EXT_IDENTIFIER = ":plugin_external_identifier";
    public static final String PLSQL_PLACEHOLDER_TODATE_DATE_VALUE = ":dateValue";
    /**
     * :dateValue is substituted into this to_date call, which reads it with a literal T between
     * the date and the time.
     */
    public static final String PLSQL_PLACEHOLDER_TODATE_FORMAT = "to_date(\':dateValue\', 'YYYY-MM-DD\"T\"HH24:MI:SS')";
    static final String COMPONENT_ID_APPLICATION = "1000";
    /**
     * Surrounds the error JSON on both sides inside the raised message, so processImportError can
     * cut it out of whatever text the driver adds around it.
     */
    private static final String IMPORT_ERROR_MARKER = "<<IMPORT-ERROR>>";
    private static final String IMPORT_ERROR_CODE = "-20999";
    private static final String IMPORT_ERROR_ORA_CODE = "ORA-" + IMPORT_ERROR_CODE;
    private static final Logger LOGGER = Logger.getLogger(Transpiler.class.getName());
    /**
     * Default character budget for one anonymous block, measured from that block's declare.
     */
    private static final Integer maxAnonBlockSize = 2500000;
    /**
     * Per-thread limit set by setMaxAnonBlockSize; when it is unset the default applies.
     */
    private static final ThreadLocal<Integer> maxAnonBlockSizeOverride = new ThreadLocal<>();

    /**
     * Plain text replacement built on String.split, so bindVariable is read as a regular
     * expression. Example: replacing ":a" with "1" in ":a x :a" splits ":a x :a " into "", " x ",
     * " ", which joins to "1 x 1 " and loses the space, giving "1 x 1". The leading empty part is
     * what keeps the first match.
     */
    public static String replaceAllSafely(String template, String bindVariable, String replacement) {
        // A trailing space keeps split from dropping a match at the very end of the template
        String result = String.join(replacement, (template + " ").split(bindVariable));

        // Remove the extra space added above
        return result.substring(0, result.length() - 1);
    }

    /**
     * Returns text inserted into SQL unquoted: the context's central theme app id, or the word
     * null when it is missing or empty.
     */
    public static String getCentralThemeAppId(APEXLangCompilerContext appCtx) {
        String centralThemeAppId = "null";
        if (appCtx.getCentralThemeAppId() != null && !appCtx.getCentralThemeAppId().isEmpty()) {
            centralThemeAppId = appCtx.getCentralThemeAppId();
        }
        return centralThemeAppId;
    }

    /**
     * Older entry point that takes the pre- and post-import SQL from the manifest and delegates.
     */
    @Deprecated
    public static String transpile(List<Component> componentsParsed, String generatedSQLArtifiacts, APEXLangManifest manifest, APEXLangCompilerContext appCtx) {
        return transpile(componentsParsed, generatedSQLArtifiacts, manifest.getImportPlSQL(getCentralThemeAppId(appCtx)),
                manifest.getEndPlSQL(),appCtx);
    }

    /**
     * generatedSQLArtifacts must not be null, as isBlank is called on it; the pre- and post-import
     * SQL may be null or blank and are then skipped.
     */
    public static String transpile(List<Component> componentsParsed, String generatedSQLArtifacts,
                                   String preImportSql, String postImportSql, APEXLangCompilerContext appCtx) {
        String centralThemeAppId = getCentralThemeAppId(appCtx);
        String currentThemeId = appCtx.getCurrentTheme();

        Integer maxSize = maxAnonBlockSizeOverride.get();
        if (maxSize == null) {
            maxSize = maxAnonBlockSize;
        }

        // Add the components' plsql code
        StringBuilder stringBuilder = new StringBuilder();
        // define off keeps & in generated code from being read as a substitution variable, and
        // whenever sqlerror stops the run and rolls back at the first failing block.
        stringBuilder.append("set define off verify off feedback off\n");
        stringBuilder.append("whenever sqlerror exit sql.sqlcode rollback\n");
        // Block size is counted from here, so the pre-import SQL counts toward the first block.
        Integer anonBlockStart = stringBuilder.length();
        addAnonBlockBegin(stringBuilder);
        boolean anyAdded = false;
        if (preImportSql != null && !preImportSql.trim().isEmpty()) {
            String modifiedPreImportSql = replaceAllSafely(preImportSql, PLSQL_PLACEHOLDER_CENTRAL_THEME_APP_ID, centralThemeAppId);
            modifiedPreImportSql = replaceAllSafely(modifiedPreImportSql, PLSQL_PLACEHOLDER_WORKSPACE_ID, "null");
            modifiedPreImportSql = replaceAllSafely(modifiedPreImportSql, PLSQL_PLACEHOLDER_APP_ID, "null");
            stringBuilder.append(modifiedPreImportSql);
        }
        Iterator<Component> componentsValues = sortedComponents(componentsParsed).iterator();
        while (componentsValues.hasNext()) {
            Component currentComponent = componentsValues.next();
            // Each component's text is built separately first, so its full size is known before
            // deciding which block it goes in.
            StringBuilder componentStringBuilder = new StringBuilder();
            componentStringBuilder.append("l_source := ");
            // The quoted l_source value is "file:line:column:name" with single quotes doubled, and
            // both the handler and processImportError rely on this shape. A null name prints as
            // null. With no filename, l_source is null and the error JSON carries no location.
            if (currentComponent.getFilename() != null) {
                componentStringBuilder
                    .append("\'").append(currentComponent.getFilename().replace("'", "''"))
                    .append(":").append(currentComponent.getLine())
                    .append(":").append(currentComponent.getColumn())
                    .append(":").append(String.valueOf(currentComponent.getName()).replace("'", "''"))
                    .append("\'");
            } else {
                componentStringBuilder.append("null");
            }
            componentStringBuilder.append(";\n");
            componentStringBuilder.append(currentComponent.generatePlSQLCode());

            // A new block starts only when the current one already holds a component, so a
            // component larger than the limit is never dropped; it just overfills its block.
            // Example: with a limit of 100 and a block started at 50, a builder at 140 plus a
            // 20-character component reaches 160 > 150, so the block is closed first.
            if (anyAdded && (stringBuilder.length() + componentStringBuilder.length() > anonBlockStart + maxSize)) {
                addAnonBlockEnd(stringBuilder);
                anonBlockStart = stringBuilder.length();
                addAnonBlockBegin(stringBuilder);
            }
            stringBuilder.append(componentStringBuilder);
            anyAdded = true;
        }

        // Artifacts and post-import SQL follow the last block, outside its exception handler; the
        // post-import SQL gets its own begin/end.
        addAnonBlockEnd(stringBuilder);
        if (!generatedSQLArtifacts.isBlank()) {
            stringBuilder.append("\n").append(generatedSQLArtifacts);
        }

        // Add post-import sql (contents optional)
        if (postImportSql != null && !postImportSql.trim().isEmpty()) {
            stringBuilder.append("\nbegin\n")
                    .append(postImportSql)
                    .append("\nend;\n/\n");
        }

        // Restore the SQL*Plus settings
        stringBuilder.append( "\nset verify on feedback on define on\n");

        String result = stringBuilder.toString();
        // The current theme id replaces its token throughout the script, including the pre- and
        // post-import SQL and the artifacts, wrapped in quotes; a null id becomes 'null'.
        result = replaceAllSafely(result,PLSQL_PLACEHOLDER_CURRENT_THEME_ID, "'" + currentThemeId + "'");
        return result;
    }

    /**
     * l_source is declared again in every block, so a block's handler reports the last component
     * started in that block, or no location if the error comes before the first assignment.
     */
    private static void addAnonBlockBegin(StringBuilder stringBuilder) {
        stringBuilder.append("declare\n").append("l_source varchar2(4000);\n").append("begin\n");
    }

    /**
     * The handler turns any error into JSON. The first three colon-separated fields of l_source
     * become filename, line and column, and the rest becomes token. sqlerrm is JSON-escaped, and
     * each newline-terminated line of the error backtrace becomes a stack entry. Line and column
     * are written unquoted, so they parse as numbers. The JSON is raised again with code -20999
     * between the markers.
     */
    private static void addAnonBlockEnd(StringBuilder stringBuilder) {
        stringBuilder.append("exception\n")
            .append("  when others then\n")
            .append("    declare\n")
            .append("        l_error varchar2(32000);\n")
            .append("        l_stack varchar2(32000);\n")
            .append("        l_start pls_integer;\n")
            .append("        l_end pls_integer;\n")
            .append("    begin\n")
            .append("        l_error := '{'||chr(10);\n")
            .append("        if l_source is not null then\n")
            .append("            l_error := l_error || regexp_replace(l_source, '([^:]*):([^:]*):([^:]*):(.*)',\n")
            .append("                '\"filename\":\"\\1\",\"line\":\\2,\"column\":\\3,\"token\":\"\\4\",') || chr(10);\n")
            .append("        end if;\n")
            .append("        l_error := l_error||'\"error\":\"'||apex_escape.json(sqlerrm)||'\",'||chr(10);\n")
            .append("        l_error := l_error||'\"stack\":[';\n")
            .append("        l_stack := dbms_utility.format_error_backtrace;\n")
            .append("        l_start := 1;\n")
            .append("        while l_start < length(l_stack) loop\n")
            .append("            l_end := instr(l_stack, chr(10), l_start);\n")
            .append("            if (l_end > 0) then\n")
            .append("                if l_start > 1 then\n")
            .append("                    l_error := l_error || ',';\n")
            .append("                end if;\n")
            .append("                l_error := l_error || chr(10) || '  \"'||apex_escape.json(substr(l_stack,l_start, l_end - l_start)) || '\"';\n")
            .append("                l_start := l_end + 1;\n")
            .append("            else\n")
            .append("                exit;\n")
            .append("            end if;\n")
            .append("        end loop;\n")
            .append("        l_error := l_error||chr(10)||']}';\n")
            .append("        raise_application_error(").append(IMPORT_ERROR_CODE).append(",'")
            .append(IMPORT_ERROR_MARKER).append("'||l_error||'").append(IMPORT_ERROR_MARKER).append("');\n")
            .append("    end;\n")
            .append("end;\n")
            .append("/\n");
    }

    /**
     * Sets the limit for the calling thread only; it stays until set again, and passing null
     * restores the default.
     */
    public static void setMaxAnonBlockSize(Integer max) {
        maxAnonBlockSizeOverride.set(max);
    }

    /**
     * Returns a syntax error built from the exception, or null when there is no exception or when
     * the marked JSON cannot be found or read; a warning is logged in every case.
     */
    public static APEXLangSyntaxError processImportError(Exception exception, APEXLangCompilationResult result) {
        String logMessage = "";
        APEXLangSyntaxError syntaxError = null;
        if (exception != null) {

            String message = exception.getMessage();
            // Both markers must be present with text between them; when a marker exists but this
            // fails, no error is returned and the raw message is logged.
            int start = (message == null) ? -1 : message.indexOf(IMPORT_ERROR_MARKER);
            if (start >= 0) {
                start += IMPORT_ERROR_MARKER.length();
                if (start < message.length()) {
                    int end = message.indexOf(IMPORT_ERROR_MARKER, start);
                    if (end > start) {
                        // Extract the JSON from the message
                        String errorJson = message.substring(start, end).trim();

                        // Read the JSON returned by PLSQL code
                        ObjectMapper mapper = new ObjectMapper();
                        Map map;
                        try {
                            map = mapper.readValue(errorJson, HashMap.class);
                        } catch (JsonProcessingException e) {
                            map = null;
                        }
                        if (map != null) {
                            String filename = "";
                            Integer line = 1;
                            Integer column = 0;
                            String token = "";
                            String error = "";
                            if (map.get("filename") instanceof String) {
                                filename = (String) map.get("filename");
                            }
                            if (map.get("line") instanceof Integer) {
                                line = (Integer) map.get("line");
                            }
                            if (map.get("column") instanceof Integer) {
                                column = (Integer) map.get("column");
                            }
                            if (map.get("token") instanceof String) {
                                token = (String) map.get("token");
                            }
                            if (map.get("error") instanceof String) {
                                error = (String) map.get("error");
                            }

                            syntaxError = new APEXLangSyntaxError(line, column, error,
                                column, token, 0, 0, filename,
                                APEXLangSyntaxError.ErrorType.PLSQL_ERROR, null
                            );
                            logMessage = "\n" + errorJson;

                            if (result != null) {
                                String output = result.getPlsqlOutput();
                                // Rebuilds the l_source line that transpile wrote for this
                                // component, with the same quote doubling, so the script can be
                                // searched for it. The code logged is everything up to the next
                                // l_source assignment.
                                String sourceLine = "l_source := '"+filename.replace("'", "''")+":"+line+":"+column+":"+token.replace("'", "''")+"';";
                                start = output.indexOf(sourceLine);
                                if (start > 0) {
                                    end = output.indexOf("l_source := ",start + sourceLine.length());
                                    // The last component has no following source line
                                    if (end < 0) {
                                        end = output.length();
                                    }
                                    String code = output.substring(start + sourceLine.length(), end).trim();
                                    logMessage += "\n\nCalling:\n" + code;
                                }
                            }
                        }
                    }
                }
            } else if (message != null) {
                String cleaned = Arrays.stream(message.split("\n")).filter(s -> s != null && !s.isEmpty() && !"force_print".equals(s.trim())).collect(Collectors.joining("\n"));
                syntaxError = new APEXLangSyntaxError(0, 0, cleaned, 0, "", 0, 0, "", APEXLangSyntaxError.ErrorType.PLSQL_ERROR, null);
                logMessage = "\n" + syntaxError.getMsg();
            }
            // Makes sure the raw message is logged whenever nothing more specific was built.
            if (logMessage.isEmpty() && message != null) {
                logMessage = "\n" + message;
            }
        }
        LOGGER.log(Level.WARNING, "Application Import failed" + logMessage);
        return syntaxError;
    }

    /**
     * Orders components depth first, each parent before its children and siblings by their natural
     * ordering. Components are grouped by parent in a HashMap, with roots under the null key; only
     * components reachable from a null parent are returned.
     */
    public static Collection<Component> sortedComponents(Collection<Component> components) {
        Map<Component, List<Component>> nodeComponentMap = new HashMap<Component, List<Component>>();

        for (Component component : components) {
            Component parent = component.getParent();
            if (nodeComponentMap.get(parent) == null) {
                nodeComponentMap.put(parent, new ArrayList<Component>());
            }
            nodeComponentMap.get(parent).add(component);
        }

        ArrayList<Component> sortedComponents = new ArrayList<>();
        Component cursor = null;
        traverseComponents(cursor, nodeComponentMap, sortedComponents);
        return sortedComponents;
    }

    public static void traverseComponents(Component cursor, Map<Component, List<Component>> nodeComponentMap, List<Component> sortedComponents) {
        List<Component> levelComponents = nodeComponentMap.get(cursor);
        if (levelComponents == null) {
            return;
        }
        // Sorts the list held in the map in place, using Component's natural ordering.
        Collections.sort(levelComponents);
        for (Component component : levelComponents) {
            sortedComponents.add(component);
            // Recursion depth equals the depth of the component tree.
            traverseComponents(component, nodeComponentMap, sortedComponents);
        }
    }
}
