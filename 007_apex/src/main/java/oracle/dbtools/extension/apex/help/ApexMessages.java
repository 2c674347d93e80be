/*
 * Maps the message keys used by the APEX commands to text held in a resource bundle. Each public
 * field is only a key string, and callers hand it, or a literal key as ApexUtil.printList does
 * with "NO_ENTRIES", to the static lookup methods. Every one of those methods forwards to a single
 * eagerly built instance, which uses inherited *Impl methods set up with this bundle's base name
 * and this class's class loader. No other instance can be created, so all callers share one
 * bundle.
 */
package oracle.dbtools.extension.apex.help;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * I18N message keys for the APEX package
 *
 */
public class ApexMessages extends MessagesBase {
    /**
     * Each field holds its own name as its key, except that a dot in the key appears as an
     * underscore in the field name, as with ApexDropAction_5 for "ApexDropAction.5"; text is found
     * by that key string, so a new key needs a matching bundle entry.
     */
    public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";
    public static final String PROPERTY_SOURCE_DEPLOYMENT_FILE = "PROPERTY_SOURCE_DEPLOYMENT_FILE";
    public static final String ApexDropAction_5 = "ApexDropAction.5";
    public static final String EXT_DESC = "EXT_DESC";
    public static final String EXPORT_FILE_EMPTY = "EXPORT_FILE_EMPTY";
    public static final String APEXLANG_IMPORT_NOT_SUPPORTED = "APEXLANG_IMPORT_NOT_SUPPORTED";
    public static final String VALIDATION_SUCCESSFUL = "VALIDATION_SUCCESSFUL";
    public static final String PROPERTY_LOG_MESSAGE = "PROPERTY_LOG_MESSAGE";
    /**
     * ApexUtil.printList passes the literal "NO_ENTRIES" rather than this field, so changing the
     * value here would also mean changing that call.
     */
    public static final String NO_ENTRIES = "NO_ENTRIES";
    /**
     * The numbered keys are not declared in numeric order; declaration order has no effect,
     * because each key is looked up only by its string value.
     */
    public static final String PublishQueryToApexApplication_27 = "PublishQueryToApexApplication.27";
    public static final String PublishQueryToApexApplication_26 = "PublishQueryToApexApplication.26";
    public static final String NOT_INSTALLED = "NOT_INSTALLED";
    public static final String INPUT_TYPE_ERROR = "INPUT_TYPE_ERROR";
    public static final String WORKSPACE_SOURCE_EXISTING_SESSION = "WORKSPACE_SOURCE_EXISTING_SESSION";
    public static final String PublishQueryToApexApplication_28 = "PublishQueryToApexApplication.28";
    public static final String DISABLE_EXP_COMMENTS_NOT_SUPPORTED_WARNING = "DISABLE_EXP_COMMENTS_NOT_SUPPORTED_WARNING";
    public static final String APPLICATION_ID_SOURCE_EXISTING_SESSION = "APPLICATION_ID_SOURCE_EXISTING_SESSION";
    public static final String READABLE_JSON_DEPRECATED_WARNING = "READABLE_JSON_DEPRECATED_WARNING";
    public static final String HELP_ERROR = "HELP_ERROR";
    public static final String PublishQueryToApexApplication_25 = "PublishQueryToApexApplication.25";
    public static final String PublishQueryToApexApplication_24 = "PublishQueryToApexApplication.24";
    public static final String CWD_ERROR = "CWD_ERROR";
    public static final String VERSION_MSG = "VERSION_MSG";
    public static final String INPUT_NULL_ERROR = "INPUT_NULL_ERROR";
    public static final String DEPLOYMENT_FILE_NOT_FOUND = "DEPLOYMENT_FILE_NOT_FOUND";
    public static final String WORKSPACE_NOT_FOUND = "WORKSPACE_NOT_FOUND";
    public static final String EXPORT_FEEDBACK_FOR_WS = "EXPORT_FEEDBACK_FOR_WS";
    public static final String MANIFEST_FILE_NOT_FOUND_ERROR = "MANIFEST_FILE_NOT_FOUND_ERROR";
    public static final String DEPLOYMENT_FILE_PARSE_ERROR = "DEPLOYMENT_FILE_PARSE_ERROR";
    public static final String APPLICATION_ID_SOURCE_ID_INPUT = "APPLICATION_ID_SOURCE_ID_INPUT";
    public static final String APEX_INFO_FILE_PARSE_ERROR = "APEX_INFO_FILE_PARSE_ERROR";
    public static final String WORKSPACE_SOURCE_WORKSPACE_INPUT = "WORKSPACE_SOURCE_WORKSPACE_INPUT";
    public static final String PROPERTY_FROM_SOURCE_INVALID = "PROPERTY_FROM_SOURCE_INVALID";
    public static final String APPLICATION_ID_FROM_SOURCE_INVALID = "APPLICATION_ID_FROM_SOURCE_INVALID";
    public static final String PROPERTY_SOURCE_EXISTING_SESSION = "PROPERTY_SOURCE_EXISTING_SESSION";
    public static final String WORKSPACE_NAME_NOT_FOUND = "WORKSPACE_NAME_NOT_FOUND";
    public static final String NO_APPLICATION_ID = "NO_APPLICATION_ID";
    public static final String FILE_CREATED = "FILE_CREATED";
    public static final String WORKSPACE_LOG_MESSAGE = "WORKSPACE_LOG_MESSAGE";
    public static final String ApexImportFinalPanel_3 = "ApexImportFinalPanel.3";
    public static final String GENERATE_APP_ID_ERROR = "GENERATE_APP_ID_ERROR";
    public static final String APPLICATION_ID_SOURCE_GENERATION = "APPLICATION_ID_SOURCE_GENERATION";
    public static final String WORKSPACE_SOURCE_DEPLOYMENT_FILE = "WORKSPACE_SOURCE_DEPLOYMENT_FILE";
    public static final String CREATED_FILES = "CREATED_FILES";
    public static final String MULTIPLE_WORKSPACES = "MULTIPLE_WORKSPACES";
    public static final String UNSUPPORTED_INPUT_PATH_TYPE = "UNSUPPORTED_INPUT_PATH_TYPE";
    public static final String INPUT_NOT_FOUND_ERROR = "INPUT_NOT_FOUND_ERROR";
    public static final String ApexImporter_0 = "ApexImporter.0";
    public static final String NOT_CONNECTED = "NOT_CONNECTED";
    public static final String APPLICATION_ID_LOG_MESSAGE = "APPLICATION_ID_LOG_MESSAGE";
    public static final String DEPLOYMENT_FILE_DOES_NOT_EXIST = "DEPLOYMENT_FILE_DOES_NOT_EXIST";
    /**
     * ApexUtil.unzip formats this key with one argument, the name of a zip entry whose resolved
     * path falls outside the target directory, so its bundle text has one placeholder to fill.
     */
    public static final String ZIP_ENTRY_OUTSIDE_TARGET_DIR = "ZIP_ENTRY_OUTSIDE_TARGET_DIR";
    public static final String MANIFEST_FILE_PATH_ERROR = "MANIFEST_FILE_PATH_ERROR";
    public static final String GENERATE_OFFSET_ERROR = "GENERATE_OFFSET_ERROR";
    public static final String APEXLANG_COMPILER_MMD_VERSION_LOG = "APEXLANG_COMPILER_MMD_VERSION_LOG";
    public static final String NO_DATA_PLEASE_VERIFY = "NO_DATA_PLEASE_VERIFY";
    public static final String DIRECTORY_PATH_ERROR = "DIRECTORY_PATH_ERROR";
    public static final String NO_WORKSPACE = "NO_WORKSPACE";
    public static final String IMPORT_SUCCESSFUL = "IMPORT_SUCCESSFUL";
    public static final String APEXLANG_IMPORT_LOCATION_MSG = "APEXLANG_IMPORT_LOCATION_MSG";
    public static final String EXP_TYPE_FORMAT_NOT_SUPPORTED = "EXP_TYPE_FORMAT_NOT_SUPPORTED";
    public static final String WORKSPACE_FROM_SOURCE_INVALID = "WORKSPACE_FROM_SOURCE_INVALID";
    public static final String ApexImportFinalPanel_14 = "ApexImportFinalPanel.14";
    public static final String ApexImportFinalPanel_13 = "ApexImportFinalPanel.13";
    public static final String PLSQL_COMPLETED = "PLSQL_COMPLETED";
    public static final String WORKSPACE_SOURCE_CONNECTION = "WORKSPACE_SOURCE_CONNECTION";
    public static final String DIRECTORY_FILES_ERROR = "DIRECTORY_FILES_ERROR";
    public static final String COMPILE_ERROR = "COMPILE_ERROR";
    public static final String MANIFEST_FILE_ERROR = "MANIFEST_FILE_ERROR";
    public static final String EXPCOMMENTS_DEPRECATED_WARNING = "EXPCOMMENTS_DEPRECATED_WARNING";
    public static final String WORKSPACE_NAME_QUERY_WARNING = "WORKSPACE_NAME_QUERY_WARNING";
    public static final String COMPILE_LINE_ERROR = "COMPILE_LINE_ERROR";
    public static final String IMPORT_ERROR = "IMPORT_ERROR";
    public static final String DEPLOYMENT_FILE_PARSE_ERROR_IN_ZIP = "DEPLOYMENT_FILE_PARSE_ERROR_IN_ZIP";
    public static final String COMPILE_WARNING = "COMPILE_WARNING";
    public static final String COMPILE_LINE_WARNING = "COMPILE_LINE_WARNING";
    public static final String READABLE_JSON_NOT_SUPPORTED = "READABLE_JSON_NOT_SUPPORTED";
    public static final String UNSUPPORTED_VALUE_TYPE = "UNSUPPORTED_VALUE_TYPE";
    public static final String PROPERTY_SOURCE_INPUT = "PROPERTY_SOURCE_INPUT";
    public static final String FAILED_REQUEST = "FAILED_REQUEST";
    public static final String EXPORT_WORKSPACE = "EXPORT_WORKSPACE";
    public static final String ApexDropAction_13 = "ApexDropAction.13";
    public static final String ApexDropAction_12 = "ApexDropAction.12";
    public static final String NO_PLSQL = "NO_PLSQL";
    public static final String IMPORT_RESULT = "IMPORT_RESULT";
    public static final String APPLICATION_ID_SOURCE_DEPLOYMENT_FILE = "APPLICATION_ID_SOURCE_DEPLOYMENT_FILE";
    public static final String ApexDropAction_16 = "ApexDropAction.16";
    public static final String EXPORT_APPLICTION = "EXPORT_APPLICTION";
    public static final String WORKSPACE_SOURCE_WORKSPACE_ID_INPUT = "WORKSPACE_SOURCE_WORKSPACE_ID_INPUT";
    /**
     * The resource bundle file base name
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.extension.apex.help.ApexMessages";
    /**
     * Created once during class initialisation, before any static method below can run, so every
     * lookup goes through this single instance and its bundle.
     */
    private static final ApexMessages INSTANCE = new ApexMessages();

    /**
     * Private, so the static methods are the only way in; the bundle is resolved through the class
     * loader that loaded this class.
     */
    private ApexMessages() {
        super(BUNDLE_NAME, ApexMessages.class.getClassLoader());
    }

    /**
     * Gives callers the underlying ResourceBundle itself, for when they need it directly rather
     * than the string, format or integer helpers.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    /**
     * The text comes from the inherited getStringImpl, which also decides what a key missing from
     * the bundle yields.
     */
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Short alias for getString, returning the same result for the same key; ApexUtil.printList
     * uses this form.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * The varargs reach formatImpl as one array, together with the key; ApexUtil.unzip calls this
     * with a single file name.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Returns the value stored under key as a boxed Integer, obtained through getIntegerImpl.
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
