package oracle.dbtools.extension.apex.utility;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.stream.Stream;

import jakarta.json.JsonNumber;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.core.APEXLangAlert;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.DeploymentValue;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.extension.apex.core.apexlang.APEXSessionProperty;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.help.ApexMessages;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.InvalidParameterException;

/**
 * Helpers of the APEX commands for project folders, deployment files and the values an import
 * takes from the command's options, the deployment file or the database session.
 */
public class APEXLangUtils {
    private APEXLangUtils() {
    }

    /** Whether the folder or one below it holds a source file. */
    public static boolean doesDirectoryContainsAPEXlang(Path directory) throws IOException {
        APEXLangCompiler compiler = APEXLangCompiler.getInstance();
        try (Stream<Path> files = Files.walk(directory)) {
            // Stops at the first source file found. The stream is closed so that the walk releases
            // its open folders.
            return files.anyMatch(file -> Files.isRegularFile(file) && compiler.isAPEXLangFile(file.toString()));
        }
    }

    /**
     * The compiler version the project records in {@code .apex/apexlang.json} ("mmdVersion"); null
     * when it records none, which gives the default compiler. The connection is not asked.
     */
    public static String findMmdVersion(Path input, Connection conn) throws IOException {
        // The project root is the folder itself, or the parent of a zip or single file.
        Path file = root(input).resolve(APEXLangCompiler.DEFAULT_APEX_INFO_DIRECTORY_NAME)
                .resolve(APEXLangCompiler.DEFAULT_APEX_INFO_FILENAME);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            Object version = JSON.std.mapFrom(Files.readString(file)).get("mmdVersion");
            // A non-text value, e.g. a number, is turned into its text.
            return version == null ? null : version.toString();
        } catch (IOException e) {
            // The parse failure keeps its reason and names the file.
            throw new IOException(ApexMessages.format(ApexMessages.APEX_INFO_FILE_PARSE_ERROR, file, e.getMessage()));
        }
    }

    /**
     * The deployment file: a relative {@code deployment} names a file in the project's deployments
     * folder; without one, the project's deployments/default.json, or an empty one when it has none.
     */
    public static APEXLangDeploymentFile getDeploymentFile(Path input, Path deployment) throws IOException {
        Path folder = root(input).resolve(APEXLangCompiler.DEFAULT_DEPLOYMENT_DIRECTORY_NAME);
        Path file = deployment == null ? folder.resolve(APEXLangCompiler.DEFAULT_DEPLOYMENT_FILENAME)
                : folder.resolve(deployment);
        try {
            return new APEXLangDeploymentFile(file);
        } catch (NoSuchFileException e) {
            if (deployment == null) {
                // Only the default file may be missing.
                return new APEXLangDeploymentFile();
            }
            throw new IOException(ApexMessages.format(ApexMessages.DEPLOYMENT_FILE_NOT_FOUND, file));
        } catch (IOException e) {
            throw new IOException(ApexMessages.format(ApexMessages.DEPLOYMENT_FILE_PARSE_ERROR, file, e.getMessage()));
        }
    }

    /**
     * Sets the workspace of the next import in the session: the one of the id, else the one named,
     * else the deployment file's workspace.name, else the connected schema's only workspace.
     *
     * @return the workspace's name
     */
    public static SetApexSessionPropertyResult setApexSessionWorkspace(Connection conn, BigDecimal workspaceId,
            String workspace, APEXLangDeploymentFile deploymentFile) throws SQLException, ApexQueryException {
        String source;
        String name = workspace;
        BigDecimal id = workspaceId;
        if (workspaceId != null) {
            source = ApexMessages.WORKSPACE_SOURCE_WORKSPACE_ID_INPUT;
            // A name stays null when no workspace has the id, which leads to the not-found error
            // below.
            name = QueryUtils.getWorkspaceNameFromId(conn, workspaceId);
        } else if (workspace != null) {
            source = ApexMessages.WORKSPACE_SOURCE_WORKSPACE_INPUT;
        } else if (deploymentFile != null && deploymentFile.getData("workspace.name") != null) {
            source = ApexMessages.WORKSPACE_SOURCE_DEPLOYMENT_FILE;
            name = deploymentFile.getString("workspace.name");
            // workspace.name is present but not text.
            if (name == null) {
                throw new ApexQueryException(ApexMessages.format(ApexMessages.WORKSPACE_FROM_SOURCE_INVALID,
                        ApexMessages.getString(source)));
            }
        } else {
            source = ApexMessages.WORKSPACE_SOURCE_CONNECTION;
            // getWorkspaceId throws when the schema has no workspace or more than one.
            id = QueryUtils.getWorkspaceId(conn);
            name = QueryUtils.getWorkspaceNameFromId(conn, id);
        }
        if (id == null && name != null) {
            id = QueryUtils.getWorkspaceIdFromName(conn, name);
            // The name given may differ in case from the stored one, so it is replaced by the
            // stored spelling.
            name = id == null ? name : QueryUtils.getWorkspaceNameFromId(conn, id);
        }
        if (id == null || name == null) {
            throw new ApexQueryException(ApexMessages.format(ApexMessages.WORKSPACE_NOT_FOUND,
                    workspaceId != null ? workspaceId.toPlainString() : name));
        }
        // The session is only changed once both id and name are known.
        QueryUtils.setImportProperty(conn, "workspace_id", id);
        return new SetApexSessionPropertyResult(name, ApexMessages.format(ApexMessages.WORKSPACE_LOG_MESSAGE, name, id,
                ApexMessages.getString(source)), DeploymentValue.Type.APEX_INTERNAL);
    }

    /**
     * Sets the application id of the next import in the session: the one given, else the
     * deployment file's app.id, else a new one.
     *
     * @return the application id
     */
    public static SetApexSessionPropertyResult setApexSessionApplicationId(APEXLangDeploymentFile deploymentFile,
            Connection conn, BigDecimal appId) throws SQLException, ApexQueryException {
        String source;
        BigDecimal id = appId;
        if (appId != null) {
            source = ApexMessages.APPLICATION_ID_SOURCE_ID_INPUT;
        } else if (deploymentFile != null && deploymentFile.getData("app.id") != null) {
            source = ApexMessages.APPLICATION_ID_SOURCE_DEPLOYMENT_FILE;
            // app.id is present but not a number.
            id = deploymentFile.getNumber("app.id");
            if (id == null) {
                throw new ApexQueryException(ApexMessages.format(ApexMessages.APPLICATION_ID_FROM_SOURCE_INVALID,
                        ApexMessages.getString(source)));
            }
        } else {
            source = ApexMessages.APPLICATION_ID_SOURCE_GENERATION;
            id = QueryUtils.generateApplicationId(conn);
            if (id == null) {
                throw new ApexQueryException(ApexMessages.getString(ApexMessages.GENERATE_APP_ID_ERROR));
            }
        }
        // The id set in the session is also the value handed back to the caller.
        QueryUtils.setImportProperty(conn, "application_id", id);
        return new SetApexSessionPropertyResult(id, ApexMessages.format(ApexMessages.APPLICATION_ID_LOG_MESSAGE, id,
                ApexMessages.getString(source)), DeploymentValue.Type.APEX_INTERNAL);
    }

    /**
     * The value of a deployable property: the option's value, else the deployment file's, both as
     * written in the sources; else the value set in the database session. Null when none has one.
     */
    public static SetApexSessionPropertyResult getApexSessionProperty(APEXSessionProperty property,
            APEXLangDeploymentFile deploymentFile, Connection conn, Object input) throws SQLException, ApexQueryException {
        String source;
        Object value = input;
        DeploymentValue.Type type = DeploymentValue.Type.APEXLANG;
        // A JSON null in the deployment file counts as absent.
        JsonValue json = deploymentFile == null ? null : deploymentFile.getData(property.getJsonPropertyPath());
        if (input != null) {
            source = ApexMessages.PROPERTY_SOURCE_INPUT;
        } else if (json != null && json.getValueType() != JsonValue.ValueType.NULL) {
            source = ApexMessages.PROPERTY_SOURCE_DEPLOYMENT_FILE;
            // Text is kept as a String and a number becomes a BigDecimal. true and false become
            // the text "true" and "false". An array or object is rejected.
            value = json instanceof JsonString s ? s.getString() : json instanceof JsonNumber n ? n.bigDecimalValue()
                    : json == JsonValue.TRUE || json == JsonValue.FALSE ? json.toString() : null;
            if (value == null) {
                throw new ApexQueryException(ApexMessages.format(ApexMessages.PROPERTY_FROM_SOURCE_INVALID,
                        property.getJsonPropertyPath(), ApexMessages.getString(source)));
            }
        } else if (conn != null && property.getPlsqlGetterApi() != null) {
            source = ApexMessages.PROPERTY_SOURCE_EXISTING_SESSION;
            value = QueryUtils.getSessionValue(conn, property.getPlsqlGetterApi());
            // Only a session value is in the database's form; option and file values are in source
            // form.
            type = DeploymentValue.Type.APEX_INTERNAL;
        } else {
            // Nothing is set in the session here; this method only reads values.
            return null;
        }
        // A session getter that answers null gives null, as if no source had a value.
        return value == null ? null : new SetApexSessionPropertyResult(value, ApexMessages.format(
                ApexMessages.PROPERTY_LOG_MESSAGE, property.getJsonPropertyPath(), String.valueOf(value), ApexMessages.getString(source)),
                type);
    }

    /** The path resolved against the current directory; null for null. */
    public static Path resolveRelativePathOption(String path, String cwd) throws InvalidParameterException {
        if (path == null) {
            return null;
        }
        try {
            // Example: cwd "/w" and path "../a/./b" give "/a/b". An absolute path replaces cwd.
            return Path.of(cwd).resolve(path).normalize();
        } catch (InvalidPathException e) {
            throw new InvalidParameterException(ApexMessages.format(ApexMessages.DIRECTORY_PATH_ERROR, path));
        }
    }

    public static String formatAPEXLangSyntaxErrors(String header, APEXLangSyntaxError error) {
        return header + System.lineSeparator() + formatAlert(error);
    }

    /** "file:line:column: message" (the column counted from 1), or the message alone when it has no file. */
    public static String formatAlert(APEXLangAlert alert) {
        // An empty file name is treated like a missing one.
        if (alert.getFilename() == null || alert.getFilename().isEmpty()) {
            return alert.getMsg();
        }
        return ApexMessages.format(alert instanceof APEXLangWarning ? ApexMessages.COMPILE_LINE_WARNING
                : ApexMessages.COMPILE_LINE_ERROR, alert.getFilename(), alert.getLine(), alert.getColumn() + 1, alert.getMsg());
    }

    /** Adds to the existing data what it lacks of the incoming data, object by object; existing values stay. */
    @SuppressWarnings("unchecked")
    public static void mergeDeploymentFileData(Map<String, Object> existing, Map<String, Object> incoming) {
        incoming.forEach((key, value) -> {
            // Example: existing {app:{id:5}} and incoming {app:{id:7,name:"x"},schema:"S"} give
            // {app:{id:5,name:"x"},schema:"S"}.
            Object old = existing.get(key);
            if (old instanceof Map && value instanceof Map) {
                mergeDeploymentFileData((Map<String, Object>) old, (Map<String, Object>) value);
            } else if (!existing.containsKey(key)) {
                // The incoming value is put in as the same object, not a copy, so a later merge
                // into it also changes the incoming data.
                existing.put(key, value);
            }
        });
    }

    /** Whether the file name is the application's root file. */
    public static boolean isApplicationFile(String fileName) {
        // The name must match exactly, in case and as the project-relative path.
        return (APEXLangCompiler.APP_ROOT_COMPONENT_PATH + APEXLangCompiler.APEX_EXTENSION).equals(fileName);
    }

    private static Path root(Path input) {
        // toAbsolutePath ensures a bare file name still has a parent folder.
        return Files.isDirectory(input) ? input : input.toAbsolutePath().getParent();
    }

    /** A value found for the session, what to log about it and its form for the compiler. */
    public static class SetApexSessionPropertyResult {
        private final Object value;
        private final String logMessage;
        private final DeploymentValue.Type valueType;

        SetApexSessionPropertyResult(Object value, String logMessage, DeploymentValue.Type valueType) {
            this.value = value;
            this.logMessage = logMessage;
            this.valueType = valueType;
        }

        public Object getValue() {
            return value;
        }

        public String getLogMessage() {
            return logMessage;
        }

        public DeploymentValue.Type getValueType() {
            return valueType;
        }
    }
}
