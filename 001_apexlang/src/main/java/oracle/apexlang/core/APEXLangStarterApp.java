/*
 * Placeholder tokens for the starter app's name, alias and schema, along with a default value for
 * each.
 */
package oracle.apexlang.core;

public class APEXLangStarterApp {
    public static String APP_NAME_PLACEHOLDER = "@APP_NAME@";
    public static String APP_ALIAS_PLACEHOLDER = "@APP_ALIAS@";
    public static String APP_SCHEMA_PLACEHOLDER = "@APP_SCHEMA@";
    public static String DEFAULT_APP_ALIAS = "BLUEPRINT-APP";
    public static String DEFAULT_APP_NAME = "Blueprint App";
    public static String DEFAULT_APP_SCHEMA = "ORACLE";
}
