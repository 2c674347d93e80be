/*
 * Keeps the state of one APEXLang project folder and serves both editor features and database
 * import from it. The constructor scans the folder, reads the application id from the deployment
 * manifest, builds the compiler context once and loads substitution variable definitions from a
 * classpath resource. Editor calls (single-file compile, suggestions, reference lookups, child
 * types and properties) build a file map from disk plus the edited source and reuse that shared
 * context. Import sets the APEX session workspace and app id, can export the installed app first,
 * compiles the whole project, runs the importer, records its errors for per-file lookup, maintains
 * auxiliary files and always clears the session.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.FileLoader;
import oracle.apexlang.core.APEXLangAlert;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangSyntaxError.ErrorType;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.APEXLangWarning.WarningType;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.Location;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;
import oracle.dbtools.core.feature.flags.FeatureFlag;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangMessage.Builder;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangMessage.Status;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;
import oracle.dbtools.extension.apex.utility.ApexUtil;
import oracle.dbtools.extension.apex.utility.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class APEXLangApplicationState {
    /**
     * One shared empty file, reused for every placeholder entry so that non-source, non-JSON paths
     * exist in a file map without any content.
     */
    private static final APEXAppFile EMPTY_APEX_APP_FILE = new APEXAppFile("");
    private static final String APEX_EXPORTS = "apex-exports";
    /**
     * A negative lookahead matches any relative path except one that starts with apex-exports
     * followed by a forward or back slash. For example, src/app.apx matches and
     * apex-exports/f100-1.sql does not, so exported SQL is kept out of the scan on either
     * separator style.
     */
    private static final String NO_APEX_EXPORTS_FILTER = "^(?!" + APEX_EXPORTS + "[/\\\\]).*$";
    private final Path rootPath;
    /**
     * Rewritten by every processManifest call, so it holds the app id found in the manifest at
     * construction or at the latest compile or suggestion request.
     */
    private BigDecimal applicationId;
    private final APEXLangTranspiler apexLangTranspiler;
    private final APEXLangCompilerContext apexLangCompilerContext;
    /**
     * Top-level keys of the JSON resource, each mapped to its own name-to-Boolean table; read-only
     * once construction finishes.
     */
    private final Map<String, Map<String,Boolean>> apexSubstitutionDefinitions;
    /**
     * Maps old substitution variable names to their current names, for lookups in
     * getApexSubstitutionDefinitionKey.
     */
    private final Map<String,String> legacySubstitutionVariableNames;
    /**
     * Errors from the latest importer run, starting as an empty array; getImportErrors filters
     * them by file.
     */
    private APEXLangSyntaxError[] importErrors;

    public APEXLangApplicationState(Path rootPath) {
        this.rootPath = rootPath;
        this.apexLangTranspiler = new APEXLangTranspiler();
        this.applicationId = null;
        this.importErrors = new APEXLangSyntaxError[0];
        // With a root, the compiler context is built once from the full file map, and reference
        // lookups reuse it later. Without a root an empty context is used, and the methods that
        // scan or resolve files need a non-null root.
        if (rootPath != null) {
            Map<String, APEXAppFile> fileMap = getApplicationFileMap(null);
            processManifest(fileMap);
            this.apexLangCompilerContext = apexLangTranspiler.getCompiler().getCompilerContext(fileMap);
        } else {
            this.apexLangCompilerContext = new APEXLangCompilerContext();
        }

        HashMap<String,Map<String,Boolean>> substDefns = new HashMap<>();
        try {
            ClassLoader classLoader = getClass().getClassLoader();
            // The definitions ship on the classpath next to this class and are read through its
            // class loader.
            try (InputStream is = classLoader.getResourceAsStream("oracle/dbtools/extension/apex/core/apexlang/SubstitutionDefinitions.json")) {
                Map<String, Object> parsed = JSON.std.mapFrom(is);
                parsed.forEach((k, v) -> {
                    // Top-level values that are not objects are skipped. Inner keys and values are
                    // cast to String and Boolean, so a value of any other type fails construction
                    // with a ClassCastException.
                    if (v instanceof Map) {
                        HashMap<String, Boolean> map = new HashMap<>();
                        ((Map<?, ?>)v).forEach((k2,v2) -> map.put((String)k2,(Boolean)v2));
                        substDefns.put(k, map);
                    }
                });
            }
            this.apexSubstitutionDefinitions = Collections.unmodifiableMap(substDefns);
        } catch (IOException e) {
            // A read failure surfaces unchecked, so no instance is created without its
            // definitions.
            throw new UncheckedIOException(e);
        }

        // Old names point to the current ones, for example IMAGE_PREFIX is looked up as APEX_FILES
        // and SESSION as APP_SESSION.
        this.legacySubstitutionVariableNames = new HashMap<>();
        this.legacySubstitutionVariableNames.put("IMAGE_PREFIX", "APEX_FILES");
        this.legacySubstitutionVariableNames.put("SESSION", "APP_SESSION");
        this.legacySubstitutionVariableNames.put("APP_IMAGES", "APP_FILES");
        this.legacySubstitutionVariableNames.put("THEME_DB_IMAGES", "THEME_DB_FILES");
        this.legacySubstitutionVariableNames.put("THEME_IMAGES", "THEME_FILES");
        this.legacySubstitutionVariableNames.put("WORKSPACE_IMAGE", "WORKSPACE_FILES");
    }

    /**
     * Loads every project file except the apex-exports folder, then lets open editor buffers
     * replace their disk content. A null openFiles gives the pure disk view, which the constructor
     * and the import use.
     */
    public Map<String, APEXAppFile> getApplicationFileMap(Map<URI, String> openFiles) {
        FileLoader fileLoader = new FileLoader();
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        try {
            // Exclude apex-exports folder.
            fileMap = fileLoader.getFilesFromDirectory(rootPath.toString(), List.of(NO_APEX_EXPORTS_FILTER));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // Override with open files.
        final Map<String, APEXAppFile> finalMap = fileMap;
        if (openFiles != null) {
            openFiles.forEach((uri, source) -> {
                // Both paths are taken as URI paths so separators match. If the root's URI path is
                // /proj/ and the buffer is /proj/src/app.apx, the key becomes src/app.apx, the
                // same relative form the loader uses.
                String osIndepPath = Path.of(uri).toUri().getPath();
                String osIndepRoot = rootPath.toUri().getPath();
                String key = osIndepPath.substring(osIndepRoot.length());
                // finalMap is the same map as fileMap; the alias exists only because the lambda
                // may capture just an effectively final variable, and fileMap is reassigned above.
                finalMap.put(key, new APEXAppFile(source));
            });
        }

        return fileMap;
    }

    /**
     * Compiles the whole project with the context built at construction; open buffers passed here
     * override the files on disk.
     */
    public APEXLangCompilationResult compileApplication(Map<URI, String> openFiles) {
        return apexLangTranspiler.transpile(getApplicationFileMap(openFiles), null, apexLangCompilerContext, false);
    }

    /**
     * Compiles a single edited document against supporting files only, returning null when the
     * transpiler throws.
     */
    public APEXLangCompilationResult compile(URI uri, String source, System.Logger logger) {
        String relativePath = getRelativeFilePath(uri.getPath());

        // Add supporting and dummy files.
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        
        try {
        	// The scan adds JSON files with their content and other non-source files as empty
        	// placeholders, but no .apx files, so the edited document is the only source compiled
        	// here.
        	addNonApexFiles(fileMap, rootPath);
        	// Refreshes applicationId from the manifest found in this scan.
        	processManifest(fileMap);
        } catch (IOException e) {
        	throw new UncheckedIOException(e);
        }

        // Update file.
        fileMap.put(relativePath, new APEXAppFile(source));
        APEXLangCompilationResult result = null;
        try {
        	// Any exception is logged when a logger is given and then dropped, so callers must
        	// handle a null result.
        	result = apexLangTranspiler.transpile(fileMap, null, apexLangCompilerContext, true);
        } catch (Exception e) {
        	if (logger != null) {
        		logger.log(System.Logger.Level.ERROR, e);
        	}
        }

        return result;
    }

    public APEXLangDocumentState newDocumentState(String text, int version, URI uri, Locale locale, System.Logger logger) {
        return new APEXLangDocumentState(text, version, uri, this, locale, logger);
    }

    /**
     * @deprecated
     * Passes null for the locale parameter.
     * Use {@link #newDocumentState(java.lang.String, int, java.net.URI, java.util.Locale, java.lang.System.Logger) } instead.
     */
    @Deprecated
    public APEXLangDocumentState newDocumentState(String text, int version, URI uri, System.Logger logger) {
        // Passes a null locale; everything else goes through unchanged.
        return newDocumentState(text, version, uri, null, logger);
    }

    /**
     * Strips the root's URI path as a prefix. With root /proj/, the input /proj/src/a.apx gives
     * src/a.apx; input outside the root comes back unchanged.
     */
    String getRelativeFilePath(String uri) {
        String root = rootPath.toUri().getPath();
        if (uri.startsWith(root)) {
            return uri.substring(root.length());
        }
        return uri;
    }

    /**
     * Resolves a project-relative path against the root into an absolute URI, or returns null when
     * there is no root.
     */
    public URI getUri(String relativeFilePath) {
        if (rootPath != null) {
            return rootPath.resolve(relativeFilePath).toUri();
        }
        return null;
    }

    public Path getRootPath() {
        return rootPath;
    }

    /**
     * Both arguments are required and a null throws NullPointerException. The candidates come from
     * the compiler context built at construction, not from a fresh scan.
     */
    public List<String> getAvailableReferences(String propertyId, ComponentParameter componentParameter) {
        Objects.requireNonNull(propertyId);
        Objects.requireNonNull(componentParameter);
        return 
            apexLangTranspiler
                .getCompiler()
                .getAvailableReferences(propertyId, componentParameter.getComponent(), apexLangCompilerContext);
    }

    public Location getReferenceLocation(String propertyId, ComponentParameter componentParameter) {
        if (propertyId != null && componentParameter != null) {
            String reference = componentParameter.getValue();
            // The compiler expects references with an @ prefix, so a bare value such as region1 is
            // sent as @region1, and an already prefixed value is left alone.
            if (reference != null && !reference.startsWith("@")) {
                reference = "@" + reference;
            }
            Location loc = 
                apexLangTranspiler
                    .getCompiler()
                    .getReferenceLocation(propertyId, componentParameter.getComponent(), apexLangCompilerContext, reference);
            if (loc != null) {
                // The compiler reports a project-relative path; it is turned into an absolute URI
                // string while the position is kept. A null location, or null inputs, give a null
                // result.
                return new Location(getUri(loc.getFilePath()).toString(), loc.getPostion());
            }
        }
        return null;
    }

    /**
     * Scans every component type in the metadata and keeps those whose declared parent type id
     * equals this component's type id. A component without a type id gets an empty list.
     */
    public List<ComponentType> getAvailableChildComponentTypes(Component component) {
        Metametadata mmd = getMetaMetaData();
        ArrayList<ComponentType> ret = new ArrayList<>();
        String parentComponentTypeId = component.getTypeId();
        if (parentComponentTypeId != null) {
            for (Entry<String, ComponentType> entry : mmd.getComponentTypes().entrySet()) {
                ComponentType componentType = entry.getValue();
                ComponentType.Parent parent = componentType.getParent();
                if (parent != null) {
                    if (parentComponentTypeId.equals(parent.getComponentTypeId())) {
                        ret.add(componentType);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Offers the properties its component type declares that the component has not yet set, so a
     * property already present is never suggested twice.
     */
    public List<Property> getAvailableProperties(Component component) {
        Metametadata mmd = getMetaMetaData();
        Set<String> setPropIds = component.getParameters().keySet();
        // Concatenating an empty string turns the type id into text, so a null id is looked up as
        // the key "null".
        ComponentType componentType = mmd.getComponentTypes().get(component.getTypeId() + "");
        Set<String> availablePropIds = componentType.getProperties().keySet();
        ArrayList<Property> ret = new ArrayList<>();
        for (Entry<String, Property> entry : mmd.getProperties().entrySet()) {
            if (availablePropIds.contains(entry.getKey()) && !setPropIds.contains(entry.getKey())) {
                ret.add(entry.getValue());
            }
        }
        return ret;
    }

    /**
     * Builds the same kind of file map as compile and asks the compiler for completions at the
     * given character offset in the edited file.
     */
    public List<APEXLangSuggestion> getSuggestions(URI uri, String source, int offset) {
        // Add supporting and dummy files.
        Map<String, APEXAppFile> fileMap = new HashMap<>();

        // Update file.
        String relativePath = getRelativeFilePath(uri.getPath());
        // The edited source is stored before the scan; since the scan adds no .apx entries, an
        // .apx document keeps the supplied text.
        fileMap.put(relativePath, new APEXAppFile(source));

        try {
        	// Add supporting files
        	addNonApexFiles(fileMap, rootPath);
        	// Add manifest
        	processManifest(fileMap);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        List<APEXLangSuggestion> suggestions = 
            apexLangTranspiler
                .getCompiler()
                .getSuggestions(fileMap, apexLangCompilerContext, relativePath, offset);
        // A null from the compiler becomes an immutable empty list, so callers never need a null
        // check.
        if (suggestions == null) {
            return List.of();
        }
        return suggestions;
    }


    public BigDecimal getApplicationId() {
        return applicationId;
    }

    public Metametadata getMetaMetaData() {
        return apexLangTranspiler.getMetaMetaData();
    }

    /**
     * Walks the folder tree depth-first, keying each file by its path relative to the root. JSON
     * files carry their text, .apx files are skipped and all other files share the empty
     * placeholder.
     */
    private void addNonApexFiles(Map<String, APEXAppFile> fileMap, Path path) throws IOException {
        try (Stream<Path> stream = Files.list(path)) {
        	// Entries are collected into a list first; the try block closes the directory stream
        	// even if a nested read fails.
        	for (Path childPath : stream.collect(Collectors.toList())) {
        		if (Files.isDirectory(childPath)) {
        			addNonApexFiles(fileMap, childPath);
        		} else {
        			String relativePath = getRelativeFilePath(childPath.toString());
        			if (relativePath.endsWith(".json")) {
        				// Support file
        				fileMap.put(relativePath, new APEXAppFile(Files.readString(childPath)));
        			} else if (!relativePath.endsWith(".apx")) {
        				// Dummy file
        				fileMap.put(relativePath, EMPTY_APEX_APP_FILE);
        			}
        		}
        	}
        }
    }

    /**
     * Looks for deployments/default.json in the file map and takes app.id from it as the
     * application id.
     */
    private void processManifest(Map<String, APEXAppFile> fileMap) {
    	// Cleared first, so a missing manifest or missing id leaves null rather than the value of
    	// an earlier scan.
    	applicationId = null;
    	String deploymentFilePath = "deployments/default.json";
    	APEXAppFile deployment = fileMap.get(deploymentFilePath);
    	if (deployment == null) {
    		// Falls back to the backslash form of the same key, since keys built from plain path
    		// strings can use the platform separator.
    		deploymentFilePath = "deployments\\default.json";
    		deployment = fileMap.get(deploymentFilePath);
    	}
    	if (deployment != null) {
    		try {
    			APEXLangDeploymentFile deploymentFile = new APEXLangDeploymentFile(Path.of(deploymentFilePath), deployment.getContentString());
    			// An unreadable manifest leaves the id null, because the exception is swallowed
    			// below.
    			if (deploymentFile.getNumber("app.id") != null) {
    				applicationId = deploymentFile.getNumber("app.id");
    			}
    		} catch (IOException e) {
    		}
    	}
    }
    
    Map<String, Map<String,Boolean>> getApexSubstitutionDefinitions() {
        return apexSubstitutionDefinitions;
    }

    /**
     * Normalises a substitution name to its key in the definitions. APP_AJAX_X01 through
     * APP_AJAX_X10 all map to APP_AJAX_Xnn while APP_AJAX_X11 stays as is, a legacy name maps to
     * its current one, and any other name is returned unchanged.
     */
    String getApexSubstitutionDefinitionKey(String name) {
        if (name.matches("APP_AJAX_X(0[1-9]|10)")) {
            return "APP_AJAX_Xnn";
        }
        if (legacySubstitutionVariableNames.containsKey(name)) {
            return legacySubstitutionVariableNames.get(name);
        }
        return name;
    }

    /**
     * Imports the compiled APEX application using the deployment file at the
     * specified deploymentPath. The method will also attempt to export an existing
     * import if the feature flag sqldeveloper:apexlang-export is enabled.
     * 
     * @see #importApplication(Connection, Path, boolean, int, Path, boolean)
     * @deprecated 
     */
    @Deprecated
    public List<APEXLangMessage> importApplication(Connection connection, Path deploymentPath) {
        // Exports first only when the feature flag is on, keeps two exports, uses the default
        // export folder and maintains auxiliary files.
        boolean exportBeforeImport = FeatureFlag.of("sqldeveloper", "apexlang-export").isEnabled();
        return importApplication(connection, deploymentPath, exportBeforeImport, 2, null, true);
    }
    

    /**
     * Imports the compiled APEX application using the deployment file at the specified deploymentPath.
     * @param connection Connection object
     * @param deploymentPath path to the deployment file (optional)
     * @param exportBeforeImport if true, will export an existing import before importing the new updates
     * @param numberOfExportsToRetain which determines how many exports, including the new one, are retained after exporting a new version.
     * @param exportFolder path to store exported applications. If null, apex-exports sub-folder at the root of the project folder.
     * @param maintainAuxiliaryFiles if true the deployment file and .apex/apexlang.json files will be kept up-to-date
     * @return a list of APEXLangMessage objects with the status of the import operation
     */
    public List<APEXLangMessage> importApplication(Connection connection, Path deploymentPath, boolean exportBeforeImport, int numberOfExportsToRetain, Path exportFolder, boolean maintainAuxiliaryFiles) {

        APEXLangDeploymentFile apexLangDeploymentFile = null;
        if (deploymentPath != null) {
            String error = null;
            try {
                apexLangDeploymentFile = new APEXLangDeploymentFile(deploymentPath);
            } catch (NoSuchFileException e) {
                error = ApexLangMessages.get("NO_SUCH_FILE");
            } catch (IOException e) {
                error = e.getMessage();
            }
            if (error != null) {
                // A deployment file that is missing or unreadable ends the call with one error
                // message, before any session state is set.
                return List.of(APEXLangMessage.builder().status(Status.Error).errorType(ErrorType.SYNTAX).message(
                        ApexLangMessages.format("CORRUPT_DEPLOYMENT_FILE", deploymentPath.toFile().getPath(), error))
                        .build());
            }
        }

        ArrayList<APEXLangMessage> messages = new ArrayList<>();
        try {
            try {
                
                // The session must be set first because both the export and the import run in it;
                // the returned app id names the export files and fills the manifest.
                BigDecimal appId = setApexSessionWorkspaceAndAppId(connection, apexLangDeploymentFile, null, null);

                Path exportFilePath = null;
                if (exportBeforeImport) {
                    // A null path means nothing was exported, so no info message is added.
                    exportFilePath = exportExistingApp(connection, appId, exportFolder, numberOfExportsToRetain);
                    if (exportFilePath != null) {
                        messages.add(APEXLangMessage.builder().status(Status.Info).message(
                                ApexLangMessages.format("PRE_IMPORT_EXPORT_MESSAGE", exportFilePath.toString()))
                                .build());
                    }
                }

                List<APEXLangMessage> importMessages = importApplication(connection);
                messages.addAll(importMessages);

                // Auxiliary files are touched only after an import that produced no messages, so a
                // failed import never writes app.id.
                if (maintainAuxiliaryFiles && importMessages.isEmpty()) {
                    messages.addAll(ensureAuxiliaryFiles(deploymentPath, apexLangDeploymentFile, appId, connection));
                }

            } catch (SQLException | ApexQueryException | IOException e) {
                messages.add(APEXLangMessage.builder().status(Status.Error).errorType(ErrorType.PLSQL_ERROR).message(e.getMessage())
                        .build());
            }
        } finally {
            try {
                // The session is cleared on every path, including after errors; a failure here is
                // appended instead of replacing earlier messages.
                QueryUtils.clearApexSession(connection);
            } catch (SQLException e) {
                messages.add(APEXLangMessage.builder().status(Status.Error).errorType(ErrorType.PLSQL_ERROR).message(e.getMessage())
                        .build());
            }
        }
        return messages;
    }

    /**
     * Initialises the APEX session workspace and application id using the supplied
     * workspace id, app id and deploymentFile.
     * @param connection connection
     * @param deploymentFile Any input deployment file
     * @param workspaceId optional workspace Id.
     * @param appId optional app Id
     * @return app id
     * @throws SQLException
     * @throws ApexQueryException
     */
    BigDecimal setApexSessionWorkspaceAndAppId(Connection connection, APEXLangDeploymentFile deploymentFile, BigDecimal workspaceId, BigDecimal appId) throws SQLException, ApexQueryException {
        // Sets the workspace first and then the application id, each from the explicit value or
        // from the deployment file, and returns the app id the session ended up with.
        APEXLangUtils.setApexSessionWorkspace(connection, workspaceId, null, deploymentFile);
        APEXLangUtils.SetApexSessionPropertyResult setResult = APEXLangUtils.setApexSessionApplicationId(deploymentFile, connection, appId);
        return (BigDecimal) setResult.getValue();
    }

    /**
     * Compiles the whole project from disk, ignoring open buffers, and imports only when
     * compilation has no errors. Compile errors are returned without running the importer.
     */
    List<APEXLangMessage> importApplication(Connection connection) throws SQLException, ApexQueryException {

        APEXLangCompilationResult result = compileApplication(null);

        APEXLangSyntaxError[] errors;
        if (result.getErrors().length > 0) {
            errors = result.getErrors();
        } else {
            ScriptRunnerContext context = new ScriptRunnerContext();
            APEXLangImporter importer = new APEXLangImporter(connection, context);
            try {
                APEXLangSyntaxError plsError = importer.importResult(result);
                errors = (plsError == null) ? new APEXLangSyntaxError[0] : new APEXLangSyntaxError[] { plsError };
                // Only the importer path records errors, so after a failed compile importErrors
                // keeps the result of the last import that ran.
                importErrors = errors;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        // Each error becomes an Error-status message with its file URI and range; the list
        // returned is unmodifiable.
        return Arrays.stream(errors)
                .map(e -> convertAlertToMessage(e))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Pairs an export file with the number parsed from its name, so files can be sorted and pruned
     * by that number.
     */
    private static class ExportFileInfo {
        private Path path;
        private Integer index;
    }

    /**
     * Writes the installed app to the next numbered export file and prunes older exports,
     * returning the new file's path or null when nothing was exported.
     */
    private Path exportExistingApp(Connection connection, BigDecimal appId, Path folder, Integer numberOfExportsToRetain)
            throws IOException, SQLException {
        // Export files are named f<appId>-<n>.sql, so app 100 yields names such as f100-1.sql and
        // f100-2.sql.
        String filePrefix = "f" + appId + "-";
        Pattern pattern = Pattern.compile(filePrefix + "([0-9]+)\\.sql");

        Path dirPath;
        if (folder == null) {
            dirPath = getRootPath().resolve(APEX_EXPORTS);
            // The default folder gets a README and a .gitignore only when it is first created. The
            // .gitignore pattern * tells Git to ignore everything inside the folder.
            if (!Files.exists(dirPath)) {
                Files.createDirectories(dirPath);
                StringBuilder buffer = new StringBuilder();
                buffer
                    .append("# ")
                    .append(ApexLangMessages.get("README_HEADER"))
                    .append("\n\n")
                    .append(ApexLangMessages.get("README_LINE1"))
                    .append("\n\n")
                    .append(ApexLangMessages.get("README_LINE2"));
                Files.writeString(dirPath.resolve("README.md"), buffer.toString());

                StringBuilder buffers = new StringBuilder();
                buffers
                    .append("# ")
                    .append(ApexLangMessages.get("GIT_IGNORE_COMMENT"))
                    .append("\n*");
                Files.writeString(dirPath.resolve(".gitignore"), buffers.toString());
            }
        } else {
            dirPath = folder;
        }
        // A supplied export folder is never created and must already exist.
        if (!Files.exists(dirPath)) {
            throw new FileNotFoundException(dirPath.toString());
        }
        List<ExportFileInfo> exportFileInfos = new ArrayList<>();
        Files.list(dirPath).forEach(p -> {
            Matcher matcher = pattern.matcher(p.getFileName().toString());
            if (matcher.matches()) {
                ExportFileInfo info = new ExportFileInfo();
                info.path = p;
                info.index = Integer.parseInt(matcher.group(1));
                exportFileInfos.add(info);
            }
        });

        // Sorting on the parsed number puts f100-10.sql after f100-9.sql, unlike a plain name
        // sort.
        exportFileInfos.sort(Comparator.comparing(p -> p.index));

        Integer index = 1;
        if (exportFileInfos.size() > 0) {
            // The next number is one above the highest found: with f100-1.sql and f100-3.sql
            // present, the new file is f100-4.sql.
            index = exportFileInfos.get(exportFileInfos.size() - 1).index + 1;
        }

        Path filePath = dirPath.resolve(filePrefix + index + ".sql");
        
        try {
            QueryUtils.exportApplication(connection, appId, filePath);
        } catch (SQLException e) {
            // A SQLException with vendor code 1403 makes the method return null, so no info
            // message is shown and no old export is deleted.
            if (e.getErrorCode() == 1403) {
                return null;
            }
            throw e;
        }

        // Deletes the oldest exports until fewer than the retain count remain, leaving room for
        // the new one. With a retain count of 2 and files 1, 2 and 3, files 1 and 2 go and 3 and 4
        // stay; a count of zero or less removes all older files.
        while (exportFileInfos.size() >= numberOfExportsToRetain && exportFileInfos.size() > 0) {
            ExportFileInfo info = exportFileInfos.remove(0);
            Files.delete(info.path);
        }

        return filePath;
    }

    /**
     * Writes app.id into the deployment file when it lacks one and creates .apex/apexlang.json
     * when absent, each reported as an info message or a warning.
     */
    private List<APEXLangMessage> ensureAuxiliaryFiles(Path deploymentPath, APEXLangDeploymentFile deploymentFile,
            BigDecimal appId, Connection connection) {
        ArrayList<APEXLangMessage> messages = new ArrayList<>();
        try {
            // Without an explicit deployment path, deployments/default.json under the root is
            // used: read when it exists, else created.
            if (deploymentPath == null) {
                Path root = getRootPath();
                Path deployments = root.resolve("deployments");
                Path defaultJson = deployments.resolve("default.json");
                deploymentPath = defaultJson;
                if (!deployments.toFile().exists()) {
                    Files.createDirectory(deployments);
                }
                // Without an explicit path, deployments/default.json under the root is read if
                // present, otherwise a new empty deployment file is started.
                deploymentFile = defaultJson.toFile().exists() ? new APEXLangDeploymentFile(defaultJson)
                        : new APEXLangDeploymentFile();
            }

            // An existing app.id is never overwritten; the file is rewritten only to add a missing
            // one.
            if (deploymentFile.getNumber("app.id") == null) {
                deploymentFile.setData("app.id", appId);
                Files.writeString(deploymentPath, deploymentFile.toString());
                messages.add(APEXLangMessage.builder().status(Status.Info)
                        .message(ApexLangMessages.format("DEPLOYMENT_FILE_UPDATE_MESSAGE", deploymentPath.toString())).build());
            }
        } catch (IOException e) {
            // Failures become warnings, so the import itself still counts as successful.
            messages.add(APEXLangMessage.builder().status(Status.Warning)
                        .message(ApexLangMessages.format("DEPLOYMENT_FILE_UPDATE_ERROR", deploymentPath.toString()))
                        .build());
        }

        Path root = getRootPath();
        Path dotApex = root.resolve(".apex");
        Path apexlangJson = dotApex.resolve("apexlang.json");
        try {
            if (!dotApex.toFile().exists()) {
                Files.createDirectory(dotApex);
            }
            // Created only once, recording the APEX version reported by the connection as
            // mmdVersion; an existing file is left unchanged.
            if (!apexlangJson.toFile().exists()) {
                    String mmdVersion = ApexUtil.getApexVersion(connection);
                    String json = "{\n  \"mmdVersion\": \"" + mmdVersion + "\"\n}";
                    Files.writeString(apexlangJson, json);
                messages.add(APEXLangMessage.builder().status(Status.Info)
                    .message(ApexLangMessages.format("VERSION_FILE_UPDATE_MESSAGE", apexlangJson.toString())).build());
            }
        } catch (IOException | AppNotInstalledException e) {
            messages.add(APEXLangMessage.builder().status(Status.Warning)
                    .message(ApexLangMessages.format("VERSION_FILE_UPDATE_ERROR", apexlangJson.toString()))
                    .build());
        }
        return messages;
    }

    APEXLangMessage convertAlertToMessage(APEXLangAlert alert) {
        Status status = alert instanceof APEXLangSyntaxError ? Status.Error : Status.Warning;
        ErrorType errorType =  alert instanceof APEXLangSyntaxError ? ((APEXLangSyntaxError)alert).getErrorType() : null;
        WarningType warningType = alert instanceof APEXLangWarning ? ((APEXLangWarning)alert).getWarningType() : null;
        Builder builder = APEXLangMessage.builder();
        return builder
            .status(status)
            .errorType(errorType)
            .warningType(warningType)
            .startLine(alert.getLine() - 1)
            .startCharacter(alert.getColumn())
            .filename(getUri(alert.getFilename()).toString())
            .message(alert.getMsg())
            .endLine(alert.getLine() - 1)
            .endCharacter(alert.getColumn() + alert.getOffendingSymbol().length())
            .build();
    }

    /**
     * Returns the recorded import errors whose filename equals the given one exactly, as an
     * unmodifiable list, or an empty list when none are recorded.
     */
    List<APEXLangSyntaxError> getImportErrors(String filename) {
        if (importErrors != null) {
            return Arrays.stream(importErrors)
                        .filter(e -> filename.equals(e.getFilename()))
                        .collect(Collectors.toUnmodifiableList());
        }
        return List.of();
    }
}
