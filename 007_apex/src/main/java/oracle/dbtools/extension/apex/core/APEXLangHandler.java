/*
 * Drives three APEXlang commands: validating and importing source by transpiling it to PL/SQL, and
 * generating a starter application on disk. Validate and Import both go through transpile. It
 * resolves the input path and, when a connection is set, fills deployment values from options, the
 * deployment file and the database. It then returns a compilation result, or null after printing
 * errors. Import passes that result to an importer that runs the PL/SQL. Option values come from
 * the wrapped command, and the context must be set through setCtx before any public method runs,
 * because each one writes its messages there.
 */
package oracle.dbtools.extension.apex.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangStarterApp;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.DeploymentValue;
import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.extension.apex.command.ApexOptions;
import oracle.dbtools.extension.apex.command.MutableCommand;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangImporter;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangTranspiler;
import oracle.dbtools.extension.apex.core.apexlang.APEXSessionProperty;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.help.ApexMessages;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;
import oracle.dbtools.extension.apex.utility.ApexUtil;
import oracle.dbtools.extension.apex.utility.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.InvalidParameterException;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

public class APEXLangHandler {
    private static OutputStream _out;

    private final MutableCommand _command;
    private ScriptRunnerContext _ctx;
    /**
     * May be null: transpile then skips every database lookup, and Generate stops early if a
     * workspace id is given.
     */
    private Connection _gConn;

    public APEXLangHandler(MutableCommand command) {
        this._command = command;
    }

    /**
     * Success is reported only for a non-null result, because transpile has already printed any
     * compilation errors; thrown exceptions are shown as messages instead of propagating.
     */
    public void Validate() {
        try {
            if (transpile() != null) {
                _ctx.writeln(ApexMessages.getString("VALIDATION_SUCCESSFUL"));
            }
        } catch (IOException | InvalidParameterException | SQLException | ApexQueryException | AppNotInstalledException e) {
            _ctx.writeln(e.getMessage());
        }
    }

    public void Import() {
        try {
            // The cached ApexUtil._version is used when non-empty; otherwise the version is
            // queried on the connection. For example, "24.2" compares below "25.1", so the import
            // is refused before any transpiling.
            Version version = new Version(ApexUtil._version.isEmpty() ? ApexUtil.getApexVersion(_gConn) : ApexUtil._version);
            if (version.compareTo(new Version("25.1")) < 0) {
                _ctx.writeln(ApexMessages.getString("APEXLANG_IMPORT_NOT_SUPPORTED"));
                return;
            }
            APEXLangCompilationResult compResult = transpile();
            if (compResult != null) {
                doImport(compResult);
            }
        } catch (IOException | InvalidParameterException | SQLException | ApexQueryException | AppNotInstalledException e) {
            _ctx.writeln(e.getMessage());
        }
    }

    /**
     * Returns null when compilation produced errors, which are printed here first; warnings are
     * printed but do not block the result.
     */
    private APEXLangCompilationResult transpile() throws IOException, InvalidParameterException, SQLException, ApexQueryException, AppNotInstalledException {
        Path inputPath = getInputPathOption();
        if (inputPath == null) {
            // With no input option the working directory is used, but only if it holds APEXlang
            // files; an explicit input path is checked only for existence.
            inputPath = Path.of(FileUtils.getCWD(_ctx));
            if (!APEXLangUtils.doesDirectoryContainsAPEXlang(inputPath))
                throw new InvalidParameterException(ApexMessages.getString(("DIRECTORY_FILES_ERROR")));
        }

        if (Files.notExists(inputPath))
            throw new IOException(ApexMessages.format("INPUT_NOT_FOUND_ERROR", inputPath));

        // The same MMD version selects the compiler that lists deployment properties and the
        // transpiler, so both agree on the format.
        String foundMmdVersion = APEXLangUtils.findMmdVersion(inputPath, _gConn);

        // Get necessary information from the database to calculate proper deployment file values
        HashMap<String, DeploymentValue> deploymentInfo = new HashMap<>();
        // Without a connection deploymentInfo stays empty, so the transpiler gets no
        // database-derived values.
        if (_gConn != null) {
            Path deploymentPath = getDeploymentPathOption();
            APEXLangDeploymentFile deploymentFile = APEXLangUtils.getDeploymentFile(inputPath, deploymentPath);

            // The workspace id and name options are both passed, and the resolved workspace name
            // is kept for the import location message.
            APEXLangUtils.SetApexSessionPropertyResult setWorkspaceResult = APEXLangUtils.setApexSessionWorkspace(_gConn, getBigDecimal(ApexOptions.Symbol.WORKSPACEID), getString(ApexOptions.Symbol.WORKSPACE), deploymentFile);
            String foundWorkspace = (String) setWorkspaceResult.getValue();
            if (getBool(ApexOptions.Symbol.DEBUG)) _ctx.writeln(setWorkspaceResult.getLogMessage());

            APEXLangUtils.SetApexSessionPropertyResult setAppIdResult = APEXLangUtils.setApexSessionApplicationId(deploymentFile, _gConn, getBigDecimal(ApexOptions.Symbol.ID));
            BigDecimal foundAppId = (BigDecimal) setAppIdResult.getValue();
            if (getBool(ApexOptions.Symbol.DEBUG)) _ctx.writeln(setAppIdResult.getLogMessage());

            // Each deployment-file property is resolved from its command option, the deployment
            // file or the database; only results whose property has a map key end up in
            // deploymentInfo.
            List<APEXSessionProperty> apexSessionProperties = APEXSessionProperty.getAPEXSessionProperties(APEXLangCompiler.getInstance(foundMmdVersion).getDeploymentFileProperties());
            for (APEXSessionProperty property : apexSessionProperties) {
                Object propertyInput = null;
                Id id = property.getCommandOptionId();
                if (id != null) {
                    propertyInput = getString(id);
                    // Only the alias option is upper-cased before lookup; other option values pass
                    // unchanged.
                    if (property.getCommandOptionId() == ApexOptions.Symbol.ALIAS && propertyInput != null)
                        propertyInput = ((String) propertyInput).toUpperCase();
                }
                APEXLangUtils.SetApexSessionPropertyResult result = APEXLangUtils.getApexSessionProperty(property, deploymentFile, _gConn, propertyInput);
                // A null result leaves the property out of deploymentInfo.
                if (result != null) {
                    String key = property.getDeploymentInfoMapKey();
                    if (key != null) {
                        deploymentInfo.put(key, new DeploymentValue(result.getValue(), result.getValueType()));
                        if (getBool(ApexOptions.Symbol.DEBUG)) _ctx.writeln(result.getLogMessage());
                    }
                }
            }

            // Only the import command prints where the application will be installed; validate
            // stays silent here.
            if (ApexOptions.Symbol.IMPORT == (_command.getType().getId()))
                _ctx.writeln(ApexMessages.format("APEXLANG_IMPORT_LOCATION_MSG", foundAppId, foundWorkspace));
        }

        APEXLangTranspiler transpiler = new APEXLangTranspiler(foundMmdVersion);

        if (getBool(ApexOptions.Symbol.DEBUG))
            _ctx.writeln(ApexMessages.format("APEXLANG_COMPILER_MMD_VERSION_LOG", transpiler.getCompilerMmdVersion()));

        APEXLangCompilationResult compResult = transpiler.transpile(inputPath, deploymentInfo);

        if (compResult.getErrors().length != 0) {
            _ctx.writeln(transpiler.formatErrors(compResult.getErrors()));
            return null;
        }

        if (compResult.getWarnings().length != 0)
            _ctx.writeln(transpiler.formatWarnings(compResult.getWarnings()));
        return compResult;
    }

    private void doImport(APEXLangCompilationResult compResult) throws SQLException, IOException {
        // Null or empty PL/SQL means there is nothing to run, so the importer is never created.
        if (compResult.getPlsqlOutput() == null || compResult.getPlsqlOutput().isEmpty()) {
            _ctx.writeln(ApexMessages.getString("NO_PLSQL"));
            return;
        }

        // Run the import in a copy of the context that shares the SQL*Plus buffer
        ScriptRunnerContext rctx = _ctx.clone();
        rctx.setSQLPlusBuffer(_ctx.getSQLPlusBuffer());

        // importResult returns null on success; otherwise the returned syntax error is formatted
        // by the importer.
        APEXLangImporter importer = new APEXLangImporter(_gConn, rctx);
        APEXLangSyntaxError impResult = importer.importResult(compResult);
        if (impResult == null) _ctx.writeln(ApexMessages.getString("IMPORT_SUCCESSFUL"));
        else _ctx.writeln(importer.formatErrors(impResult));
    }

    /**
     * The output directory is the _PWD variable, then the DIR option if not blank, then the
     * lower-cased alias. For example, _PWD "/work", DIR "apps" and alias "Sales" give
     * "/work/apps/sales". Without an alias, the lower-cased default alias is used.
     */
    public void Generate() throws IOException, SQLException, AppNotInstalledException, ApexQueryException {
        Path outputPath = Paths.get(_ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._PWD.toString()));
        if (null != getString(ApexOptions.Symbol.DIR) && !getString(ApexOptions.Symbol.DIR).isBlank()) {
            outputPath = outputPath.resolve(Paths.get(getString(ApexOptions.Symbol.DIR)));
        }
        // The default compiler instance is used here only to find which JSON path holds the schema
        // option.
        List<APEXSessionProperty> apexSessionProperties = APEXSessionProperty.getAPEXSessionProperties(APEXLangCompiler.getInstance().getDeploymentFileProperties());
        String alias = getString(ApexOptions.Symbol.ALIAS);

        // Add any additional subdirectories based on an app's Alias
        outputPath = outputPath.resolve(alias == null || alias.isEmpty() ? APEXLangStarterApp.DEFAULT_APP_ALIAS.toLowerCase() : alias.toLowerCase());
        APEXLangDeploymentFile deploymentFileObj = new APEXLangDeploymentFile();
        BigDecimal appId = getBigDecimal(ApexOptions.Symbol.ID);
        if (appId != null)
            deploymentFileObj.setData("app.id", appId);
        String workspace = getString(ApexOptions.Symbol.WORKSPACE);
        BigDecimal workspaceId = getBigDecimal(ApexOptions.Symbol.WORKSPACEID);
        // A workspace id overrides any workspace name option, but needs a connection to resolve
        // it; without one nothing is deleted or written at all.
        if (workspaceId != null) {
            if (_gConn == null) {
                _ctx.writeln(ApexMessages.getString("WORKSPACE_NAME_QUERY_WARNING"));
                return;
            }
            workspace = QueryUtils.getWorkspaceNameFromId(_gConn, workspaceId);
        }
        // The workspace name is stored upper-cased, so "dev" becomes "DEV".
        if (workspace != null)
            deploymentFileObj.setData("workspace.name", workspace.toUpperCase());
        String schema = getString(ApexOptions.Symbol.SCHEMA);
        if (schema != null) {
            // The schema goes under the JSON path of the first property bound to the schema
            // option; if none exists, it is left out of the deployment file but still passed to
            // the starter app.
            apexSessionProperties.stream().filter(p -> ApexOptions.Symbol.SCHEMA.equals(p.getCommandOptionId())).findFirst().ifPresent(p -> deploymentFileObj.setData(p.getJsonPropertyPath(), schema.toUpperCase()));
        }
        // With FORCE, the whole output directory and everything in it are deleted before new files
        // are written.
        if (getBool(ApexOptions.Symbol.FORCE))
            org.apache.commons.io.FileUtils.deleteDirectory(new File(outputPath.toString()));
        String appName = getString(ApexOptions.Symbol.NAME);
        // Write the starter app files with the given name, alias and schema
        APEXLangCompiler.writeStarterAppFiles("default", outputPath.toString(), appName, alias, schema);
        File deploymentFile = ApexUtil.getFile(_ctx, outputPath.resolve("deployments").resolve("default.json").toString(), true, true);
        // Files.write replaces any existing content of the file with the collected values as UTF-8
        // text.
        Files.write(deploymentFile.toPath(), deploymentFileObj.toString().getBytes(StandardCharsets.UTF_8));
        _ctx.writeln(ApexMessages.format("CREATED_FILES", outputPath.toString()));
    }

    private Path getInputPathOption() throws InvalidParameterException {
        // The input option is resolved against the current working directory.
        return APEXLangUtils.resolveRelativePathOption((String) _command.getOptionValue(ApexOptions.Symbol.INPUT), FileUtils.getCWD(_ctx));
    }

    private Path getDeploymentPathOption() throws InvalidParameterException {
        /*
         * A bare name without a parent directory is returned as-is; any other
         * path is resolved relative to the current working directory.
         */
        String pathStr = (String) _command.getOptionValue(ApexOptions.Symbol.DEPLOYMENT);
        // A bare name such as "prod.json" has no parent and is returned unchanged, while
        // "conf/prod.json" is resolved against the working directory.
        if (pathStr != null && Paths.get(pathStr).getParent() == null) {
            return Paths.get(pathStr);
        } else {
            return APEXLangUtils.resolveRelativePathOption(pathStr, FileUtils.getCWD(_ctx));
        }
    }

    private String getString(Id id) {
        // The cast throws ClassCastException if the option holds a value that is not a String.
        return (String) _command.getOptionValue(id);
    }

    private BigDecimal getBigDecimal(Id id) {
        return (BigDecimal) _command.getOptionValue(id);
    }

    private boolean getBool(Id id) {
        // Flags are read through isFlagSet rather than as option values.
        return _command.isFlagSet(id);
    }

    //
    // Setters
    //

    public void setConnection(Connection conn) {
        _gConn = conn;
    }

    public void setCtx(ScriptRunnerContext ctx) {
        _ctx = ctx;
    }

    public void setOutStream(OutputStream out) {
        // The field is static, so setting it on one handler changes it for every instance.
        _out = out;
    }
}
