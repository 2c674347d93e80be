package oracle.apexlang;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import oracle.apexlang.core.APEXLangCentralThemeLoader;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangManifest;
import oracle.apexlang.core.APEXLangManifestObject;
import oracle.apexlang.core.APEXLangNativePluginsLoader;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentRelation;
import oracle.apexlang.core.DeploymentValue;
import oracle.apexlang.core.FilePathComponentType;
import oracle.apexlang.core.Transpiler;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.MetametadataParser;
import oracle.apexlang.metametadata.Property;

public class APEXLangCompiler {

    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

    public static final Set<String> componentTypesIgnoreErrors = Set.of();
    public static final Set<String> componentTypesPLSQLWrong = Set.of();

    private Metametadata metametadata;
    private Map<Property, String> inversePropertyIdMap;
    private APEXLangNativePluginsLoader pluginsLoader;
    private Map<String, APEXLangCompilerContext> centralThemes;
    private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;
    private Map<String, FilePathComponentType> filenameComponentTypeMap;
    private Map<String, Map<String, ComponentType.Parent>> childComponentParents;

    public static final String LOV_CUSTOM_PLUGIN_PREFIX = "PLUGIN_";



    public static final String LOV_NATIVE_PLUGIN_PREFIX = "NATIVE_";

    private static final String THEME_TEMPLATE_COMPONENT = "themeTemplateComponent/";
    private static final String CUSTOM_PLUGIN_PREFIX =
            "plugin/";
    private static final String APP_TEMPLATE_COMPONENT = "appTemplateComponent/";

    public static final String APEX_VERSION = "apex_version";
    public static final String API_VERSION = "api_version";
    public static final String APP_ID = "app_id";
    public static final String DEFAULT_ID_OFFSET = "default_id_offset";
    public static final String DEFAULT_OWNER = "default_owner";
    public static final String WORKSPACE_ID = "workspace_id";

    public static final String MANIFEST_FILENAME = "config.json";

    public static final String DEFAULT_DEPLOYMENT_DIRECTORY_NAME = "deployments";
    public static final String DEFAULT_DEPLOYMENT_FILENAME = "default.json";
    public static final String DEFAULT_APEX_INFO_DIRECTORY_NAME = ".apex";
    public static final String DEFAULT_APEX_INFO_FILENAME = "apexlang.json";

    public static final String APEX_EXTENSION = ".apx";

    public static final String DEFAULT_EXT_FILE_MIME_TYPE = "application/octet-stream";
    public static final String DEFAULT_EXT_FILE_CHARSET = "utf-8";

    public static final String APP_ROOT_COMPONENT_TYPE_ID = "1000";
    public static final String APP_ROOT_COMPONENT_PATH = "application";
    public static final String APP_COMPONENT_NAME = "application";
    public static final String metaMetaDataFilePath = "apexlangmeta/apexlang_meta_data.json";
    private static final String starterAppPathPrefix = "apexlangmeta/starter-app";
    private static final String starterAppPath = "^" + starterAppPathPrefix + "/.*$";
    public static final String pluginsPath = "^apexlangmeta/native-plugins/.*/[^/.]*[.]ape?x$";
    public static final String pluginsAppPath = "^apexlangmeta/native-plugins/[^/.]*[.]ape?x$";
    public static final String centralThemesPath = "^apexlangmeta/central-themes/.*/[^/.]*[.]ape?x$";

    public static Pattern PAGE_FILENAME_PATTERN = Pattern.compile("^[pP]([0-9]+)[-_]?([^.]*)\\.apx$");

    public static String PAGE_NUMBER_DOES_NOT_MATCH = "Page number in the file does not match that in the filename";
    public static String PAGE_ALIAS_DOES_NOT_MATCH = "Page alias in the file does not match that in the filename";

    private static Pattern MLT_REGEX = APEXLangCompilerUtils.MLT_REGEX;

    private final Pattern KEY_VALUE_REGEX = APEXLangCompilerUtils.KEY_VALUE_REGEX;
    private static Map<String, APEXLangCompiler> instanceMap = new ConcurrentHashMap<>();

    private static String DEFAULT_COMPILER_VERSION = "default";

    // Compiler version -> bundled resource zip holding its metametadata, plugins and themes
    private static Map<String, String> supportedVersions = new HashMap<>() {{
                put(DEFAULT_COMPILER_VERSION, "apexlang.zip");
                put("test", "apexlang-test.zip");
                put("25.1.0-31+1770", "apexlang-25.1.0-31+1770.zip");
                put("25.1.0-31+1790", "apexlang-25.1.0-31+1790.zip");
                put("25.1.0-31+1794", "apexlang-25.1.0-31+1794.zip");
            }
    };

    private String version;

    private APEXLangCompiler() {
    }

    /**
     * Compile the file map into an APEXLangCompilationResult holding the transpiled PL/SQL
     * (null when skipTranspile is set), the errors, the warnings and the parsed components.
     *
     * @param compilerContext - object that contains cached compile items that may or may not have changed..
     *  compiler extracts required compiler elements like plugins, themes, etc. from the compilerContext
     */
    public APEXLangCompilationResult compile(
            Map<String, APEXAppFile> fileMap,
            APEXLangCompilerContext compilerContext, Map<String, DeploymentValue> deploymentInfo,
            String preImportSql, String postImportSql, boolean skipTranspile) {
        List<APEXLangSyntaxError> errors = new ArrayList<>();
        List<APEXLangWarning> warnings = new ArrayList<>();
        // With no context given, a new empty one is used, so nothing cached from an earlier
        // compile carries over.
        APEXLangCompilerContext compContext = compilerContext == null ? new APEXLangCompilerContext() : compilerContext;
        List<Component> parsedComponents = new ArrayList<>();
        Map<String, APEXAppFile> compositeFileMap = compContext.getFileMap();
        // Entries from this call replace same-named files already cached in the context, and the
        // merged map is what gets parsed, so files left out of this call are still compiled from
        // the cache.
        compositeFileMap.putAll(fileMap);
        // Only the files passed in this call lose their cached raw components, so they are parsed
        // again while the other cached files keep theirs.
        for (String filename : fileMap.keySet()) {
            compContext.getRawComponents().remove(filename);
        }
        readFileMap(compositeFileMap, compContext, APEXLangCompilerUtils.determineProjectRoot(compositeFileMap, metametadata), errors, parsedComponents, warnings);
        // Components whose type id is in componentTypesPLSQLWrong are dropped before any later
        // step, so they are never resolved, validated or transpiled. The set is empty, so nothing
        // is dropped at present.
        parsedComponents = parsedComponents.stream()
                .filter(component -> !componentTypesPLSQLWrong.contains(component.getTypeId()))
                .collect(Collectors.toList()); //handle components that cause compile errors

        // Resolve references before resolving external files and pending properties
        resolveReferences(parsedComponents, errors, compContext);

        // Resolve external files before resolving values from the metametadata
        resolveExternalFiles(parsedComponents, errors, compositeFileMap);

        // Add the defaults so that pending properties are correctly resolved
        addDefaultValues(parsedComponents, errors);

        // Try to resolve any dynamically-calculated properties immediately if possible to avoid warnings
        resolvePendingProperties(parsedComponents, warnings, errors, compContext);

        // Add the defaults again now that pending properties have been resolved
        addDefaultValues(parsedComponents, errors);

        // Deployment overrides are applied after all defaults and pending values, so an override
        // wins over a default. The checks below then see the overridden values.
        injectDeploymentInfoOverrides(parsedComponents, deploymentInfo, warnings, errors);

        // check to make sure that all of the required attributes are set
        checkChildComponents(parsedComponents, errors);
        // Required attributes and files are checked only after overrides, so a required value
        // supplied only by deployment info does not raise an error.
        checkRequiredAttributes(parsedComponents, errors);
        validateFiles(compositeFileMap, parsedComponents, errors, warnings);

        //Check uniqueness
        checkUniqueness(parsedComponents, errors);

        // With skipTranspile set, both the saved SQL artifacts and the PL/SQL are left null.
        // Errors, warnings and parsed components are still filled in.
        String savedSQLReports = skipTranspile ? null : getGeneratedSQLArtifacts(compositeFileMap);
        String plsql = skipTranspile ? null : Transpiler.transpile(parsedComponents, savedSQLReports, preImportSql, postImportSql, compContext);

        APEXLangCompilationResult result = new APEXLangCompilationResult(plsql, errors.toArray(new APEXLangSyntaxError[errors.size()]), warnings.toArray(new APEXLangWarning[warnings.size()]), parsedComponents);
        // The result is also stored on the context, so a caller that reuses the context can reach
        // the last compilation.
        compContext.setCompilationResult(result);
        return result;
    }

    @Deprecated
    public APEXLangCompilationResult compile(
            Map<String, APEXAppFile> fileMap,
            APEXLangCompilerContext compilerContext, Map<String, DeploymentValue> deploymentInfo,
            String preImportSql, String postImportSql) {
        return compile(fileMap, compilerContext, deploymentInfo, preImportSql, postImportSql, false);
    }

    /**
     * Groups components first by parent, then by type id, then by uniqueness rule, then by the key
     * built from the rule's properties. Any key shared by more than one component is a duplicate.
     * Only rules with scope "PARENT" are checked, and components whose key is null are never
     * compared.
     */
    private void checkUniqueness(List<Component> parsedComponents, List<APEXLangSyntaxError> errors) {
        // The parent object is the outermost key, so two components with equal values under
        // different parents are not duplicates.
        Map<Component, Map<String, Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>>>> uniquenessParentScopeMap = new HashMap<>();
        for (Component component : parsedComponents) {
            if (component.getComponentType().getCheckUniqueness() != null && component.getComponentType().getCheckUniqueness().length != 0) {
                if (uniquenessParentScopeMap.get(component.getParent()) == null) {
                    uniquenessParentScopeMap.put(component.getParent(), new HashMap<>());
                }
                Map<String, Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>>> uniquenessComponentTypeMap = uniquenessParentScopeMap.get(component.getParent());
                if (uniquenessComponentTypeMap.get(component.getTypeId()) == null) {
                    uniquenessComponentTypeMap.put(component.getTypeId(), new HashMap<>());
                }
                Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>> uniquenessCheckUniquenessMap = uniquenessComponentTypeMap.get(component.getTypeId());
                for (ComponentType.CheckUniqueness checkUniqueness : component.getComponentType().getCheckUniqueness()) {
                    if ("PARENT".equals(checkUniqueness.getScope())) {
                        if (uniquenessCheckUniquenessMap.get(checkUniqueness) == null) {
                            uniquenessCheckUniquenessMap.put(checkUniqueness, new HashMap<>());
                        }
                        Map<List<String>, List<Component>> uniquenessPropertyValuesMap = uniquenessCheckUniquenessMap.get(checkUniqueness);
                        List<String> unmodifiablePropertyValueList = component.createUniqueKey(checkUniqueness, metametadata);
                        if (unmodifiablePropertyValueList != null) {
                            if (uniquenessPropertyValuesMap.get(unmodifiablePropertyValueList) == null) {
                                uniquenessPropertyValuesMap.put(unmodifiablePropertyValueList, new ArrayList<>());
                            }
                            uniquenessPropertyValuesMap.get(unmodifiablePropertyValueList).add(component);
                        }
                    }
                }
            }
        }
        //Get all duplicates:
        Set<Component> duplicatedFound = new HashSet<>();
        for (Map<String, Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>>> uniquenessComponentTypeMap : uniquenessParentScopeMap.values()) {
            for (Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>> uniquenessPropertyCountMap : uniquenessComponentTypeMap.values()) {
                for (Map<List<String>, List<Component>> uniquenessPropertyValuesMap : uniquenessPropertyCountMap.values()) {
                    for (Map.Entry<List<String>, List<Component>> componentListForUniquenessCheckEntry : uniquenessPropertyValuesMap.entrySet()) {
                        List<Component> componentListForUniquenessCheck = componentListForUniquenessCheckEntry.getValue();
                        if (componentListForUniquenessCheck.size() > 1) {
                            for (Component duplicatedComponent : componentListForUniquenessCheck) {
                                if (!duplicatedFound.contains(duplicatedComponent)) {
                                    // The error text lists the shared key values, one per line.
                                    String propertyList = String.join("\n", componentListForUniquenessCheckEntry.getKey());
                                    errors.add(new APEXLangSyntaxError(duplicatedComponent, "Duplicated component within parent scope. For properties: \n" + propertyList, APEXLangSyntaxError.ErrorType.DUPLICATED_COMPONENT));
                                    duplicatedFound.add(duplicatedComponent);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public APEXLangCompilationResult compile(
            Map<String, APEXAppFile> fileMap, Map<String, DeploymentValue> deploymentInfo, APEXLangCompilerContext appCtx) {
        return compile(fileMap, appCtx, deploymentInfo,
                getMetametadata().getPreImport(), getMetametadata().getPostImport());
    }

    /**
     * Every file whose name ends with config.json is read as a manifest, and the last one that
     * parses wins. A manifest that fails to parse is only logged, and the default empty manifest
     * is kept.
     */
    @Deprecated
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext appCtx) {
        APEXLangManifest manifest = new APEXLangManifest();
        for (String filename : fileMap.keySet()) {
            if (filename.endsWith(MANIFEST_FILENAME)) {
                try {
                    String manifestFile = fileMap.get(filename).getContentString();
                    ObjectMapper mapper = new ObjectMapper();
                    APEXLangManifestObject manifestObject = mapper.readValue(manifestFile, APEXLangManifestObject.class);
                    // Pre- and post-import SQL come from the metametadata, while the manifest
                    // supplies the app-level values.
                    String importStatement = metametadata.getPreImport();
                    String endStatement = getMetametadata().getPostImport();
                    manifest = new APEXLangManifest(manifestObject.getApex_version(), manifestObject.getApi_version(), manifestObject.getApp_id(), manifestObject.getDefault_id_offset(), manifestObject.getDefault_owner(), manifestObject.getWorkspace_id(), importStatement, endStatement, filename);
                } catch (Exception x) {
                    LOGGER.warning("Error reading manifest");
                }
            }
        }
        // This passes a null deploymentInfo, so no deployment overrides are applied.
        return compile(fileMap, appCtx, null,
                manifest.getImportPlSQL(Transpiler.getCentralThemeAppId(appCtx)),
                manifest.getEndPlSQL());
    }

    /**
     * Zip entries become the file map. From there it follows the same path as compile(Map), which
     * builds the context from the files.
     */
    public APEXLangCompilationResult compile(InputStream zip) throws Exception {
        Map<String, APEXAppFile> fileMap = new FileLoader().getFilesFromZipInputStream(zip);
        return compile(fileMap);
    }

    public APEXLangCompilationResult compile(InputStream zip, Map<String, DeploymentValue> deploymentInfo) throws Exception {
        Map<String, APEXAppFile> fileMap = new FileLoader().getFilesFromZipInputStream(zip);
        return compile(fileMap, deploymentInfo);
    }

    public APEXLangCompilationResult compile(String source) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        // A lone source string is stored under a synthetic name, "file" plus the metametadata
        // extension, so it is recognised as an APEXlang file.
        fileMap.put("file" + APEXLangCompilerUtils.getFileNameExtension(getMetametadata()), new APEXAppFile(source.getBytes()));
        return compile(fileMap);
    }

    public APEXLangCompilationResult compile(String source, Map<String, DeploymentValue> deploymentInfo) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        fileMap.put("file" + APEXLangCompilerUtils.getFileNameExtension(getMetametadata()), new APEXAppFile(source.getBytes()));
        return compile(fileMap, deploymentInfo);
    }

    public APEXLangCompilationResult compile(APEXAppFile source) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        fileMap.put("file" + APEXLangCompilerUtils.getFileNameExtension(getMetametadata()), source);
        return compile(fileMap);
    }

    public APEXLangCompilationResult compile(APEXAppFile source, Map<String, DeploymentValue> deploymentInfo) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        fileMap.put("file" + APEXLangCompilerUtils.getFileNameExtension(getMetametadata()), source);
        return compile(fileMap, deploymentInfo);
    }

    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap) {
        // A context is built from the files themselves, and the pre- and post-import SQL come from
        // the metametadata.
        APEXLangCompilerContext appCtx = getCompilerContext(fileMap);
        return compile(fileMap, null, appCtx);
    }

    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap, Map<String, DeploymentValue> deploymentInfo) {
        APEXLangCompilerContext appCtx = getCompilerContext(fileMap);
        return compile(fileMap, deploymentInfo, appCtx);
    }

    /**
     * Special test case method to get an alternate instance with separate metametadata.
     */
    public static APEXLangCompiler getTestInstance(Metametadata metametadata,
                                                   Map<String, APEXLangCompilerContext> centralThemes,
                                                   APEXLangNativePluginsLoader nativePlugins) {
        APEXLangCompiler newInstance = new APEXLangCompiler();
        newInstance.setVersion("test-instance");
        newInstance.setMetametadata(metametadata);
        newInstance.setFilenameComponentTypeMap(FilePathComponentType.loadFilenameComponentTypeMap(newInstance.getMetametadata()));
        newInstance.setComponentTypeOneToOneRelationship(APEXLangCompilerUtils.getRelationComponents(newInstance.getMetametadata()));
        newInstance.setCentralThemes(centralThemes);
        newInstance.setPluginsLoader(nativePlugins);
        return newInstance;
    }

    public static APEXLangCompiler getInstance() {
        return getInstance(DEFAULT_COMPILER_VERSION);
    }

    /**
     * Both a null version and an unknown version fall back to "default". An unknown one is logged
     * as a warning and never raises an error.
     */
    public static APEXLangCompiler getInstance(String version) {
        String targetVersion = version;
        if (targetVersion == null) {
            targetVersion = DEFAULT_COMPILER_VERSION;
        }
        if (!supportedVersions.containsKey(targetVersion)) {
            LOGGER.log(Level.WARNING, "Unsupported APEXlang Compiler Version " + targetVersion + ", falling back to default");
            targetVersion = DEFAULT_COMPILER_VERSION;
        }
        // The lock-free get skips the lock once the instance exists. On a miss, computeIfAbsent
        // inside the class lock makes sure the metametadata, themes and plugins for a version are
        // loaded only once.
        APEXLangCompiler instance = instanceMap.get(targetVersion);
        if (instance == null) {
            synchronized (APEXLangCompiler.class) {
                String computedVersion = targetVersion;
                // computedVersion is a copy because targetVersion is reassigned above, and the
                // lambda needs a variable that is effectively final.
                instance = instanceMap.computeIfAbsent(computedVersion, k -> {
                    String resourceFileName = supportedVersions.get(computedVersion);
                    Metametadata metametadata = new MetametadataParser(resourceFileName).getMetametadata();
                    Map<String, Map<String, APEXAppFile>> centralThemesApxFiles = getCentralThemeApps(resourceFileName);
                    Map<String, APEXAppFile> nativePluginsApxFiles = getNativePluginsSourceCode(resourceFileName);
                    return getInstance(metametadata, centralThemesApxFiles, nativePluginsApxFiles, computedVersion);
                });
            }
        }
        return instance;
    }

    /**
     * Order matters. The metametadata is set before the filename map and relations are derived
     * from it, and the plugin and theme loaders get this instance once those fields are in place.
     */
    protected static APEXLangCompiler getInstance(Metametadata metametadata,
                                               Map<String, Map<String, APEXAppFile>> centralThemesApxFiles,
                                               Map<String, APEXAppFile> nativePluginsApxFiles,
                                               String version) {
        APEXLangCompiler newInstance = new APEXLangCompiler();
        newInstance.setVersion(version);
        newInstance.setMetametadata(metametadata);
        newInstance.setFilenameComponentTypeMap(FilePathComponentType.loadFilenameComponentTypeMap(newInstance.getMetametadata()));
        newInstance.setComponentTypeOneToOneRelationship(APEXLangCompilerUtils.getRelationComponents(newInstance.getMetametadata()));
        newInstance.setPluginsLoader(new APEXLangNativePluginsLoader(newInstance, nativePluginsApxFiles, centralThemesApxFiles));
        newInstance.setCentralThemes(new APEXLangCentralThemeLoader(newInstance, centralThemesApxFiles).getCentralThemes());
        newInstance.childComponentParents = buildChildComponentParents(metametadata);
        return newInstance;
    }

    public boolean isAPEXLangFile(String path) {
        return APEXLangCompilerUtils.isAPEXLangFile(path, metametadata);
    }

    /**
     * @deprecated Instead, please call APEXLangCompilerUtils.isAPEXLangFile()
     */
    @Deprecated
    public static boolean isAPEXLangFile(String path, Metametadata metametadata) {
        // A null path returns false instead of throwing.
        return path != null && path.endsWith(getFileNameExtension(metametadata));
    }

    /**
     * @deprecated Instead, please call APEXLangCompilerUtils.getFileNameExtension()
     */
    @Deprecated
    public static String getFileNameExtension(Metametadata metametadata) {
        return APEXLangCompilerUtils.getFileNameExtension(metametadata);
    }

    public void setFilenameComponentTypeMap(Map<String, FilePathComponentType> filenameComponentTypeMap) {
        this.filenameComponentTypeMap = filenameComponentTypeMap;
    }

    /**
     * Turns the output of a failed PL/SQL import into an APEXLangSyntaxError.
     * @deprecated Use processImportError() instead.
     */
    @Deprecated
    public static APEXLangSyntaxError parsePLSQLError(String output) {
        return Transpiler.processImportError(new APEXLangException(output), null);
    }

    /**
     * Given an exception thrown by APEX when importing the generated PLSQL,
     * produce an APEXLangSyntaxError.
     * @param exception exception thrown during PL/SQL import
     * @param result the compilation result produced by transpiler, may be null
     * @return APEXLangSyntaxError for the import error
     */
    public static APEXLangSyntaxError processImportError(Exception exception, APEXLangCompilationResult result) {
        return Transpiler.processImportError(exception, result);
    }

    /**
     * Reads only the entries that match pluginsPath or pluginsAppPath, meaning .apx or .apex files
     * under native-plugins. A missing resource or any read failure is logged, and the plugins are
     * then built from an empty map, so getInstance still succeeds.
     */
    private static Map<String, APEXAppFile> getNativePluginsSourceCode(String resourceFileName) {
        Map<String, APEXAppFile> pluginsInZip = Map.of();
        try (InputStream input = APEXLangCompiler.class.getClassLoader().getResourceAsStream(resourceFileName)) {
            // read the native plugin sources bundled in the resource zip
            List<String> filters = List.of(pluginsPath, pluginsAppPath);
            pluginsInZip = new FileLoader().getFilesFromZipInputStream(input, filters);
        } catch (Exception e) {
            // no plugins could be read, continue with an empty map
            LOGGER.warning(e.getMessage());
        }
        return getNativePluginsSourceCode(pluginsInZip);
    }
}
