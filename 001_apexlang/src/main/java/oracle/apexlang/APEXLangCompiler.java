/*
 * Compiles APEXlang source files, given as a path-to-file map, a zip stream or a single string,
 * into a component tree, errors, warnings and transpiled PL/SQL. Every compile overload ends in
 * the six-argument compile. That method parses files with the ANTLR lexer and parser, caching the
 * raw parse per filename in an APEXLangCompilerContext, and turns raw components into typed
 * Components driven by the metametadata. It then runs fixed phases: plugin reference checks,
 * external files, defaults, repeated resolution of pending properties, deployment overrides,
 * structural and required-property checks, uniqueness and transpiling. Instances are cached per
 * version key, and each holds the metametadata, derived lookups, the native plugins loader and the
 * central theme contexts.
 */
package oracle.apexlang;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import oracle.apexlang.antlr.APEXLangLexer;
import oracle.apexlang.antlr.APEXLangParser;
import oracle.apexlang.core.APEXLangArrayDataType;
import oracle.apexlang.core.APEXLangCentralThemeLoader;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangErrorListener;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangFileWriter;
import oracle.apexlang.core.APEXLangIntegerDataType;
import oracle.apexlang.core.APEXLangManifest;
import oracle.apexlang.core.APEXLangManifestObject;
import oracle.apexlang.core.APEXLangMissingRequiredPropertyError;
import oracle.apexlang.core.APEXLangNativePluginsLoader;
import oracle.apexlang.core.APEXLangReferenceDataType;
import oracle.apexlang.core.APEXLangStringDataType;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSuggestionProvider;
import oracle.apexlang.core.APEXLangSyntaxError.ErrorType;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangValidationException;
import oracle.apexlang.core.APEXLangWarning.WarningType;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.ComponentPlugin.CustomAttribute;
import oracle.apexlang.core.ComponentPlugin;
import oracle.apexlang.core.ComponentRelation;
import oracle.apexlang.core.DeploymentFileProperty;
import oracle.apexlang.core.DeploymentValue;
import oracle.apexlang.core.FilePathComponentType;
import oracle.apexlang.core.Location;
import oracle.apexlang.core.Position;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.RawParameter;
import oracle.apexlang.core.ScopeChecker;
import oracle.apexlang.core.SortedFilePaths;
import oracle.apexlang.core.Transpiler;
import oracle.apexlang.metametadata.ComponentType.ApiParameter;
import oracle.apexlang.metametadata.ComponentType.ComponentProperty;
import oracle.apexlang.metametadata.ComponentType.Parent;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.LOV;
import oracle.apexlang.metametadata.LOVValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.MetametadataParser;
import oracle.apexlang.metametadata.Property;
import oracle.apexlang.metametadata.PropertyType;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

/**
 * The APEXLangCompiler parses application source code and generates
 * the corresponding application definition.
 */
public class APEXLangCompiler {

    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

    /**
     * Component type ids whose unresolved children and invalid properties are only logged as soft
     * warnings instead of becoming errors. As declared the set is empty, so every such problem is
     * reported as an error.
     */
    public static final Set<String> componentTypesIgnoreErrors = Set.of();
    /**
     * Component type ids that compile drops from the parsed list before any later phase, including
     * transpiling. As declared the set is empty, so no component is filtered out.
     */
    public static final Set<String> componentTypesPLSQLWrong = Set.of();

    /**
     * Loaded per instance from the version's resource zip. Every lookup of component types,
     * properties, property types, groups, LOVs and mappings in this class goes through it.
     */
    private Metametadata metametadata;
    /**
     * Reverse of the metametadata property map, from Property object to property id. It is rebuilt
     * in setMetametadata and used only by the Property-keyed reference lookups; if two ids held
     * equal Property objects, the one iterated last would win.
     */
    private Map<Property, String> inversePropertyIdMap;
    private APEXLangNativePluginsLoader pluginsLoader;
    /**
     * Central theme application contexts keyed by the application id used in references.
     * getAvailableReferenceLocations reads their referencables, and a three-part reference whose
     * application id is one of these keys is accepted even when it is not numeric.
     */
    private Map<String, APEXLangCompilerContext> centralThemes;
    /**
     * Per component type id, the one-to-one related component types it may spawn. Each new
     * Component receives its entry as its possible relations, which addRelatedComponents later
     * turns into real related components.
     */
    private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;
    /**
     * Maps file paths to component types; readFileMap passes it to SortedFilePaths to identify and
     * order the source files.
     */
    private Map<String, FilePathComponentType> filenameComponentTypeMap;
    /**
     * Parent component type id, then child component type id, then that child's Parent rule. Only
     * the protected factory builds it; instances from getTestInstance leave it null, and
     * checkChildComponents then does nothing.
     */
    private Map<String, Map<String, ComponentType.Parent>> childComponentParents;

    /**
     * Prefix put before an application plugin's static id in event LOV return values;
     * resolveStaticLovs passes the same literal when collecting plugin events.
     */
    public static final String LOV_CUSTOM_PLUGIN_PREFIX = "PLUGIN_";



    /**
     * Prefix for native plugins in the same event LOV return values.
     */
    public static final String LOV_NATIVE_PLUGIN_PREFIX = "NATIVE_";

    /**
     * Key prefixes for theme template, ordinary plugin and application template component entries
     * in the plugin candidate map built in addParameterIntoComponent, which writes the same
     * literals; a plugin value in source must include its prefix.
     */
    private static final String THEME_TEMPLATE_COMPONENT = "themeTemplateComponent/";
    private static final String CUSTOM_PLUGIN_PREFIX =
            "plugin/";
    private static final String APP_TEMPLATE_COMPONENT = "appTemplateComponent/";

    /**
     * Names that match the manifest fields the deprecated compile overload reads through
     * APEXLangManifestObject.
     */
    public static final String APEX_VERSION = "apex_version";
    public static final String API_VERSION = "api_version";
    public static final String APP_ID = "app_id";
    public static final String DEFAULT_ID_OFFSET = "default_id_offset";
    public static final String DEFAULT_OWNER = "default_owner";
    public static final String WORKSPACE_ID = "workspace_id";

    /**
     * Any path ending with this name is parsed as a manifest by the deprecated compile(Map,
     * APEXLangCompilerContext).
     */
    public static final String MANIFEST_FILENAME = "config.json";

    public static final String DEFAULT_DEPLOYMENT_DIRECTORY_NAME = "deployments";
    public static final String DEFAULT_DEPLOYMENT_FILENAME = "default.json";
    public static final String DEFAULT_APEX_INFO_DIRECTORY_NAME = ".apex";
    public static final String DEFAULT_APEX_INFO_FILENAME = "apexlang.json";

    /**
     * The compile overloads take the real extension from the metametadata, through
     * APEXLangCompilerUtils.getFileNameExtension, rather than from this constant.
     */
    public static final String APEX_EXTENSION = ".apx";

    /**
     * Fallback MIME type and character set for implicitly created file components;
     * processImplicitExternalFiles writes the same literals.
     */
    public static final String DEFAULT_EXT_FILE_MIME_TYPE = "application/octet-stream";
    public static final String DEFAULT_EXT_FILE_CHARSET = "utf-8";

    /**
     * Type id treated as the application root. In resolveExternalFiles, file component types whose
     * parent is this type, or that have no parent, gather their files from the application-level
     * path rather than per parent component.
     */
    public static final String APP_ROOT_COMPONENT_TYPE_ID = "1000";
    public static final String APP_ROOT_COMPONENT_PATH = "application";
    public static final String APP_COMPONENT_NAME = "application";
    public static final String metaMetaDataFilePath = "apexlangmeta/apexlang_meta_data.json";
    private static final String starterAppPathPrefix = "apexlangmeta/starter-app";
    /**
     * Anchored regex matching every resource zip entry below the starter app folder.
     */
    private static final String starterAppPath = "^" + starterAppPathPrefix + "/.*$";
    /**
     * Matches native plugin sources at least one folder below native-plugins whose name ends in
     * .apx or .apex (the e is optional) and contains no dot before it.
     */
    public static final String pluginsPath = "^apexlangmeta/native-plugins/.*/[^/.]*[.]ape?x$";
    /**
     * Matches native plugin sources placed directly inside native-plugins, without a sub-folder.
     */
    public static final String pluginsAppPath = "^apexlangmeta/native-plugins/[^/.]*[.]ape?x$";
    /**
     * Matches central theme sources at least one folder below central-themes; getCentralThemeApps
     * uses the first of those folders as the theme application name.
     */
    public static final String centralThemesPath = "^apexlangmeta/central-themes/.*/[^/.]*[.]ape?x$";

    /**
     * Group 1 is the page number and group 2 the optional alias after an optional dash or
     * underscore. For example p12-home.apx gives 12 and home, P7.apx gives 7 and an empty alias,
     * and a name without digits after the p does not match.
     */
    public static Pattern PAGE_FILENAME_PATTERN = Pattern.compile("^[pP]([0-9]+)[-_]?([^.]*)\\.apx$");

    /**
     * Warning texts that validateFiles raises when a page file's name disagrees with the page
     * number or alias written inside it.
     */
    public static String PAGE_NUMBER_DOES_NOT_MATCH = "Page number in the file does not match that in the filename";
    public static String PAGE_ALIAS_DOES_NOT_MATCH = "Page alias in the file does not match that in the filename";

    /**
     * Matches a back-ticked multi-line value; group 1 holds the optional language tag that
     * addParameterIntoComponent checks against the property type's language.
     */
    private static Pattern MLT_REGEX = APEXLangCompilerUtils.MLT_REGEX;

    /**
     * Splits a raw parameter token into key (group 1) and value (group 2) so that separate key and
     * value ranges can be stored on the parameter.
     */
    private final Pattern KEY_VALUE_REGEX = APEXLangCompilerUtils.KEY_VALUE_REGEX;
    /**
     * One compiler per version key, filled lazily by getInstance. Because it is a
     * ConcurrentHashMap, readers can skip the class lock once an entry exists.
     */
    private static Map<String, APEXLangCompiler> instanceMap = new ConcurrentHashMap<>();

    /**
     * Key used when getInstance receives null or a version key that is not supported.
     */
    private static String DEFAULT_COMPILER_VERSION = "default";

    // Compiler version -> bundled resource zip holding its metametadata, plugins and themes
    private static Map<String, String> supportedVersions = new HashMap<>() {{
                // Keys must match exactly; any other string falls back to the default entry in
                // getInstance. The map is built with an anonymous HashMap subclass and its
                // initializer block.
                put(DEFAULT_COMPILER_VERSION, "apexlang.zip");
                put("test", "apexlang-test.zip");
                put("25.1.0-31+1770", "apexlang-25.1.0-31+1770.zip");
                put("25.1.0-31+1790", "apexlang-25.1.0-31+1790.zip");
                put("25.1.0-31+1794", "apexlang-25.1.0-31+1794.zip");
            }
    };

    /**
     * Version key this instance was built for, or test-instance for instances made by
     * getTestInstance.
     */
    private String version;

    /**
     * Private so that instances come only from the factories, which set the metametadata and every
     * lookup derived from it.
     */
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
        // Every phase appends to these two lists; they are copied into the arrays of the result
        // only at the end, so the order of entries follows the order of phases.
        List<APEXLangSyntaxError> errors = new ArrayList<>();
        List<APEXLangWarning> warnings = new ArrayList<>();
        // Without a caller context a fresh one is used, so nothing parsed in this call is cached
        // for later calls.
        APEXLangCompilerContext compContext = compilerContext == null ? new APEXLangCompilerContext() : compilerContext;
        List<Component> parsedComponents = new ArrayList<>();
        // The context's file map can already hold files, for example from getCompilerContext.
        // Merging the given files into it means a caller may pass only changed files while
        // references to the other files still resolve.
        Map<String, APEXAppFile> compositeFileMap = compContext.getFileMap();
        compositeFileMap.putAll(fileMap);
        // Dropping the cached raw parses of the incoming filenames forces those files to be lexed
        // and parsed again; files not passed in reuse their cached raw components in
        // readParameters.
        for (String filename : fileMap.keySet()) {
            compContext.getRawComponents().remove(filename);
        }
        // Parses every APEXlang file of the merged map. The project root derived from the merged
        // paths guides file identification, and the theme and global page data found are stored in
        // the context for plugin and reference lookups.
        readFileMap(compositeFileMap, compContext, APEXLangCompilerUtils.determineProjectRoot(compositeFileMap, metametadata), errors, parsedComponents, warnings);
        // With componentTypesPLSQLWrong empty as declared, this keeps every component; an id added
        // to that set removes its components before all later phases, transpiling included.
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

        // Runs after both default passes so that an override replaces a default value, and before
        // the required-property check so that an overridden value counts as present.
        injectDeploymentInfoOverrides(parsedComponents, deploymentInfo, warnings, errors);

        // check to make sure that all of the required attributes are set
        checkChildComponents(parsedComponents, errors);
        // Needs final parameter values, so it runs after defaults and deployment overrides;
        // checkChildComponents before it only counts children and ignores values.
        checkRequiredAttributes(parsedComponents, errors);
        // Only adds filename mismatch warnings for page files; it never adds errors.
        validateFiles(compositeFileMap, parsedComponents, errors, warnings);

        //Check uniqueness
        checkUniqueness(parsedComponents, errors);

        // With skipTranspile set, no PL/SQL is produced and generated SQL files are not scanned,
        // but errors, warnings and components are still complete.
        String savedSQLReports = skipTranspile ? null : getGeneratedSQLArtifacts(compositeFileMap);
        // The transpiler receives the final component list, any saved generated SQL text, the
        // import prologue and epilogue text and the context.
        String plsql = skipTranspile ? null : Transpiler.transpile(parsedComponents, savedSQLReports, preImportSql, postImportSql, compContext);

        // Lists are turned into arrays sized exactly to their contents; plsql is null when
        // transpiling was skipped.
        APEXLangCompilationResult result = new APEXLangCompilationResult(plsql, errors.toArray(new APEXLangSyntaxError[errors.size()]), warnings.toArray(new APEXLangWarning[warnings.size()]), parsedComponents);
        // The result is also stored on the context, which the caller keeps and may pass again for
        // an incremental compile.
        compContext.setCompilationResult(result);
        return result;
    }

    @Deprecated
    public APEXLangCompilationResult compile(
            Map<String, APEXAppFile> fileMap,
            APEXLangCompilerContext compilerContext, Map<String, DeploymentValue> deploymentInfo,
            String preImportSql, String postImportSql) {
        // Same as the main compile with transpiling enabled.
        return compile(fileMap, compilerContext, deploymentInfo, preImportSql, postImportSql, false);
    }

    /**
     * Groups components by parent, type id, uniqueness rule and the list of key values from
     * createUniqueKey; any group of two or more marks each member as duplicated. Only rules with
     * scope PARENT count. Top-level components share the null parent, which HashMap accepts as a
     * key. A component is reported once even if it collides under several rules, and its message
     * lists the key values of the first colliding group met in HashMap order.
     */
    private void checkUniqueness(List<Component> parsedComponents, List<APEXLangSyntaxError> errors) {
        // Nesting: parent component, then type id, then rule, then key values, then components
        // sharing those values.
        Map<Component, Map<String, Map<ComponentType.CheckUniqueness, Map<List<String>, List<Component>>>>> uniquenessParentScopeMap = new HashMap<>();
        for (Component component : parsedComponents) {
            // Types without uniqueness rules never enter the map and are never reported.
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
                        // A null key skips this rule for the component, so it can never be counted
                        // as a duplicate under it.
                        if (unmodifiablePropertyValueList != null) {
                            if (uniquenessPropertyValuesMap.get(unmodifiablePropertyValueList) == null) {
                                uniquenessPropertyValuesMap.put(unmodifiablePropertyValueList, new ArrayList<>());
                            }
                            // Example: two siblings of one type whose rule properties both read A
                            // and B share the key [A, B], so this list reaches size 2.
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
                        // A list of size 1 means the values are unique; every member of a larger
                        // list gets an error.
                        if (componentListForUniquenessCheck.size() > 1) {
                            for (Component duplicatedComponent : componentListForUniquenessCheck) {
                                // duplicatedFound keeps each component to a single error even when
                                // it collides under several rules or keys.
                                if (!duplicatedFound.contains(duplicatedComponent)) {
                                    // Key values are joined one per line after the message header.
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

    /**
     * Takes the import prologue and epilogue text from the metametadata rather than from a
     * manifest file.
     */
    public APEXLangCompilationResult compile(
            Map<String, APEXAppFile> fileMap, Map<String, DeploymentValue> deploymentInfo, APEXLangCompilerContext appCtx) {
        return compile(fileMap, appCtx, deploymentInfo,
                getMetametadata().getPreImport(), getMetametadata().getPostImport());
    }

    /**
     * Builds the import prologue and epilogue from a manifest found in the file map. Every path
     * ending in config.json is parsed; each success replaces the previous manifest, so the last
     * one iterated wins, and a failure is logged and keeps the earlier one. Without any manifest,
     * the default APEXLangManifest supplies the text. No deployment overrides are applied here.
     */
    @Deprecated
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext appCtx) {
        APEXLangManifest manifest = new APEXLangManifest();
        for (String filename : fileMap.keySet()) {
            if (filename.endsWith(MANIFEST_FILENAME)) {
                try {
                    String manifestFile = fileMap.get(filename).getContentString();
                    ObjectMapper mapper = new ObjectMapper();
                    // Jackson maps the manifest JSON onto APEXLangManifestObject; any exception is
                    // caught below.
                    APEXLangManifestObject manifestObject = mapper.readValue(manifestFile, APEXLangManifestObject.class);
                    String importStatement = metametadata.getPreImport();
                    String endStatement = getMetametadata().getPostImport();
                    manifest = new APEXLangManifest(manifestObject.getApex_version(), manifestObject.getApi_version(), manifestObject.getApp_id(), manifestObject.getDefault_id_offset(), manifestObject.getDefault_owner(), manifestObject.getWorkspace_id(), importStatement, endStatement, filename);
                } catch (Exception x) {
                    LOGGER.warning("Error reading manifest");
                }
            }
        }
        // The central theme application id held by the context is passed into the prologue text.
        return compile(fileMap, appCtx, null,
                manifest.getImportPlSQL(Transpiler.getCentralThemeAppId(appCtx)),
                manifest.getEndPlSQL());
    }

    /**
     * Reads the zip into a path-to-file map and compiles it like a file map, with a context
     * pre-built from the same files.
     */
    public APEXLangCompilationResult compile(InputStream zip) throws Exception {
        Map<String, APEXAppFile> fileMap = new FileLoader().getFilesFromZipInputStream(zip);
        return compile(fileMap);
    }

    /**
     * Same as above but also applies deployment overrides.
     */
    public APEXLangCompilationResult compile(InputStream zip, Map<String, DeploymentValue> deploymentInfo) throws Exception {
        Map<String, APEXAppFile> fileMap = new FileLoader().getFilesFromZipInputStream(zip);
        return compile(fileMap, deploymentInfo);
    }

    /**
     * A bare source string is wrapped as one file named file plus the metametadata's extension.
     * With a single file, readFileMap accepts it even when its path matches no component type.
     */
    public APEXLangCompilationResult compile(String source) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        fileMap.put("file" + APEXLangCompilerUtils.getFileNameExtension(getMetametadata()), new APEXAppFile(source.getBytes()));
        return compile(fileMap);
    }

    /**
     * Same single-file wrapping, with deployment overrides applied.
     */
    public APEXLangCompilationResult compile(String source, Map<String, DeploymentValue> deploymentInfo) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        fileMap.put("file" + APEXLangCompilerUtils.getFileNameExtension(getMetametadata()), new APEXAppFile(source.getBytes()));
        return compile(fileMap, deploymentInfo);
    }

    /**
     * Same single-file wrapping for content already held as an APEXAppFile.
     */
    public APEXLangCompilationResult compile(APEXAppFile source) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        fileMap.put("file" + APEXLangCompilerUtils.getFileNameExtension(getMetametadata()), source);
        return compile(fileMap);
    }

    /**
     * Same as above with deployment overrides.
     */
    public APEXLangCompilationResult compile(APEXAppFile source, Map<String, DeploymentValue> deploymentInfo) {
        Map<String, APEXAppFile> fileMap = new HashMap<>();
        fileMap.put("file" + APEXLangCompilerUtils.getFileNameExtension(getMetametadata()), source);
        return compile(fileMap, deploymentInfo);
    }

    /**
     * Pre-parses the files into a fresh context holding theme data and plugin children with
     * getCompilerContext, then compiles without deployment overrides.
     */
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> fileMap) {
        APEXLangCompilerContext appCtx = getCompilerContext(fileMap);
        return compile(fileMap, null, appCtx);
    }

    /**
     * Same as above but applies the given deployment overrides.
     */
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
        // Unlike getInstance, the caller supplies themes and plugins directly, the instance is not
        // cached, and childComponentParents is never built, so checkChildComponents does nothing
        // for it.
        APEXLangCompiler newInstance = new APEXLangCompiler();
        newInstance.setVersion("test-instance");
        // The metametadata must be set first: the filename map and one-to-one relations below are
        // derived from it.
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
     * Returns the cached compiler for a version key, building it on first use. Null or unknown
     * keys log a warning and use the default key. The first lookup takes no lock; on a miss, the
     * class lock plus computeIfAbsent build each instance at most once per key, and every later
     * caller gets that same instance.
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
        APEXLangCompiler instance = instanceMap.get(targetVersion);
        if (instance == null) {
            synchronized (APEXLangCompiler.class) {
                String computedVersion = targetVersion;
                // computedVersion is an effectively final copy of targetVersion so that the lambda
                // may capture it.
                instance = instanceMap.computeIfAbsent(computedVersion, k -> {
                    String resourceFileName = supportedVersions.get(computedVersion);
                    // The same resource zip is read here for the metametadata, then for the
                    // central theme sources and the native plugin sources.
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
     * Wires a full instance from parts already loaded. The metametadata is set first because the
     * filename map and relations come from it. The plugins loader and the central theme loader
     * both receive this instance while it is still being set up; the plugins loader is created and
     * set before the central themes are loaded.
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
        // Built only here; the test factory leaves it null.
        newInstance.childComponentParents = buildChildComponentParents(metametadata);
        return newInstance;
    }

    /**
     * Uses this instance's metametadata, so the accepted extension depends on the loaded version.
     */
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
        // The output text is wrapped in an APEXLangException and processed without a compilation
        // result.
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
     * Reads native plugin sources matching pluginsPath or pluginsAppPath from the version zip. If
     * the resource is missing or unreadable the message is logged and the empty starting map is
     * rekeyed, giving an empty result.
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

    /**
     * Retrieves a hash map containing the APEX file paths and their content of the given APEX Lang native plugin.
     * @param pluginsInZip A hash map containing the APEX file paths and their contents of an APEX Lang native plugin
     * @return hash map A hash map containing the parsed plugin APEX file paths as keys and their content as values. 
     */
    protected static Map<String, APEXAppFile> getNativePluginsSourceCode(Map<String, APEXAppFile> pluginsInZip) {
        // Rekeys files by dropping their first two path segments; a null input gives an empty map.
        Map<String, APEXAppFile> source = new HashMap<>();
        if(pluginsInZip != null) {
            Set<String> paths = new HashSet<>(pluginsInZip.keySet());
            for(String path : paths) {
                // drop the first two path segments
                String[] chunks = path.split("/");
                // Example: apexlangmeta/native-plugins/region/chart.apx becomes region/chart.apx,
                // and apexlangmeta/native-plugins/app.apx becomes app.apx. A path of two segments
                // or fewer yields the empty key.
                String[] subChunks = Arrays.copyOfRange(chunks, 2, chunks.length);
                String filename = String.join("/", subChunks);
                APEXAppFile content = pluginsInZip.get(path);
                source.put(filename, content);
            }
        }
        return source;
    }

    /**
     * Returns a map indicating the central theme applications and their resources.
     *
     * @param resourceFileName The name of the version-specific JAR resource file.
     * @return A map where keys are central theme application names and values are key-value pairs of filenames and file contents.
     */
    private static Map<String, Map<String, APEXAppFile>> getCentralThemeApps(String resourceFileName) {
        // Starts as an empty map so that a failed read still produces an empty result below.
        Map<String, APEXAppFile> allApxFilesInZip = Map.of();

        try (InputStream input = APEXLangCompiler.class.getClassLoader().getResourceAsStream(resourceFileName)) {
            // Same pattern as centralThemesPath.
            List<String> filters = Collections.singletonList("^apexlangmeta/central-themes/.*/[^/.]*[.]ape?x$");
            allApxFilesInZip = (new FileLoader()).getFilesFromZipInputStream(input, filters);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
        }

        return getCentralThemeApps(allApxFilesInZip);

    }

    /**
     * Returns a hash map containing the central theme application declaration, where the keys are the 
     * central theme application names and the values are the key-value pairs of the app file names/contents.
     * @param fileMap a hash map of all APEX files under directory apexlangmeta/central-themes.
     * @return A hash map containing the APEX file paths of central theme applications as keys and their contents as values. 
     */
    protected static Map<String, Map<String, APEXAppFile>> getCentralThemeApps(Map<String, APEXAppFile> fileMap) {
        // Groups central theme files by their third path segment, which names the theme
        // application; the rest of the path becomes the key inside that application. Every path
        // needs at least three segments, which the filter regex guarantees when called from the
        // resource reader.
        Map<String, Map<String, APEXAppFile>> deliveredApps = new HashMap<>();
        // A copy of the keys is iterated because each entry is removed from fileMap below; this
        // drains the caller's map, which must therefore be mutable.
        Set<String> paths = new HashSet<>(fileMap.keySet());
        for(String path : paths) {
            //  apexlangmeta/central-themes/[central-theme-app-name]/*
            String[] chunks = path.split("/");
            Map<String, APEXAppFile> appMap = deliveredApps.get(chunks[2]);
            if(appMap == null) {
                appMap = new HashMap<>();
                deliveredApps.put(chunks[2], appMap);
            }
            // Example: apexlangmeta/central-themes/themeA/theme/x.apx goes into themeA under the
            // key theme/x.apx.
            String filename = String.join("/", Arrays.copyOfRange(chunks, 3, chunks.length));
            // remove both moves the content into the application map and empties the input map as
            // it goes.
            appMap.put(filename, fileMap.remove(path));
        }
        return deliveredApps;
    }



    /**
     * Method to generate a Map of child component types, where key is the id of a parent component type and 
     * value is a Map of children component types, where key is id of a child component type and value is the 
     * ComponentType.Parent object providing the parent/child relationship.
     *
     * @param metametadata The metametadata.
     * @return A Map of child component types.
     */
    private static Map<String, Map<String, ComponentType.Parent>> buildChildComponentParents(Metametadata metametadata) {
        // Example: if types B and C both name A as parent, the result holds A mapped to B and C
        // with their Parent rules; types without a parent are skipped.
        Map<String, Map<String, ComponentType.Parent>> parents = new HashMap<>();
        for(Map.Entry<String, ComponentType> entry : metametadata.getComponentTypes().entrySet()) {
            String childComponentTypeId = entry.getKey();
            ComponentType.Parent parent = entry.getValue().getParent();
            if(parent != null) {
                String parentComponentTypeId = parent.getComponentTypeId();
                if(!parents.containsKey(parentComponentTypeId)) {
                    parents.put(parentComponentTypeId, new HashMap<>());
                }
                Map<String, ComponentType.Parent> childrenById = parents.get(parentComponentTypeId);
                childrenById.put(childComponentTypeId, parent);
            }
        }
        return parents;
    }

    /**
     * Write the starter app files, a.k.a. application blueprint, to the output directory.
     * @param version the version of the application to write.
     * @param outputPath the path to write the files to.
     * @param appNameOverride the optional name override to use for the application name in the file output.
     * @param appAliasOverride the optional alias override to use for the application alias in the file output.
     * @param parsingSchemaOverride the optional parsing schema override to use for the application parsing schema in the file output.
     * @throws IOException if reading the starter app resource or writing the files fails
     */
    public static void writeStarterAppFiles(String version, String outputPath, String appNameOverride, String appAliasOverride, String parsingSchemaOverride) throws IOException {
        // The version must be a supportedVersions key. Resource entries below the starter app
        // folder are written under outputPath, with the optional name, alias and parsing schema
        // overrides applied by APEXLangFileWriter.
        try (InputStream input = APEXLangCompiler.class.getClassLoader()
                    .getResourceAsStream(supportedVersions.get(version))) {
            List<String> filters = Collections.singletonList("^apexlangmeta/starter-app/.*$");
            APEXLangFileWriter.writeStarterAppFilesFromZipInputStream(input, filters, "apexlangmeta/starter-app", outputPath, appNameOverride, appAliasOverride, parsingSchemaOverride);
        } catch (IOException e) {
            // Read and write failures are rethrown as an IOException with a prefixed message.
            throw new IOException("Unable to write starter app files: " + e.getMessage());
        }
    }

    /**
     * Returns the version of this APEX Lang application definition.
     * @return APEX Lang version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version of the application.
     * @param version the APEX Lang application version
     */
    private void setVersion(String version) {
        this.version = version;
    }

    /**
     * Sets the metametadata and generates an inverse property ID map where the keys are the property entities in
     * the metametadata and the values are the property IDs.
     * @param metametadata the metametadata to set
     */
    private void setMetametadata(Metametadata metametadata) {
        this.metametadata = metametadata;

        // generate an inverse property ID map, where the keys are the property entities in the metametadata
        // and the values are the property IDs
        inversePropertyIdMap = new HashMap<>();
        // Rebuilt on every set so that the Property-keyed lookups match the current metametadata.
        for(Map.Entry<String, Property> propertyEntry : this.metametadata.getProperties().entrySet()) {
            inversePropertyIdMap.put(propertyEntry.getValue(), propertyEntry.getKey());
        }
    }

    /**
     * Returns the metametadata in use.
     * @return the metametadata
     */
    public Metametadata getMetametadata() {
        return metametadata;
    }

    /**
     * Collects component properties that should be emitted in generated deployment files.
     *
     * @return list of deployment-file property records.
     */
    public List<DeploymentFileProperty> getDeploymentFileProperties() {
        // Returns an immutable empty list when there is no metametadata or no component types;
        // otherwise one record per component property whose deployment-file setting has
        // isChangable TRUE.
        Metametadata metadata = getMetametadata();
        if (metadata == null) {
            return List.of();
        }

        Map<String, ComponentType> componentTypes = metadata.getComponentTypes();
        if (componentTypes == null || componentTypes.isEmpty()) {
            return List.of();
        }

        Map<String, Property> properties = metadata.getProperties();
        Map<String, Group> groups = metadata.getGroups();
        List<DeploymentFileProperty> deploymentProperties = new ArrayList<>();

        for (Map.Entry<String, ComponentType> componentEntry : componentTypes.entrySet()) {
            String componentTypeId = componentEntry.getKey();
            ComponentType componentType = componentEntry.getValue();
            // Null component types and types without properties are skipped rather than failing.
            if (componentType == null) {
                continue;
            }

            Map<String, ComponentType.ComponentProperty> componentProperties = componentType.getProperties();
            if (componentProperties == null || componentProperties.isEmpty()) {
                continue;
            }

            String componentTypeName = null;
            if (componentType.getName() != null) {
                componentTypeName = componentType.getName().getSingular();
            }

            for (Map.Entry<String, ComponentType.ComponentProperty> propertyEntry : componentProperties.entrySet()) {
                String propertyId = propertyEntry.getKey();
                ComponentType.ComponentProperty componentProperty = propertyEntry.getValue();
                if (componentProperty == null) {
                    continue;
                }

                ComponentType.DeploymentFile deploymentFile = componentProperty.getDeploymentFile();
                // Boolean.TRUE.equals treats a null flag as not changeable.
                if (deploymentFile == null || !Boolean.TRUE.equals(deploymentFile.getIsChangable())) {
                    continue;
                }

                Property property = properties != null ? properties.get(propertyId) : null;
                String propertyName = null;
                if (property != null) {
                    propertyName = property.getName();
                }
                // The global property name wins; the component-level name is only used when it is
                // missing or empty.
                if ((propertyName == null || propertyName.isEmpty()) && componentProperty.getPropertyName() != null) {
                    propertyName = componentProperty.getPropertyName();
                }

                // Get data types resolved from the property.
                PropertyType propertyType = property != null ? metametadata.getPropertyTypes().get(property.getType()) : null;
                String propertyDataType = "string"; // Default data type is string
                if (propertyType != null) {
                    propertyDataType = propertyType.getDataType();
                }

                // The component-level group id comes first, then the property's own group id.
                String groupId = componentProperty.getGroupId();
                if (groupId == null && property != null) {
                    groupId = property.getGroupId();
                }

                String propertyGroupName = null;
                Group group = (groups != null && groupId != null) ? groups.get(groupId) : null;
                if (group != null) {
                    propertyGroupName = group.getName();
                }
                // When no group is found for the id, the component property's group name is used,
                // which may itself be null.
                if (propertyGroupName == null) {
                    propertyGroupName = componentProperty.getGroupName();
                }

                ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
                // Null when the property has no API parameter.
                String apiParameterDataType = apiParameter == null ? null : apiParameter.getDataType();

                // Each record pairs the component type and property with the compiler parameter
                // name and getter API from the deployment-file setting.
                deploymentProperties.add(new DeploymentFileProperty(
                        componentTypeId,
                        componentTypeName,
                        propertyId,
                        propertyName,
                        propertyGroupName,
                        deploymentFile.getCompilerParameter(),
                        deploymentFile.getPlsqlGetterApi(),
                        propertyDataType,
                        apiParameterDataType
                ));
            }
        }

        return deploymentProperties;
    }

    /**
     * Method getBuildID().
     *
     * @return The build ID.
     */
    public String getBuildID() {
        return metametadata.getBuildID();
    }

    /**
     * Sets the plugins loader for use by the compiler. 
     * @param pluginsLoader an APEXLangNativePluginsLoader
     */
    private void setPluginsLoader(APEXLangNativePluginsLoader pluginsLoader) {
        this.pluginsLoader = pluginsLoader;
    }

    /**
     * Returns the currently used APEXLangNativePluginsLoader
     * @return APEXLangNativePluginsLoader the currently used APEXLangNativePluginsLoader
     */
    public APEXLangNativePluginsLoader getPluginsLoader() {
        return this.pluginsLoader;
    }

    /**
     * Method to get the Component Type One To One Relationship.
     *
     * @return the Component Type One To One Relationship
     */
    public Map<String, Map<String, ComponentRelation>> getComponentTypeOneToOneRelationship() {
        return componentTypeOneToOneRelationship;
    }

    /**
     * Method to set the Component Type One To One Relationship.
     *
     * @param componentTypeOneToOneRelationship The Component Type One To One Relationship to be set
     */
    public void setComponentTypeOneToOneRelationship(Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship) {
        this.componentTypeOneToOneRelationship = componentTypeOneToOneRelationship;
    }

    /**
     * Gets the central theme repository of the given compiler object.
     * 
     * @return a map whose values are the APEXLangCompilerContext of the central theme applications.
     */
    public Map<String, APEXLangCompilerContext> getCentralThemes() {
        return this.centralThemes;
    }

    /**
     * Sets the central theme repository expressed as APEX Language.
     * @param centralThemes a map whose values are the APEXLangCompilerContext of the central theme applications
     */
    public void setCentralThemes(Map<String,APEXLangCompilerContext> centralThemes) {
        this.centralThemes = centralThemes;
    }

    
    /**
     * Top-level - read parameters with a fresh compiler context
     */
    List<Component> readParameters(String source, String filename){
        // Parses one source string with a throwaway context, no file map, no parent and no child
        // files, so nothing is cached.
        return readParameters(source, filename, new ArrayList<>(), new ArrayList<>(), new APEXLangCompilerContext(), Map.of(), null, new SortedFilePaths());
    };

    /**
     * Top-level - read parameters with a fresh compiler context
     */
    List<Component> readParameters(String source, String filename, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors) {
        // Same, but keeps the caller's warning and error lists.
        return readParameters(source, filename, warnings, errors, new APEXLangCompilerContext(), Map.of(), null, new SortedFilePaths());
    };

    /**
     * Top-level read parameters for all supported component types specified in the source code. 
     * This method builds the hierarchical component model for the input.
     * @param source - String containing APEX Lang source code
     * @param filename - String with the filename to which the source provided belongs to.
     * @param warnings - List to hold any warnings generated during parsing.
     * @param errors - List to hold any errors encountered during parsing.
     * @param compilerContext - APEXLangCompilerContext for each component, with information about the parsed
     * component and the component tree, plus recognition of other context issues
     * @param fileMap the map of all the file paths able to at compile level to get their content
     * @param parentComponent the parent component for recursion level
     * @param sortedFilePaths The current file path with its component type and below its children files
     * @return A list containing the components specified in the compiled program.
     */
    List<Component> readParameters(String source, String filename, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, APEXLangCompilerContext compilerContext, Map<String, APEXAppFile> fileMap, Component parentComponent, SortedFilePaths sortedFilePaths){
        // Parses one file or reuses its cached raw parse, converts it to components under the
        // given parent, recursively reads the child files listed in sortedFilePaths, merges
        // everything in insertion order and registers this file's external identifiers as
        // referencables in the context.
        Collection<RawComponent> rawComponents;

        // remove any references from the context if this is a compilation
        compilerContext.getReferencablesMap().remove(filename);
        // if this is a recompile, check for previously parsed components (raw version)
        if(compilerContext.getRawComponents().containsKey(filename)) {
            // use previously parsed raw components if any
            rawComponents = compilerContext.getRawComponents().get(filename);
        } else {
            // if new file or changed from previous compile, lex and parse the content.
            APEXLangErrorListener errorListener = new APEXLangErrorListener(filename);

            // create CharStream that reads from provided source code
            CharStream input = CharStreams.fromString(source);

            // create a lexer that feeds off of input CharStream
            APEXLangLexer lexer = new APEXLangLexer(input);

            // remove default error listeners and add the listener for collecting errors
            lexer.removeErrorListeners();
            // Lexer and parser report to one listener, so all syntax errors carry this filename
            // and arrive in one list.
            lexer.addErrorListener(errorListener);

            // create a buffer of tokens pulled from the lexer
            CommonTokenStream tokens = new CommonTokenStream(lexer);

            // create a parser that feeds off the tokens buffer
            APEXLangParser parser = new APEXLangParser(tokens);

            // remove default error listeners and add the listener for collecting errors
            parser.removeErrorListeners();
            parser.addErrorListener(errorListener);

            // begin parsing at the program rule
            APEXLangParser.ProgramContext tree = parser.program();

            // collect the list of errors generated from lexing and parsing
            errors.addAll(errorListener.getErrors());

            // Use a listener for the parse tree
            APEXLangListener listener = new APEXLangListener(filename);
            // The walk turns the parse tree into RawComponents; errors the listener reports are
            // added after the syntax errors.
            ParseTreeWalker walker = new ParseTreeWalker();
            walker.walk(listener, tree);

            if (listener.getErrors().size() > 0) {
                errors.addAll(listener.getErrors());
            }

            // get the collection of raw components
            rawComponents = listener.getRawComponents();

            // store the raw components in the context
            compilerContext.getRawComponents().put(filename, rawComponents);
        }

        // reset the state of the pendingParameters state for each of the raw components
        // (to be resolved again)
        for(RawComponent rawComponent : rawComponents) {
            // Cached raw components keep state from earlier compiles; resetting makes every raw
            // parameter pending again so each one is applied to the new Component objects.
            rawComponent.initPendingParameters();
        }

        //Convert Parsed components to semantic objects components
        List<Component> parsedComponents =  convertRawComponentsToComponents(rawComponents, warnings, errors, filename, compilerContext, parentComponent);

        //Now iterating parsedComponents for all the children declarated in parent deployment file, generating the relationship
        if(sortedFilePaths.getChildrenFiles().size() > 0) {
            // Child files attach to the first component of this file whose type matches the type
            // recorded for the file path; if none matches, the children are read with a null
            // parent.
            Component parent = null;
            for (Component currComponent : parsedComponents) {
                if (currComponent.getTypeId().equals(sortedFilePaths.getComponentTypeId())){
                    parent = currComponent;
                    break;
                }
            }

            for (SortedFilePaths childrenFilePath: sortedFilePaths.getChildrenFiles()) {
                String childrenFilename = childrenFilePath.getFilePath();
                // Each child file must be present in fileMap; it is read recursively with its own
                // SortedFilePaths, so grandchild files are handled the same way.
                List<Component> childrenComponents = readParameters(fileMap.get(childrenFilename).getContentString(), childrenFilename, warnings, errors, compilerContext, fileMap, parent, childrenFilePath);
                parsedComponents.addAll(childrenComponents);
            }
        }

        //sorting list by insertion order
        parsedComponents = parsedComponents.stream().sorted(Comparator.comparing(Component::getInsertOrder)).toList();

        //updating references (external identifier on same deployment file) to be taken
        Map<String, Map<String, Set<ComponentParameter>>> referencables = new HashMap<>();

        // Only identifiers owned by components of this file are registered, since child files
        // register theirs under their own filenames during recursion. Layout: type id, then
        // identifier, then parameters; two same-type components with one identifier share a set.
        for (Component component: parsedComponents) {
            String componentExternalIdentifierPropertyId = component.getExternalIdentifierPropertyId();
            ComponentParameter externalIdentifierParameter = component.getParameters().get(componentExternalIdentifierPropertyId);
            if(externalIdentifierParameter!= null){
                if(filename.equals(externalIdentifierParameter.getComponent().getFilename())){
                    Map<String, Set<ComponentParameter>> componentTypeDependencies = referencables.get(component.getTypeId());
                    if(componentTypeDependencies == null){
                        componentTypeDependencies = new HashMap<>();
                        referencables.put(component.getTypeId(), componentTypeDependencies);
                    }
                    // The identifier text is the reference key; for example a reference written
                    // @name is looked up under name.
                    String externalIdentifier = externalIdentifierParameter.getData().toString();
                    if(!componentTypeDependencies.containsKey(externalIdentifier)){
                        componentTypeDependencies.put(externalIdentifier, new HashSet<>());
                    }
                    componentTypeDependencies.get(externalIdentifier).add(externalIdentifierParameter);
                }
            }
        }


        // put the map of parsed referencables relations into the context
        if(!referencables.isEmpty())
            compilerContext.getReferencablesMap().put(filename, referencables);

        // The list comes from Stream.toList, so callers receive an unmodifiable list.
        return parsedComponents;
    }

    /**
     * Resolves a raw component's type name to a type id and the component it attaches to. No
     * candidate gives null; a single candidate without a parent is taken directly. Otherwise each
     * candidate is tried against the given parent, or against the file path when there is none,
     * and then against the parent's related components, so a child can attach to a related
     * component of its written parent. The first match wins.
     */
    private ComponentFoundResult findComponentForName(RawComponent rawComponent, Component parentComponent) {
        Collection<String> candidates = APEXLangCompilerUtils.findComponentsWithName(rawComponent.getComponentTypeName(), metametadata);
        if(candidates.size()==0) return null; // not found by componentTypeName
        // A single candidate with a parent still goes through the loop, so the parent must be
        // valid for it.
        if(candidates.size()==1 && parentComponent==null) return new ComponentFoundResult(candidates.iterator().next(),null); // found unique component
        for (String componentTypeId: candidates ) { // found multiple matches on componentTypeName
            ComponentType componentType = getMetametadata().getComponentTypes().get(componentTypeId);           
           
            // check if it matches with a direct parent or a parent from a depending on components
            if(matchCandidateWithComponentType(componentTypeId, rawComponent.getFilename(), parentComponent, componentType)) {
                return new ComponentFoundResult(componentTypeId, parentComponent);
            }

            // as there was not possible to match with a direct parent, extract the actual parent from all components with the same type with the goal to 
            // check if the component matches its grandparent.
            // we search for actual component type, as the current component could be a descendant several levels of indentation
            Collection<Component> relatedComponents = (parentComponent != null) ? parentComponent.getRelatedComponentsFound() : new ArrayList<>();

            // Related components come from the written parent; without a parent this list is
            // empty.
            for (Component relatedComponent: relatedComponents) {
                if(matchCandidateWithComponentType(componentTypeId, rawComponent.getFilename(), relatedComponent, componentType)) {
                    return new ComponentFoundResult(componentTypeId, relatedComponent);
                }
            }
        }

        // No candidate fits this parent or file; the caller then reports the component as not
        // found.
        return null;
    }

    /**
     * Pairs the chosen type id with the component that becomes the parent, which may differ from
     * the parent written in source.
     */
    private static class ComponentFoundResult {
        private String componentTypeId;
        private Component parent;

        public ComponentFoundResult(String componentTypeId, Component parent) {
            this.componentTypeId = componentTypeId;
            this.parent = parent;
        }

        public String getComponentTypeId() {
            return componentTypeId;
        }

        public Component getParent() {
            return parent;
        }
    }

    /**
     * Without a parent, a candidate matches when the filename fits its file path pattern; with a
     * parent, only types that declare a parent can match, through isValidParent.
     */
    private boolean matchCandidateWithComponentType(String componentTypeId, String filename, Component parentComponent, ComponentType componentType) {
        if(parentComponent == null) {
            if(APEXLangCompilerUtils.matchCandidateWithFilename(filename, componentType.getFilePath(), metametadata)){
                return true;
            }
        } else if(componentType.getParent() != null) {
            boolean match = isValidParent(parentComponent, componentType);
            if(match){
                return true;
            }
        }
        return false;
    }

    /**
     * The declared parent type must equal the parent's type; then any dependingOn rule on the
     * relation is evaluated against the parent's parameters, so one type name can map to different
     * types depending on parent values.
     */
    private boolean isValidParent(Component parentComponent, ComponentType componentType){
        // can match with a direct parent
        boolean isValid = componentType.getParent().getComponentTypeId().equals(parentComponent.getTypeId());

        if(!isValid) return isValid;

        // if parent has property that assign depending on restriction, evaluate to validate the match
        if(componentType.getParent().getDependingOn() != null) {
            isValid = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(parentComponent, componentType.getParent().getDependingOn(), metametadata);
        }

        return isValid;
    }


    /**
     * Converts Raw Parsed components to the corresponding compiled Components.
     * 
     * @param rawComponents the raw components to be processed
     * @param warnings - List to hold any warnings generated during parsing.
     * @param errors - List to hold any errors encountered during parsing.
     * @return the list of components
     */
    private List<Component> convertRawComponentsToComponents(Collection<RawComponent> rawComponents, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, String filename, 
            APEXLangCompilerContext appCtx, Component parentFromDifferenteSourceFile) {

        // ArrayList to hold component objects
        List<Component> parsedComponents = new ArrayList<>();

        //Create a lookup map for the raw components with the actual parsed ones
        Map<RawComponent, Component> componentLookUpMap = new HashMap<>();

        // Converting raw components (phase 1 processing of raw source ast)
        for (RawComponent rawComponent : rawComponents) {
            // Each raw component is converted on its own; any exception becomes one
            // INVALID_PROPERTY error for it and the loop goes on with the next.
            try {
                //Resolve the parent: the raw parent in this file, otherwise the parent from another source file
                RawComponent rawParent = rawComponent.getParent();
                Component parentComponent = parentFromDifferenteSourceFile;
                // Raw parents must come earlier in the collection so they are already in the
                // lookup map; a parent whose conversion failed is missing there, so its children
                // get a null parent.
                if (rawParent != null) {
                    parentComponent = componentLookUpMap.get(rawParent);
                }
                
                //Creating a component for each raw component
                ComponentFoundResult componentFound = findComponentForName(rawComponent, parentComponent);

                if(componentFound == null) {
                    // The soft skip applies only when the parent type is in
                    // componentTypesIgnoreErrors, which is empty as declared.
                    if(parentComponent!= null && componentTypesIgnoreErrors.contains(parentComponent.getTypeId())) {
                        LOGGER.warning("Error on: " + filename + " for component " + rawComponent.getComponentTypeName() +  " (soft error): Not found children for " + parentComponent.getName() + " L" + rawComponent.getLine());
                        continue;
                    }
                    // Caught below and reported at the component's identifier range.
                    throw new Exception("Component: " + rawComponent.getComponentTypeName() +  " not found");
                }
                // checking if child component error are ignorables
                Boolean ignoreErrors = componentTypesIgnoreErrors.contains(componentFound.getComponentTypeId());

                ComponentType compType = metametadata.getComponentTypes().get(componentFound.getComponentTypeId());

                // Parameters are first applied inside this call, with the parent written in
                // source.
                Component parsedComponent = createComponentFromRawComponent(rawComponent, componentFound.getComponentTypeId(), compType, parentComponent, appCtx, ignoreErrors, warnings, errors);
               
                // The recorded parent is the one findComponentForName matched, possibly a related
                // component of the written parent; that component also lists this one among its
                // children.
                parsedComponent.setParent(componentFound.getParent());
                if(componentFound.getParent() != null) {
                    componentFound.getParent().addChildren(parsedComponent);
                }

                // propagates the plugin properties of the found parent to the created component
                if(compType.getPlugin() != null && compType.getPlugin().getComponentTypeId() != null) {
                    String requiredTypeId = compType.getPlugin().getComponentTypeId();
                    Component ancestor = componentFound.getParent();
                    // Walks up to the ancestor whose type the plugin definition names; if there is
                    // none, no plugin is attached.
                    while (ancestor != null && !requiredTypeId.equals(ancestor.getTypeId())) {
                        ancestor = ancestor.getParent();
                    }
                    if(ancestor != null) {
                        ComponentPlugin componentPlugin = ancestor.getComponentPlugin();
                        if(componentPlugin != null) {
                            // Reuses the ancestor's plugin component, genealogy, plugin type and
                            // native and central flags, but with this type's plugin definition, so
                            // custom attributes for this type are looked up.
                            parsedComponent.setComponentPlugin(new ComponentPlugin(componentPlugin.getPlugin(), componentPlugin.getAllPluginsTreeGenealogy(), compType.getPlugin(), componentPlugin.getPluginType(), metametadata, componentPlugin.isNativePlugin(), componentPlugin.isCentral()));
                        }
                    }
                }

                // Added before the steps below, so related components appended during parameter
                // processing follow it in the list, and it is put in the lookup map for later
                // children.
                parsedComponents.add(parsedComponent);

                // Add this component lookup map
                componentLookUpMap.put(rawComponent, parsedComponent);

                //Add external identifier
                addExternalIdentifier(parsedComponent, rawComponent);

                //putting default value in the component
                addDefaltToCurrentComponent(parsedComponent);

                // Adding parameters
                addComponentParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors, warnings, errors, parsedComponents, appCtx , true);

            } catch (Exception e) { 
                // Without an identifier range, the error spans the whole raw component.
                Range externalIdentifierRange = rawComponent.getExternalIdentifierRange();
                if(externalIdentifierRange == null){
                    externalIdentifierRange = new Range(rawComponent.getRangeStart(), rawComponent.getRangeEnd());
                }

                errors.add(new APEXLangSyntaxError(rawComponent.getLine(),rawComponent.getColumn(),
                    "Invalid property: " + rawComponent.getExternalIdentifierValue() + "\n" + e.getMessage(),
                    externalIdentifierRange.getStart(),
                        rawComponent.getExternalIdentifierValue(), 
                        externalIdentifierRange.getStart(), 
                        externalIdentifierRange.getEnd(), filename, APEXLangSyntaxError.ErrorType.INVALID_PROPERTY, null  ));

                
            }
        }
        return parsedComponents;
    }

        /**
         * Adds defaults for plugin custom attributes that are missing, required and have a
         * default, when the attribute is visible, has no pending raw value and none of its
         * depending-on values are pending. Before the visibility check, the first condition's
         * attribute is defaulted so the rule has a value to test. A metametadata error is logged
         * and ends the loop over the remaining attributes.
         */
        private void addDefaultValuesForPlugin(Component parsedComponent) {
            try {
                ComponentPlugin plugin = parsedComponent.getComponentPlugin();
                if (plugin != null) {
                    for (ComponentPlugin.CustomAttribute customAttribute : plugin.getCustomAttributes(parsedComponent)) {
                        String propertyId = customAttribute.getStaticId();
                        ComponentParameter parameterCustomAttribute = parsedComponent.getParameters().get(propertyId);
                        boolean isRequired = parsedComponent.isPropertyRequired(propertyId, true, metametadata);
                        if (parameterCustomAttribute == null && isRequired && customAttribute.getComponentProperty().getDefaultValue() != null) {
                            if (customAttribute.getComponentProperty().getDependingOn() != null) {
                                if (customAttribute.getComponentProperty().getDependingOn().getConditions() != null &&
                                        customAttribute.getComponentProperty().getDependingOn().getConditions().length > 0) {
                                    String customAttributePropertyId = customAttribute.getComponentProperty().getDependingOn().getConditions()[0].getPluginAttributeStaticId();
                                    // Only the first condition's plugin attribute is defaulted
                                    // here.
                                    addDefaultValueRecursiveForDependsOn(parsedComponent, customAttributePropertyId, true, parsedComponent.getTypeId());
                                }
                            }

                            if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(parsedComponent, customAttribute.getComponentProperty().getDependingOn(), metametadata)) {
                                // A value still pending in the source must win, so no default is
                                // written now.
                                if (!APEXLangCompilerUtils.pendingRawParameter(parsedComponent, parsedComponent.getTypeId(), null, propertyId, metametadata)) {
                                    // Visibility depends on values still pending, so it cannot be
                                    // decided yet.
                                    if (!APEXLangCompilerUtils.hasPendingRawParameters(parsedComponent, customAttribute.getComponentProperty().getDependingOn(), metametadata)) {
                                        ComponentType.ComponentProperty componentProperty = customAttribute.getComponentProperty();
                                        ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
                                        String dataType = apiParameter == null ? null : apiParameter.getDataType();
                                        String value = componentProperty.getDefaultValue();
                                        String yesValue = customAttribute.getProperty().getYesValue();
                                        String noValue = customAttribute.getProperty().getNoValue();
                                        PropertyType propertyType =
                                                metametadata
                                                        .getPropertyTypes()
                                                        .get(customAttribute.getProperty().getType());
                                        String propertyDataType = "string";
                                        if (propertyType != null) {
                                            propertyDataType = propertyType.getDataType();
                                        }
                                        if ("boolean".equals(propertyDataType) && componentProperty.getDefaultValue() != null) {
                                            // Booleans are stored as true or false: a default
                                            // equal to the attribute's yes value gives true,
                                            // anything else false.
                                            value = componentProperty.getDefaultValue().equals(yesValue) ? "true" : "false";
                                        }

                                        // The parameter spans the whole component range because it
                                        // has no source text.
                                        parsedComponent.addParameter(propertyId,
                                                new ComponentParameter(parsedComponent,
                                                        APEXLangDataTypeFactory.createDataType(
                                                                      value,
                                                                      propertyDataType,
                                                                      yesValue, noValue,
                                                                      dataType,
                                                                      false,
                                                                      ""),
                                                        parsedComponent.getRange().getStart(), parsedComponent.getRange().getEnd(),
                                                        parsedComponent.getRange().getStart(), parsedComponent.getRange().getEnd(),
                                                            parsedComponent.getLine(), parsedComponent.getColumn(),
                                                            false, true, customAttribute.getProperty(), true, false, componentProperty, null
                                                ));
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (APEXLangException x) {
                LOGGER.warning("There is a issue with APEXlang metametadata");
            }
        }

        /**
         * Stores the identifier written after the component's type name as its external identifier
         * parameter, typed by the identifier property's type and the API data type, string when
         * absent. It goes straight into the parameters map rather than through addParameter, with
         * key and value ranges taken from the raw component. Types without an identifier property
         * and raw components without an identifier get nothing.
         */
        private void addExternalIdentifier(Component parsedComponent, RawComponent rawComponent) throws APEXLangException {
            if (rawComponent.getExternalIdentifierRange() != null) {
                String externalIdentifierPropertyId = parsedComponent.getComponentType().getExternalIdentifierPropertyId();
                if (externalIdentifierPropertyId != null) {
                    Property property =
                            metametadata
                                    .getProperties()
                                    .get(externalIdentifierPropertyId);
                    PropertyType propertyType =
                            metametadata
                                    .getPropertyTypes()
                                    .get(property.getType());

                    ComponentType.ComponentProperty componentProperty = parsedComponent.getComponentType().getProperties().get(externalIdentifierPropertyId);
                    ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
                    String dataType = apiParameter == null ? null : apiParameter.getDataType();
                    if(dataType == null)
                        dataType = "string";
                    APEXLangDataType data = APEXLangDataTypeFactory.createDataType(rawComponent.getExternalIdentifierValue(), propertyType.getDataType(), "", "", dataType,false,
                            "");
                    ComponentParameter externalIdentifierParameter = new ComponentParameter(
                            parsedComponent, data,
                            rawComponent.getExternalIdentifierKeyRange().getStart(),
                            rawComponent.getExternalIdentifierKeyRange().getEnd(),
                            rawComponent.getExternalIdentifierValueRange().getStart(),
                            rawComponent.getExternalIdentifierValueRange().getEnd(),
                            rawComponent.getLine(),
                            rawComponent.getColumn(),
                            true,
                            false,
                            property,
                            false,
                            true,
                            componentProperty,
                            null
                    );
                    parsedComponent.getParameters().put(parsedComponent.getComponentType().getExternalIdentifierPropertyId(), externalIdentifierParameter);
                }
            }
        }

    /**
     * Creates each possible one-to-one related component that does not exist yet and whose
     * dependingOn rule holds on this component. Existing relations are skipped, so repeated calls
     * add only those that became visible as more values were known. Each new component gets this
     * one as parent, inherits its plugin when both define one, and receives defaults at once.
     */
    private void addRelatedComponents(Component parsedComponent) {
        if (parsedComponent.getPossibleComponentRelations() != null &&
                parsedComponent.getPossibleComponentRelations().size() > 0) {
            for (Map.Entry<String, ComponentRelation> componentOneToOneEntry :
                    parsedComponent.getPossibleComponentRelations().entrySet()) {
                String componentOneToOneId = componentOneToOneEntry.getKey();
                if (parsedComponent.getRelatedComponentsFoundMap().get(componentOneToOneId) != null) {
                    continue;
                }
                ComponentRelation componentOneToOne = componentOneToOneEntry.getValue();
                boolean match = true;
                // A relation with no conditions counts as always visible.
                if (componentOneToOne.getDependingOn() != null &&
                        componentOneToOne.getDependingOn().getConditions().length > 0) {
                    match &= APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                            parsedComponent,
                            componentOneToOne.getDependingOn(),
                            metametadata);
                }
                if (match) {
                    ComponentType componentType = componentOneToOne.getComponentType();
                    Component component = new Component(
                            componentOneToOneId,
                            componentType,
                            componentType.getParent().getComponentTypeId(),
                            parsedComponent,
                            new ArrayList<>(),
                            componentTypeOneToOneRelationship.get(componentOneToOneId)
                    );
                    component.setParent(parsedComponent);
                    if(parsedComponent.getComponentPlugin() != null
                       && componentType.getPlugin() != null) {
                        ComponentPlugin parentPlugin = parsedComponent.getComponentPlugin();
                        component.setComponentPlugin(new ComponentPlugin(parentPlugin.getPlugin(),
                                parentPlugin.getAllPluginsTreeGenealogy(), componentType.getPlugin(),
                                parentPlugin.getPluginType(),
                                this.metametadata, parentPlugin.isNativePlugin(), parentPlugin.isCentral()));
                    }

                    addDefaltToCurrentComponent(component);

                    // Keyed by type id, the same key the skip check above reads.
                    parsedComponent.getRelatedComponentsFoundMap().put(component.getTypeId(), component);
                }
            }
        }
    }


    /**
     * Tries each pending raw parameter once; handled ones are marked compiled and leave the
     * pending set, which is returned. A false from addParameterIntoComponent leaves a parameter
     * pending for a later pass.
     */
    private Collection<RawParameter> addParametersFromRawComponent(
            Component parsedComponent,
            RawComponent rawComponent,
            boolean ignoreErrors,
            List<APEXLangWarning> warnings,
            List<APEXLangSyntaxError> errors,
            boolean finalPass,
            APEXLangCompilerContext appCtx
    ) {
        for (RawParameter rawParameter : rawComponent.getPendingRawParameters()) {
            if(addParameterIntoComponent(
                    parsedComponent, rawParameter, warnings, errors,
                    rawComponent.getFilename(),
                    finalPass, ignoreErrors,
                    appCtx)) {
                rawComponent.rawParameterCompiled(rawParameter);
            }
        }
        return rawComponent.getPendingRawParameters();
    }

    /**
     * Repeats parameter passes, refreshing defaults after each, until a pass leaves the pending
     * count unchanged. Example: previous starts at -1; the first pass may leave 5 pending, the
     * next 2, the next 2 again, and 2 is returned. Defaults are refreshed because a new value can
     * make a defaulted property visible, which can make a pending parameter resolvable.
     */
    private Collection<RawParameter> addAndExhaustParametersFromRawComponent(
            Component parsedComponent,
            RawComponent rawComponent,
            boolean ignoreErrors,
            List<APEXLangWarning> warnings,
            List<APEXLangSyntaxError> errors,
            APEXLangCompilerContext appCtx
    ) {
        Collection<RawParameter> rawParametersForNextPass = new ArrayList<>();
        // Starting at -1 guarantees at least one pass even when nothing is pending.
        int previousRawParametersSize = -1;
        addDefaltToCurrentComponent(parsedComponent);
        addDefaultValuesForPlugin(parsedComponent);
        while (rawParametersForNextPass.size() != previousRawParametersSize) {
            previousRawParametersSize = rawParametersForNextPass.size();
            rawParametersForNextPass = addParametersFromRawComponent(
                    parsedComponent, rawComponent, ignoreErrors, warnings, errors, false,
                    appCtx
            );
            addDefaltToCurrentComponent(parsedComponent);
            addDefaultValuesForPlugin(parsedComponent);
        }
        return rawParametersForNextPass;
    }

    /**
     * Fills defaults on the component and on two levels of its related components, then exhausts
     * pending parameters once more; used as the last attempt in
     * addComponentParametersFromRawComponent.
     */
    private Collection<RawParameter> addAndExhaustParametersFromRawComponentAndAddDefaults(
            Component parsedComponent,
            RawComponent rawComponent,
            boolean ignoreErrors,
            List<APEXLangWarning> warnings,
            List<APEXLangSyntaxError> errors,
            APEXLangCompilerContext appCtx
    ) {
        addDefaltToCurrentComponent(parsedComponent);

        // First level: related components of this component.
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            ComponentType oneToComponentType = metametadata
                    .getComponentTypes().get(oneToOneComponent.getTypeId());
            Set<String> componentPropertyIds = oneToComponentType.getProperties().keySet();
            addDefaultValuesForPlugin(oneToOneComponent);
            for (String componentPropertyId : componentPropertyIds) {
                addDefaultValueRecursiveForDependsOn(oneToOneComponent,
                        componentPropertyId, false, oneToOneComponent.getTypeId());
            }
        }
        // Second level: related components of each related component.
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                ComponentType oneToOneToOneComponentType = metametadata
                        .getComponentTypes().get(oneToOneToOneComponent.getTypeId());
                Set<String> componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();
                addDefaultValuesForPlugin(oneToOneToOneComponent);
                for (String componentPropertyId : componentPropertyIds) {
                    addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent,
                            componentPropertyId, false, oneToOneToOneComponent.getTypeId());
                }
            }
        }

        return addAndExhaustParametersFromRawComponent(
                parsedComponent,
                rawComponent,
                ignoreErrors,
                warnings,
                errors,
                appCtx
        );
    }

        /**
         * One level deeper than addRelatedComponents: creates the missing, visible relations of
         * each related component. The plugin copied is the top component's, and no defaults are
         * added here; callers add them afterwards.
         */
        private void addRelatedToRelatedComponents(Component parsedComponent) {
            for (Component relatedComponent : parsedComponent.getRelatedComponentsFound()) {
                if (relatedComponent.getPossibleComponentRelations() == null) {
                    continue;
                }
                for (Map.Entry<String, ComponentRelation> componentOneToOneEntry :
                        relatedComponent.getPossibleComponentRelations().entrySet()) {
                    String componentOneToOneId = componentOneToOneEntry.getKey();
                    if (relatedComponent.getRelatedComponentsFoundMap().get(componentOneToOneId) != null) {
                        continue;
                    }
                    ComponentRelation componentOneToOne = componentOneToOneEntry.getValue();
                    boolean match = true;
                    if (componentOneToOne.getDependingOn() != null &&
                            componentOneToOne.getDependingOn().getConditions().length > 0) {
                        match &= APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
                                relatedComponent,
                                componentOneToOne.getDependingOn(),
                                metametadata);
                    }
                    if (match) {
                        ComponentType componentType = componentOneToOne.getComponentType();
                        Component component = new Component(
                                componentOneToOneId,
                                componentType,
                                componentType.getParent().getComponentTypeId(),
                                relatedComponent,
                                new ArrayList<>(),
                                componentTypeOneToOneRelationship.get(componentOneToOneId)
                        );
                        component.setParent(relatedComponent);
                        if(parsedComponent.getComponentPlugin() != null
                           && componentType.getPlugin() != null) {
                            ComponentPlugin parentPlugin = parsedComponent.getComponentPlugin();
                            component.setComponentPlugin(new ComponentPlugin(parentPlugin.getPlugin(),
                                    parentPlugin.getAllPluginsTreeGenealogy(), componentType.getPlugin(),
                                    parentPlugin.getPluginType(),
                                    this.metametadata, parentPlugin.isNativePlugin(), parentPlugin.isCentral()));
                        }
                        relatedComponent.getRelatedComponentsFoundMap().put(component.getTypeId(), component);
                    }
                }
            }
        }

    /**
     * Tries a default for every property of the component's type; each call returns early when the
     * value exists or is still pending.
     */
    private void addDefaltToCurrentComponent(
            Component parsedComponent
    ) {
        Set<String> componentPropertyIds = parsedComponent.getComponentType().getProperties().keySet();
        for (String componentPropertyId : componentPropertyIds) {
            addDefaultValueRecursiveForDependsOn(parsedComponent, componentPropertyId,
                    false, parsedComponent.getTypeId());
        }
    }

    private void addComponentParametersFromRawComponent(
            Component parsedComponent,
            RawComponent rawComponent,
            boolean ignoreErrors,
            List<APEXLangWarning> warnings,
            List<APEXLangSyntaxError> errors,
            List<Component> parsedComponents,
            APEXLangCompilerContext appCtx,
            boolean finalPass
    ) throws APEXLangException {
        // First level:
        Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(
                parsedComponent, rawComponent, ignoreErrors, warnings, errors,
                appCtx
        );
            // Add and exhaust default parameters
        addDefaltToCurrentComponent(parsedComponent);
        // Plugin defaults become possible once the first pass has chosen the plugin.
        addDefaultValuesForPlugin(parsedComponent);

        // Needs the defaults just added, because relation visibility is evaluated from parameter
        // values.
        addRelatedComponents(parsedComponent);
        // Second level:
        // Pass #1:
        rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent,
                ignoreErrors, warnings, errors, appCtx);
        // Called again since the second pass may have set values that make more relations visible;
        // existing ones are skipped.
        addRelatedComponents(parsedComponent);
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            // Related components are not produced by the parser, so they are appended here to
            // reach later phases and the transpiler.
            parsedComponents.add(oneToOneComponent);
            ComponentType oneToComponentType = metametadata
                    .getComponentTypes().get(oneToOneComponent.getTypeId());
            Set<String> componentPropertyIds = oneToComponentType.getProperties().keySet();
            addDefaultValuesForPlugin(oneToOneComponent);
            for (String componentPropertyId : componentPropertyIds) {
                addDefaultValueRecursiveForDependsOn(oneToOneComponent,
                        componentPropertyId, false, oneToOneComponent.getTypeId());
            }
        }
        addRelatedToRelatedComponents(parsedComponent);

        // Pass #2:
        // Refresh new level for visible default values:
        for (Component oneToOneComponent : parsedComponent.getRelatedComponentsFound()) {
            for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                // Second-level related components are appended too, after their parents.
                parsedComponents.add(oneToOneToOneComponent);
                ComponentType oneToOneToOneComponentType = metametadata
                        .getComponentTypes().get(oneToOneToOneComponent.getTypeId());
                Set<String> componentPropertyIds = oneToOneToOneComponentType.getProperties().keySet();
                addDefaultValuesForPlugin(oneToOneToOneComponent);
                for (String componentPropertyId : componentPropertyIds) {
                    addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent,
                            componentPropertyId, false, oneToOneToOneComponent.getTypeId());
                }
            }
        }

        // Pass #3:
        rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent,
                rawComponent, ignoreErrors, warnings, errors, appCtx);
        // Nothing is left pending, so the defaults-refresh pass is skipped.
        if(rawParametersToReview.size() == 0) {
            return;
        }

        // Whatever still remains stays pending on the raw component for resolvePendingProperties.
        rawParametersToReview = addAndExhaustParametersFromRawComponentAndAddDefaults(
                parsedComponent,
                rawComponent,
                ignoreErrors,
                warnings,
                errors,
                appCtx
        );
    }

    /**
     * Builds the Component with its possible one-to-one relations and immediately applies as many
     * raw parameters as can be resolved; root types get an empty parent type id.
     */
    private Component createComponentFromRawComponent(
            RawComponent rawComponent,
            String componentTypeId,
            ComponentType compType,
            Component parent,
            APEXLangCompilerContext appCtx,
            boolean ignoreErrors,
            List<APEXLangWarning> warnings,
            List<APEXLangSyntaxError> errors
    ) {
        String parentTypeId = compType.getParent() != null ?
                              compType.getParent().getComponentTypeId() : "";
        Component parsedComponent = new Component(componentTypeId, compType, parentTypeId,
                                                  rawComponent, parent,
                                                  componentTypeOneToOneRelationship.get(componentTypeId));

        addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, ignoreErrors,
                                                warnings, errors, appCtx);

        return parsedComponent;
    }

  /**
   * Adds a parameter to a component, validating if need be.
   *
   * @param component the component to which parameters are added.
   * @param rawParameter the parameter to process and add.
   * @param warnings the list where to add warnings to.
   * @param errors the list where to add errors to.
   * @param filename the filename.
   * @param finalPass whether the parameter should be processed in the "final pass" mode (where
   *   errors that need the entire tree to be evaluated exist).
   * @param ignoreErrors whether to ignore errors and simply warn.
   * @param appCtx the currently processed application.
   * @return 'true' if the parameter has been handled (i.e., added), 'false' if the parameter
   *   should be processed again at a later stage.
   */
  private boolean addParameterIntoComponent(
      Component component,
      RawParameter rawParameter,
      List<APEXLangWarning> warnings,
      List<APEXLangSyntaxError> errors,
      String filename,
      boolean finalPass,
      boolean ignoreErrors,
      APEXLangCompilerContext appCtx) {
    // Candidates come in tiers: properties of the component's own type, including the name plus
    // File spelling for multi-line or blob types; the plugin's custom attributes; and, only when
    // both give nothing, properties and plugin attributes of related components up to two levels
    // deep.
    List<PropertyCandidate> candidates = new ArrayList<>();
    String componentTypeId = component.getTypeId();
    ComponentType componentType =
        metametadata.getComponentTypes().get(componentTypeId);
    // Returning false keeps the parameter pending; with no type it can never be resolved.
    if (componentType == null) {
      LOGGER.warning("Something is wrong with metametadata!");
      return false;
    }

    //find property in component
    boolean implicitGroup = false;
    String groupName = rawParameter.getGroupName();

    // A parameter written without a group is matched against the type's default group name, and
    // implicitGroup records that the group was implied. With no default group, the empty name
    // matches no group.
    if (groupName == null) {
      Group defaultGroup =
          metametadata.getGroups().get(componentType.getDefaultGroupId());
      groupName = (defaultGroup != null) ? defaultGroup.getName() : "";
      implicitGroup = (defaultGroup != null) ? true : false;
    }

    for (String propertyKey : componentType.getProperties().keySet()) {
      Property property = metametadata.getProperties().get(propertyKey);
      if (property == null) {
        LOGGER.warning("Something is wrong with metametadata!");
        continue;
      }

      PropertyType propertyType =
          metametadata.getPropertyTypes().get(property.getType());

      if (propertyType == null) {
        LOGGER.warning("Something is wrong with metametadata!");
        continue;
      }

      // A property matches only when both its name and its group name equal the parameter's.
      Group propertyGroup = metametadata.getGroups().get(property.getGroupId());
      //look for property name
      if (property.getName().equals(rawParameter.getKey())
          && propertyGroup != null
          && propertyGroup.getName().equals(groupName)) {
        candidates.add(
            new PropertyCandidate(
                property,
                propertyKey,
                    componentType.getProperties().get(propertyKey),
                false,
                component));
        continue;
      }

      // Example: a multi-line property named code may also be written codeFile, whose value is a
      // file name read later in resolveExternalFiles.
      if ((property.getName() + "File").equals(rawParameter.getKey())
          && propertyGroup != null
          && propertyGroup.getName().equals(groupName)) {
        if (propertyType.isMultiLine() || propertyType.getDataType().equals("blob")) {
          candidates.add(
              new PropertyCandidate(
                  property,
                  propertyKey,
                      componentType.getProperties().get(propertyKey),
                  false,
                  component,
                  true));
          continue;
        }
      }
    }

    //find property in plugin components
    ComponentPlugin componentPlugin = component.getComponentPlugin();
    if (componentPlugin != null) {
      for (ComponentPlugin.CustomAttribute customAttribute : componentPlugin.getCustomAttributes(component)) {
        if (customAttribute.getGroupName().equals(groupName)
            && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
          // A fresh ComponentProperty carrying only the attribute's API parameter and dependingOn
          // rule stands in for component-level metadata.
          ComponentType.ComponentProperty customProperty = new ComponentType.ComponentProperty();
          customProperty.setApiParameter(
              customAttribute.getComponentProperty().getApiParameter());
          customProperty.setDependingOn(
              customAttribute.getComponentProperty().getDependingOn()
            );
            candidates.add(
              new PropertyCandidate(
                customAttribute.getProperty(),
                customAttribute.getStaticId(),
                customProperty,
                true,
                component));
        }
      }
    }

    //look for one to one related components
    if (candidates.size() == 0) {
      // Searched only when the component itself gave no candidate, so a name on the component
      // hides the same name on a related component.
      for (Component currComponent : component.getRelatedComponentsFound()) {
        //look for property in related components
        ComponentType oneToOneComponentType =
            metametadata.getComponentTypes().get(currComponent.getTypeId());
        for (String propertyKey : oneToOneComponentType.getProperties().keySet()) {
          Property property = metametadata.getProperties().get(propertyKey);
          if (property == null) {
            LOGGER.warning("Something is wrong with metametadata!");
            continue;
          }

          Group propertyGroup = metametadata.getGroups().get(property.getGroupId());
          //look for property name
          if (property.getName().equals(rawParameter.getKey())
              && propertyGroup != null
              && propertyGroup.getName().equals(groupName)) {
            candidates.add(
                new PropertyCandidate(
                    property,
                    propertyKey,
                        oneToOneComponentType.getProperties().get(propertyKey),
                    false,
                    currComponent));
          }
        }

        //find property in plugin components
        ComponentPlugin oneToOneComponentPlugin = currComponent.getComponentPlugin();
        if (oneToOneComponentPlugin != null) {
          for (ComponentPlugin.CustomAttribute customAttribute : oneToOneComponentPlugin.getCustomAttributes(currComponent)) {
            if (customAttribute.getGroupName().equals(groupName)
                && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
              ComponentType.ComponentProperty customProperty =
                  new ComponentType.ComponentProperty();
              customProperty.setApiParameter(
                  customAttribute.getComponentProperty().getApiParameter());
              customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());
              candidates.add(
                  new PropertyCandidate(
                      customAttribute.getProperty(),
                      customAttribute.getStaticId(),
                      customProperty,
                      true,
                      currComponent));
            }
          }
        }

        //look for two to one related components.
        for (Component oneToOneComponent : currComponent.getRelatedComponentsFound()) {
          //look for property in related components
          ComponentType oneToOneComponentType2 =
              metametadata.getComponentTypes().get(oneToOneComponent.getTypeId());
          // Same name and group match on the second level.
          for (String propertyKey : oneToOneComponentType2.getProperties().keySet()) {
            Property property = metametadata.getProperties().get(propertyKey);
            if (property == null) {
              LOGGER.warning("Something is wrong with metametadata!");
              continue;
            }

            Group propertyGroup = metametadata.getGroups().get(property.getGroupId());
            //look for property name
            if (property.getName().equals(rawParameter.getKey())
                && propertyGroup != null
                && propertyGroup.getName().equals(groupName)) {
              candidates.add(
                  new PropertyCandidate(
                      property,
                      propertyKey,
                          oneToOneComponentType2.getProperties().get(propertyKey),
                      false,
                      oneToOneComponent));
            }
          }

          //find property in plugin components of two to one related components
          if (oneToOneComponentPlugin != null) {
            for (ComponentPlugin.CustomAttribute customAttribute : oneToOneComponentPlugin.getCustomAttributes(oneToOneComponent)) {
              if (customAttribute.getGroupName().equals(groupName)
                  && customAttribute.getPropertyName().equals(rawParameter.getKey())) {
                ComponentType.ComponentProperty customProperty =
                    new ComponentType.ComponentProperty();
                customProperty.setApiParameter(
                    customAttribute.getComponentProperty().getApiParameter());
                customProperty.setDependingOn(customAttribute.getComponentProperty().getDependingOn());
                candidates.add(
                    new PropertyCandidate(
                        customAttribute.getProperty(),
                        customAttribute.getStaticId(),
                        customProperty,
                        true,
                        oneToOneComponent));
              }
            }
          }
        }
      }
    }

    // Nothing matched in any tier.
    if (candidates.size() == 0) {
      // in case we don't have information yet, return false
      // so we can retry in the next pass
      if (!finalPass) {
        // Non-final passes retry later, since the plugin or related component that would supply
        // the property may not exist yet.
        return false;
      }

      if (ignoreErrors) {
        LOGGER.warning(
            "Error on: "
                + filename
                + " for component "
                + componentType.getName().getSingular()
                + " it has an invalid property (soft error): For property: "
                + rawParameter.getKey()
                + " L"
                + rawParameter.getLine());
      } else {
        errors.add(
            new APEXLangSyntaxError(
                rawParameter.getLine(),
                rawParameter.getColumn(),
                "Invalid property: " + rawParameter.getKey(),
                rawParameter.getStart(),
                rawParameter.getKey(),
                rawParameter.getStart(),
                rawParameter.getEnd(),
                filename,
                APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                null));
      }
      // Returning true marks the parameter handled, so an invalid property is reported once and
      // not retried.
      return true;
    }

    Property property = null;
    String propertyId = "";
    ComponentType.ComponentProperty componentProperty = null;
    Boolean pluginParameter = false;
    Component currComponent = null;
    boolean isMultilineFile = false;
    List<PropertyCandidate> candidatesVisible = new ArrayList<>();
    
    // Several components can declare the same name; only candidates whose dependingOn rule holds
    // on their own component count.
    if (candidates.size() > 0) {
      for (PropertyCandidate candidateProperty : candidates) {
        if (APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(
            candidateProperty.getComponentToAssignProperty(),
            candidateProperty.getComponentProperty().getDependingOn(),
            metametadata)) {
          candidatesVisible.add(candidateProperty);
        }
      }
    }
      
    // Exactly one visible candidate decides the property. With none or several visible, a
    // non-final pass retries; a final pass falls through with property null and reports an invalid
    // property.
    if (candidatesVisible.size() == 1) {
      propertyId = candidatesVisible.get(0).getPropertyKey();
      property = candidatesVisible.get(0).getProperty();
      componentProperty = candidatesVisible.get(0).getComponentProperty();
      pluginParameter = candidatesVisible.get(0).isPluginProperty();
      currComponent = candidatesVisible.get(0).getComponentToAssignProperty();
      isMultilineFile = candidatesVisible.get(0).isMultilineFile();
    } else if (candidates.size() > 0 && !finalPass) {
      return false;
    }

    if (property == null) {
      if (ignoreErrors) {
        LOGGER.warning(
            "Error on: "
                + filename
                + " for component "
                + componentType.getName().getSingular()
                + " it has an invalid property (soft error): For property: "
                + rawParameter.getKey()
                + " L"
                + rawParameter.getLine());
      } else {
        errors.add(
            new APEXLangSyntaxError(
                rawParameter.getLine(),
                rawParameter.getColumn(),
                "Invalid property: " + rawParameter.getKey(),
                rawParameter.getStart(),
                rawParameter.getKey(),
                rawParameter.getStart(),
                rawParameter.getEnd(),
                filename,
                APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                null));
      }
      return true;
    }

    //Validate property
    PropertyType propertyType =
        metametadata.getPropertyTypes().get(property.getType());
    ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
    String dataType = (apiParameter == null) ? null : apiParameter.getDataType();
    List<APEXLangSuggestion> suggestions = null;
    // Without an API data type the value is treated as a string.
    if (dataType == null) {
      dataType = "string";
    }
    // Boolean properties get true and false as suggestions; the LOV branches below replace this
    // list.
    if ("boolean".equals(propertyType.getDataType())) {
      //suggest boolean values
      suggestions =
          APEXLangSuggestion.fromStrings(
              List.of("true", "false"), APEXLangSuggestion.SuggestionType.VALUE);
    }

    try {
      //Create actual value
      String yesValue = property.getYesValue();
      // An empty or missing yes or no value falls back to the property type's default.
      if (yesValue == null || yesValue.equals("")) {
        yesValue = propertyType.getDefaultYesValue();
      }
      String noValue = property.getNoValue();
      if (noValue == null || noValue.equals("")) {
        noValue = propertyType.getDefaultNoValue();
      }
      String multivalueDelimiter = property.getMultiValueDelimiter();
      // A null delimiter means the property cannot hold arrays, which is checked below.
      if (multivalueDelimiter == null) {
        multivalueDelimiter = propertyType.getDefaultMultiValueDelimiter();
      }
      String value = rawParameter.getValue();

      //
      // Treat multi-line text properties: Remove back ticks if necessary, check
      // language tags if any
      //
      if (propertyType.isMultiLine() && value.startsWith("```")) {
        // Only back-ticked values of multi-line types are checked; plain values pass unchanged.
        Matcher m = MLT_REGEX.matcher(value);
        String errMsg = null;
        if (m.matches()) {
          // registers a provided language tag (can be optional)
          String annotation = m.group(1);
          // An empty tag is treated as no tag at all.
          if (annotation != null && annotation.isEmpty()) {
            annotation = null;
          }

          // the property's language and its base form before the dash are accepted
          String lang = propertyType.getLanguage();
          List<String> supportedLangTags = new ArrayList<>();
          if (lang != null) {
            supportedLangTags.add(lang);
            // Example: language abc-def accepts the tags abc-def and abc; dashPos > 0 keeps a
            // leading dash from adding an empty tag.
            int dashPos = lang.indexOf("-");
            if (dashPos > 0) {
              supportedLangTags.add(lang.substring(0, dashPos));
            }
          }
          // Tags are checked only when present; a value without a tag is always accepted and
          // normalised.
          if (supportedLangTags.isEmpty() && annotation != null) {
            errMsg = "Language annotation should not be set for this property";
          } else if (!supportedLangTags.isEmpty()
              && annotation != null
              && !supportedLangTags.contains(annotation)) {
            if (supportedLangTags.size() == 1) {
              errMsg = "Language annotation should be \"" + lang + "\" for this property";
            } else {
              String langs =
                  supportedLangTags.stream()
                      .map(t -> ("\"" + t + "\""))
                      .collect(Collectors.joining(","));
              errMsg = "Language annotation should be one of " + langs + " for this property";
            }
          } else {
            // getNormalizedText receives the column of the opening back ticks along with the text.
            value =
                APEXLangCompilerUtils.getNormalizedText(
                    value, APEXLangCompilerUtils.getBackTickColumn(rawParameter));
          }
        } else {
          errMsg = "Badly formatted multiline text block";
        }
        // The error is recorded, but processing continues with the value as written.
        if (errMsg != null) {
          errors.add(
              new APEXLangSyntaxError(
                  rawParameter.getLine(),
                  rawParameter.getColumn(),
                  errMsg,
                  rawParameter.getStart(),
                  rawParameter.getKey(),
                  rawParameter.getStart(),
                  rawParameter.getEnd(),
                  filename,
                  APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                  null));
        }
      }

      //Here value is the string value
      //LOV is static, the value must be resolved to anything other than @component/component_id
      if (property.getLov() != null &&
          (property.getLov().getType() == LOV.LOVType.STATIC ||
            property.getLov().getType() == LOV.LOVType.EVENTS)) {
        // Parsed first so that array values can be mapped item by item in resolveStaticLovs.
        APEXLangDataType data =
            APEXLangDataTypeFactory.createDataType(
                value,
                propertyType.getDataType(),
                yesValue,
                noValue,
                dataType,
                rawParameter.isArray(),
                multivalueDelimiter);
        suggestions = new ArrayList<>();
        // value becomes the LOV return value; for arrays, the mapped items joined by newlines.
        value =
            resolveStaticLovs(property, rawParameter, data, filename, errors, ignoreErrors, suggestions, appCtx);
      }

      //Here value is the plugin name
      if (property.getLov() != null &&
              property.getLov().getType() == LOV.LOVType.PLUGINS) {
        // The LOV's first parent entry names an ancestor type and a property on it whose value
        // selects the plugin type.
        String parentPropertyId =
            (componentProperty != null && componentProperty.getLov() != null && componentProperty.getLov().getParents() != null) ?
                componentProperty.getLov().getParents()[0].getPropertyId() : null;
        String parentComponentTypeId =
                (parentPropertyId != null) ? componentProperty.getLov().getParents()[0].getComponentTypeId() : null;
        Component cursor = component;
        // Walks from the component itself up to the first ancestor of that type.
        while (parentComponentTypeId != null && cursor != null &&
                !parentComponentTypeId.equals(cursor.getTypeId())) {
          cursor = cursor.getParent();
        }
        // The ancestor is not attached yet, so the parameter is retried in a later pass.
        if (cursor == null) {
          return false;
        }
        String[] pluginTypes = component.getComponentType().getPlugin().getTypes();
        String pluginTypePropertyValue = null;
        if (parentPropertyId != null) {
          //only one parent allowed
          if (cursor.getParameters().get(parentPropertyId) != null)
            pluginTypePropertyValue =
                cursor.getParameters().get(parentPropertyId).getValue();
        }
        // A set ancestor value replaces the type list from the component type's plugin definition.
        if (pluginTypePropertyValue != null) {
          pluginTypes = new String[] {pluginTypePropertyValue};
        }
        // The type-selecting value is not set yet, so no plugin can be chosen; retry later.
        if (parentPropertyId != null && pluginTypePropertyValue == null) {
          return false;
        }

        String pluginName = value;
        String labelPropertyId = metametadata.getPlugins().getLabelPropertyId();
        String helpTextPropertyId = metametadata.getPlugins().getHelpTextPropertyId();
        suggestions = new ArrayList<>();
        // Parallel maps keyed by the candidate key, for example plugin/NAME, hold the plugin
        // component, its children map, its plugin type and its native and central flags.
        Map<String, Component> pluginsFound = new HashMap<>();
        Map<String, Map<Component, List<Component>>> pluginsChildrenMap = new HashMap<>();
        Map<String, Boolean> nativePluginMap = new HashMap<>();
        Map<String, Boolean> centralThemeMap = new HashMap<>();
        Map<String, String> pluginTypeMap = new HashMap<>();
        if (pluginTypes != null) {
          String pluginTypeFound = null;
          for (String pt : pluginTypes) {
            // Central theme plugins apply only when the context found a subscribed central theme
            // application and the loader has plugins for that application and theme.
            String appId = appCtx.getCentralThemeAppId();
            String themeId = appCtx.getCentralThemeThemeId();
            // Extract components with same type from theme template
            if (appId != null && pluginsLoader.getCentralThemePluginTypesMapPerAppId() != null
              && pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId) != null
              && pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId).get(themeId) != null) {
                Map<String, Component> centralThemePlugins =
                  pluginsLoader.getCentralThemePluginTypesMapPerAppId().get(appId).get(themeId).get(pt);
                if (centralThemePlugins != null) {
                  for (String centralTheme : centralThemePlugins.keySet()) {
                    // Central theme entries use the theme template prefix, so an application theme
                    // template with the same key, added below, replaces them.
                    String key = "themeTemplateComponent/" + centralTheme;
                    pluginsFound.put(key, centralThemePlugins.get(centralTheme));
                    pluginsChildrenMap.put(key, pluginsLoader.getPluginsChildren());
                    centralThemeMap.put(key, true);
                    nativePluginMap.put(key, false);
                    pluginTypeMap.put(key, pt);
                  }
                }
              }
            // Extract plugin components of the application with the same type
            Map<Component, List<Component>> componentChildrenMap =
                appCtx.getPluginChildrenMap();
            for (Component currComponentPluginChildren :
                appCtx.getPluginChildrenMap().keySet()) {
              // Only plugin-type components among the application's plugins are candidates.
              if (currComponentPluginChildren
                  .getTypeId()
                  .equals(metametadata.getPlugins().getComponentTypeId())) {
                ComponentParameter typeParameter =
                                  currComponentPluginChildren
                                        .getParameters()
                                        .get(metametadata.getPlugins().getTypePropertyId());
                // A plugin without a type value is skipped.
                if (typeParameter == null) continue;
                pluginTypeFound = typeParameter.getValue();

                if (pt.equals(pluginTypeFound)) {
                  boolean isTemplateComponent =
                            currComponentPluginChildren
                                    .getParameters()
                                    .get(metametadata.getPlugins().getTypePropertyId())
                                    != null
                                && "TEMPLATE COMPONENT"
                                    .equals(currComponentPluginChildren
                                                    .getParameters()
                                                    .get(metametadata.getPlugins().getTypePropertyId())
                                                    .getValue());
                  ComponentParameter themePropertyParameter =
                            currComponentPluginChildren
                                        .getParameters()
                                        .get(metametadata.getPlugins().getThemePropertyId());
                  // A theme property marks a theme template; its value may carry a leading @,
                  // which is removed before comparing with the current theme.
                  boolean themeTemplate = (themePropertyParameter != null);
                  if (themeTemplate) {
                    String themePropertyValue = themePropertyParameter.getValue();
                    if (themePropertyValue.indexOf("@") == 0) {
                      themePropertyValue = themePropertyValue.substring(1);
                    }
                    // only theme templates of the current theme are offered
                    if (appCtx.getCurrentTheme() == null || !appCtx.getCurrentTheme().equals(themePropertyValue)) {
                      continue; 
                    }
                  }
                      
                  // Prefix precedence: theme template first, then template component, then
                  // ordinary plugin.
                  String prefix = themeTemplate ? 
                                "themeTemplateComponent/" :
                                isTemplateComponent ? "appTemplateComponent/" : "plugin/";
                  String key = prefix + currComponentPluginChildren.getExternalIdentifier();
                  pluginsFound.put(key, currComponentPluginChildren);
                  pluginsChildrenMap.put(key, componentChildrenMap);
                  nativePluginMap.put(key, false);
                  centralThemeMap.put(key, false);
                  pluginTypeMap.put(key, pt);
                }
              }
            }

            // Native plugins are added last, so their keys replace any equal application or theme
            // key.
            if (pluginsLoader.getPluginTypesMap().get(pt) != null) {
              for (String key : pluginsLoader.getPluginTypesMap().get(pt).keySet()) {
                pluginsFound.put(key, pluginsLoader.getPluginTypesMap().get(pt).get(key));
                pluginsChildrenMap.put(key, pluginsLoader.getPluginsChildren());
                centralThemeMap.put(key, false);
                nativePluginMap.put(key, true);
                pluginTypeMap.put(key, pt);
              }
            }
          }
        }
        Map<String, String> pluginNameMap = null;
        Map<String, String> pluginHelpTextMap = null;
        // Each candidate becomes a suggestion with its label and help text as English text.
        for (Map.Entry<String, Component> entry : pluginsFound.entrySet()) {
          ComponentParameter labelPropertyParam =
                  entry.getValue().getParameters().get(labelPropertyId);
          ComponentParameter helpTextPropertyParam =
                  entry.getValue().getParameters().get(helpTextPropertyId);
          if (labelPropertyParam != null && labelPropertyParam.getValue() != null) {
            pluginNameMap = new HashMap<String, String>();
            pluginNameMap.put("en", labelPropertyParam.getValue());
          }
          if (helpTextPropertyParam != null && helpTextPropertyParam.getValue() != null) {
            pluginHelpTextMap = new HashMap<String, String>();
            pluginHelpTextMap.put("en", helpTextPropertyParam.getValue());
          }
          suggestions.add(
            new APEXLangSuggestion(
              APEXLangSuggestion.SuggestionType.VALUE, entry.getKey(), pluginNameMap, pluginHelpTextMap, null));
        }
        // Suggestions are sorted by key.
        suggestions.sort(Comparator.comparing(APEXLangSuggestion::getValue));

        // The written value must equal the full key, prefix included.
        Component componentFound = pluginsFound.get(pluginName);
        if (componentFound != null) {
          component.setComponentPlugin(
              new ComponentPlugin(
                  componentFound,
                  pluginsChildrenMap.get(pluginName),
                  component.getComponentType().getPlugin(),
                  pluginTypeMap.get(pluginName),
                  metametadata,
                  nativePluginMap.get(pluginName),
                  centralThemeMap.get(pluginName)));
          // Defaults for the newly known custom attributes are added at once.
          addDefaltToCurrentComponent(component);
          addDefaultValuesForPlugin(component);
        }
        if (component.getComponentType().getPlugin() == null ||
                component.getComponentType().getPlugin().getPropertyId() == propertyId) {
          throw new APEXLangException("invalid plugin type");
        }
        ComponentPlugin pluginFound = component.getComponentPlugin();
        // No plugin was chosen: the error lists every candidate key and carries the sorted
        // suggestions.
        if (pluginFound == null) {
          String validPlugins = "Valid plugins are: \n";
          if (pluginsFound != null) {
            for (String validPluginName : pluginsFound.keySet()) {
              validPlugins = validPlugins + validPluginName + "\n";
            }
          }

          errors.add(
                  new APEXLangSyntaxError(
                          rawParameter.getLine(),
                          rawParameter.getColumn(),
                          "Plugin not found for " + componentType.getName().getSingular() + " component: " + value + "\n" + validPlugins,
                          rawParameter.getStart(),
                          "",
                          rawParameter.getStart(),
                          rawParameter.getEnd(),
                          filename,
                          APEXLangSyntaxError.ErrorType.PLUGIN_NOT_FOUND,
                          suggestions));
        } else {
          // The stored value becomes the plugin's name instead of the prefixed key.
          value = pluginFound.getName();
        }
      }

      // Array syntax needs a delimiter; without one the parameter is rejected and not retried.
      if (rawParameter.isArray() && multivalueDelimiter == null) {
        errors.add(
            new APEXLangSyntaxError(
                rawParameter.getLine(),
                rawParameter.getColumn(),
                "Property: " + rawParameter.getKey() + ", does not support Arrays",
                rawParameter.getStart(),
                rawParameter.getKey(),
                rawParameter.getStart(),
                rawParameter.getEnd(),
                filename,
                APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                null));
        return true;
      }
      APEXLangDataType data =
          APEXLangDataTypeFactory.createDataType(
              value,
              propertyType.getDataType(),
              yesValue,
              noValue,
              dataType,
              rawParameter.isArray(),
              multivalueDelimiter);
      // Trimming applies only to string data and only when the property type asks for it.
      if (value != null && data instanceof APEXLangStringDataType){
        if(Boolean.TRUE.equals(propertyType.getTrimValue())){
          APEXLangStringDataType dt = (APEXLangStringDataType)data;
          dt.setData(dt.getData().trim());
        }
      }

      // Component references are validated inside the reference block below, once suggestions have
      // been built.
      if (property.getLov() == null ||
              property.getLov().getType() != LOV.LOVType.COMPONENT) {
        data.validate(property, propertyType);
      }

      String tokenString = rawParameter.getToken().getText();
      Matcher m = KEY_VALUE_REGEX.matcher(tokenString);
      // When the token does not match, both offsets stay 0 and the key and value ranges start at
      // the parameter start.
      int keyEndOffset = 0;
      int valueStartOffset = 0;
      if (m.matches()) {
        keyEndOffset = m.end(1);
        valueStartOffset = m.start(2);
      }

      // The key range runs from the start to the end of the key, the value range from the value
      // start to one past the parameter end.
      ComponentParameter componentParameter =
          new ComponentParameter(
              currComponent,
              data,
              rawParameter.getStart(),
              rawParameter.getStart() + keyEndOffset,
              rawParameter.getStart() + valueStartOffset,
              rawParameter.getEnd() + 1,
              rawParameter.getLine(),
              rawParameter.getColumn(),
              true,
              implicitGroup,
              property,
              pluginParameter,
              false,
              componentProperty,
              suggestions,
              isMultilineFile
          );

      if (property.getLov() != null &&
              property.getLov().getType() == LOV.LOVType.COMPONENT) {
        ComponentType.LOVScope lovScope =
                (componentProperty.getLov() != null) ? componentProperty.getLov().getScope() : null;
        try {
          // Only single string values can be references; arrays and other data types fail here.
          if (!(data instanceof APEXLangStringDataType)) {
            // only string values can be references
            throw new Exception("Invalid reference: " + value);
          }
          suggestions = new ArrayList<>();
          APEXLangStringDataType stringData = (APEXLangStringDataType) data;
          String ref = value;
          boolean notFlag = false;
          boolean supportsNotFlag = false;
          // With the not flag supported, a leading ! negates the reference: !@x is resolved as @x
          // with the flag set.
          if (property.getLov().isNotSupported()) {
            supportsNotFlag = true;
            if (ref.startsWith("!")) {
              notFlag = true;
              ref = ref.substring(1);
            }
          }

          // Every reference the component may see, keyed @id or @/id; built before any lookup so
          // that it also feeds the suggestions.
          Map<String, Location> availableReferences =
              getAvailableReferenceLocations(property, componentProperty, component, appCtx);
          Map<String, String> staticValues = new HashMap<>();
          // Static LOV values map display name to return value.
          if (property.getLov().getValues() != null) {
            for (LOVValue lovValue : property.getLov().getValues()) {
              staticValues.put(lovValue.getName(), lovValue.getR());
            }
            suggestions.addAll(
                APEXLangSuggestion.fromStrings(
                    staticValues.keySet(), APEXLangSuggestion.SuggestionType.VALUE));
          }
          if (availableReferences != null) {
            suggestions.addAll(
                APEXLangSuggestion.fromStrings(
                    availableReferences.keySet(), APEXLangSuggestion.SuggestionType.VALUE));
          }
          if (suggestions.size() > 0) {
            componentParameter.setSuggestions(suggestions);
          }
          data.validate(property, propertyType);

          // A value without @ resolves against the LOV's static values and stores the return
          // value; every other value is treated as a reference, with its first character dropped.
          if (!ref.startsWith("@") && property.getLov().getValues() != null) {
            // static values for the current component type
            if (staticValues.get(ref) == null) {
              throw new Exception("Value not found: " + ref);
            }
            stringData.setData(staticValues.get(ref));
            stringData.setSupportsNotFlag(supportsNotFlag);
          } else {
            // Example: @x gives [x], a local reference; @/x gives an empty first part and x,
            // flagged as enumeration; @/100/x gives three parts naming application 100; @/ gives
            // an empty array and is invalid.
            String[] chunks = ref.substring(1).split("/");
            if (chunks.length > 0 && chunks.length < 3) {
              String componentId = chunks[chunks.length - 1];
              Location referencedLocation = availableReferences.get(ref);
              if (referencedLocation == null) {
                // In a non-final pass the reference may appear later, so the parameter stays
                // pending; in the final pass it is an error.
                if (finalPass) {
                  getAvailableReferenceLocations(
                      property, componentParameter.getComponentProperty(), component, appCtx);
                  throw new Exception("Reference not found: " + ref);
                } else {
                  return false;
                }
              }
              // Data becomes a reference to the located component, with the original string data
              // kept inside.
              componentParameter.setData(
                  new APEXLangReferenceDataType(
                      componentId,
                      referencedLocation.getComponent(),
                      "",
                      stringData,
                      chunks.length == 2, // enumeration
                      supportsNotFlag,
                      notFlag));

            } else if (chunks.length == 3) {
              // Three-part references point outside the application and need a workspace or
              // instance scope on the property.
              if (ComponentType.LOVScope.WORKSPACE.equals(lovScope)
                  || ComponentType.LOVScope.INSTANCE.equals(lovScope)) {
                String refAppId = chunks[1];
                // the referenced application ID must be numeric unless it names a central theme
                if (!centralThemes.containsKey(refAppId) && !refAppId.matches("\\d+")) {
                  // A central theme key is accepted as it is; any other application id must be
                  // digits only, and a non-numeric id is reported while the reference is still
                  // stored.
                  errors.add(
                      new APEXLangSyntaxError(
                          componentParameter.getLine(),
                          componentParameter.getColumn(),
                          "Subscribed to application ID should be numeric",
                          componentParameter.getValueRange().getStart(),
                          refAppId,
                          componentParameter.getValueRange().getStart(),
                          componentParameter.getValueRange().getEnd(),
                          component.getFilename(),
                          APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                          null));
                }

                componentParameter.setData(
                    new APEXLangReferenceDataType(
                        chunks[2],
                        null,
                        refAppId,
                        stringData,
                        false, // enumeration
                        supportsNotFlag,
                        notFlag));

              } else {
                // Any other scope cannot hold an outside reference.
                throw new Exception(
                    "External reference not supported property with scope " + lovScope);
              }
            } else {
              throw new Exception("Invalid reference: " + ref);
            }
          }
        } catch (Exception e) {
          APEXLangSyntaxError.ErrorType errorType =
              APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND;
          // Validation exceptions keep their own error type; every other failure is a reference
          // error.
          if (e instanceof APEXLangValidationException) {
            errorType = ((APEXLangValidationException) e).getErrorType();
          }
          errors.add(
              new APEXLangSyntaxError(
                  componentParameter.getLine(),
                  componentParameter.getColumn(),
                  e.getMessage(),
                  componentParameter.getRange().getStart(),
                  "",
                  componentParameter.getRange().getStart(),
                  componentParameter.getRange().getEnd(),
                  component.getFilename(),
                  errorType,
                  suggestions));
        }
      }

      // deprecatedValues lists the values still allowed for a deprecated property: a match is kept
      // with a deprecation warning, anything else is an error and the parameter is dropped.
      String[] showForValuesList = property.getDeprecatedValues();
      if (showForValuesList != null && showForValuesList.length != 0) {
        boolean isVisible = false;
        Set<String> showForValuesSet = new HashSet<String>(Arrays.asList(showForValuesList));
        // For arrays, one allowed item is enough.
        if (data instanceof APEXLangArrayDataType) {
          for (APEXLangDataType currData : ((APEXLangArrayDataType) data).getData()) {
            if (APEXLangCompilerUtils.shouldShowValue(showForValuesSet, currData.toString())) {
              isVisible = true;
              break;
            }
          }
        } else {
          isVisible = APEXLangCompilerUtils.shouldShowValue(showForValuesSet, data.toString());
        }
        if (isVisible == true) {
          warnings.add(
              APEXLangWarning.createPropertyDeprecationWarning(
                  componentParameter, property.getName()));
          currComponent.addParameter(propertyId, componentParameter);
        } else {
          errors.add(
              new APEXLangSyntaxError(
                  componentParameter.getLine(),
                  componentParameter.getColumn(),
                  "Property " + property.getName() + " is deprecated with a not allowed value.",
                  componentParameter.getColumn(),
                  property.getName(),
                  componentParameter.getRange().getStart(),
                  componentParameter.getRange().getEnd(),
                  componentParameter.getComponent().getFilename(),
                  APEXLangSyntaxError.ErrorType.DEPRECATED_PROPERTY_ERROR,
                  null));
        }
        return true;
      }
      // The parameter goes to the component that owns the matched property, which may be a related
      // component.
      currComponent.addParameter(propertyId, componentParameter);
    } catch (APEXLangValidationException x) {
      // Validation failures keep their error type and any suggestions gathered so far.
      errors.add(
          APEXLangSyntaxError.buildError(
              x.getMessage(), x.getErrorType(), rawParameter, filename, suggestions));
    } catch (APEXLangException x) {
      errors.add(
          APEXLangSyntaxError.buildError(
              x.getMessage(),
              APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
              rawParameter,
              filename,
              suggestions));
    }

    // Handled, even when an error was recorded, so the parameter is not retried.
    return true;
  }

    /*
        Deal with static LOVS and events resolution
     */
    private String resolveStaticLovs(Property property, RawParameter rawParameter, APEXLangDataType data, String filename, List<APEXLangSyntaxError> errors, Boolean ignoreErrors, List<APEXLangSuggestion> suggestions, APEXLangCompilerContext appCtx) {
        // Static LOVs offer the property's values; event LOVs offer the global events plus events
        // of the application's plugins with the PLUGIN_ prefix and of native plugins with the
        // NATIVE_ prefix. Returns the value as written when nothing matches, after recording an
        // error or soft warning.
        String result = rawParameter.getValue();
        if (property.getLov() != null && (property.getLov().getType() == LOV.LOVType.STATIC || property.getLov().getType() == LOV.LOVType.EVENTS)) {
            List<LOVValue> lovsList = new ArrayList<>();
            switch (property.getLov().getType()) {
                case STATIC:
                    lovsList.addAll(property.getLov().getValues());
                    break;

                case EVENTS:
                    // For events, we also have to add plugin ones
                    lovsList.addAll(getMetametadata().getEvents());
                    lovsList.addAll(getPluginEventsLovs(appCtx.getPluginChildrenMap(), "PLUGIN_"));
                    // Native
                    lovsList.addAll(getPluginEventsLovs(getPluginsLoader().getPluginsChildren(), "NATIVE_"));
                    break;

                default:
                    return null;
            }
            // We build the list of suggestions
            List<APEXLangSuggestion> lovSuggestions = new ArrayList<>();
            // Deprecated and internal entries are hidden from suggestions but still accepted as
            // values.
            lovsList.stream().filter(lovValue -> !lovValue.isDeprecated() && !lovValue.isInternal()).forEach(lovItem -> lovSuggestions.add(new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, lovItem.getName(), lovItem.getD(), lovItem.getHelpText(), null)));
            // Sort by value and append to suggestions
            lovSuggestions.sort(Comparator.comparing(APEXLangSuggestion::getValue));
            suggestions.addAll(lovSuggestions);
            List<String> possibles = lovsList.stream().map(lovValue -> lovValue.getName()).toList();
            PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());
            Group group = getMetametadata().getGroups().get(property.getGroupId());
            // Group name from the group id, or the property's own group name when the id is
            // unknown.
            String groupName = group != null ? group.getName() : property.getGroupName();
            boolean lovFound = false;
            // Every name, hidden ones included, is listed in the error text after a dash.
            String validLovs = possibles.stream().collect(Collectors.joining("\n-"));
            if (!(data instanceof APEXLangArrayDataType)) {
                // single data item
                for (LOVValue value : lovsList) {
                    // There is no break: if several entries share a name, the last one's return
                    // value is kept.
                    if (value.getName().equals(data.toString())) {
                        result = value.getR();
                        lovFound = true;
                    }
                }
                if (! lovFound) {
                    if (ignoreErrors) {
                        LOGGER.warning("Error on: " + filename + " it has an invalid LOV property (soft error): For property: " + rawParameter.getKey() + " Line: " + rawParameter.getLine());
                    } else {
                        errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Invalid LOV required parameter: " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ")\nValid parameters are: " + validLovs, rawParameter.getStart(), result, rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND, suggestions));
                    }
                }
            } else {
                //array of data items
                List<String> arrayResult = new ArrayList<>();
                APEXLangArrayDataType dataArray = (APEXLangArrayDataType) data;
                for (APEXLangDataType entry: dataArray.getData()) {
                    // each entry is checked on its own
                    lovFound = false;
                    // Each item is reset to not found and reported on its own when unmatched.
                    for (LOVValue value : lovsList) {
                        if (value.getName().equals(entry.toString())) {
                            arrayResult.add(value.getR());
                            lovFound = true;
                            break;
                        }
                    }
                    if (! lovFound) {
                        if (ignoreErrors) {
                            LOGGER.warning("Error on: " + filename + " it has an invalid LOV property (soft error): For property: " + rawParameter.getKey() + " L" + rawParameter.getLine());
                        } else {
                            errors.add(new APEXLangSyntaxError(rawParameter.getLine(), rawParameter.getColumn(), "Invalid LOV required parameter: " + groupName + " - " + property.getName() + " (" + propertyType.getDataType() + ")\nValid parameters are: " + validLovs, rawParameter.getStart(), result, rawParameter.getStart(), rawParameter.getEnd(), filename, APEXLangSyntaxError.ErrorType.LOV_NOT_FOUND, suggestions));
                        }
                    }
                }
                // Unmatched items are left out; example: items A and B mapping to a and b give a
                // and b joined by a newline.
                result = String.join("\n", arrayResult);
            }
        }
        return result;
    }

    /**
     * Builds one LOV entry per event child of each plugin. The name is type name, slash, plugin-
     * plus the plugin's APEXlang name (plugin- only for the PLUGIN_ prefix), slash, event name.
     * The value is prefix plus static id, bar, type code, bar, event value. Example: T, p, e, S, C
     * and v give T/plugin-p/e and PLUGIN_S|C|v. Every parameter read must exist, and the type code
     * must match a type LOV return value, or Optional.get throws.
     */
    List<LOVValue> getPluginEventsLovs (Map<Component, List<Component>> pluginChildrenMap , String pluginPrefix) {
        // Builds LOV entries for the events declared by each plugin
        List<LOVValue> pluginLovs = new ArrayList<>();
        for (Component pluginComponent : pluginChildrenMap.keySet()) {
            List<Component> pluginChildren = pluginChildrenMap.get(pluginComponent);
            for (Component eventComponent : pluginChildren) {
                if (eventComponent.getTypeId().equals(getMetametadata().getPlugins().getEvents().getComponentTypeId())) {
                    String pluginStaticId = pluginComponent.getParameters()
                            .get(metametadata.getPlugins().getInternalNamePropertyId())
                            .getData()
                            .toString();
                    String pluginApexLangName = pluginComponent.getParameters()
                            .get(metametadata.getPlugins().getApexLangNamePropertyId())
                            .getData()
                            .toString();
                    String pluginType = pluginComponent.getParameters()
                            .get(metametadata.getPlugins().getTypePropertyId())
                            .getData()
                            .toString();
                    String pluginTypeName = metametadata.getProperties()
                            .get(metametadata.getPlugins().getTypePropertyId())
                            .getLov()
                            .getValues()
                            .stream()
                            .filter(
                                    candidate ->
                                    pluginType.equals(candidate.getR())
                            )
                            .findFirst()
                            .get()
                            .getName();
                    String pluginEventName = eventComponent.getParameters()
                            .get(metametadata.getPlugins().getEvents().getApexLangNamePropertyId())
                            .getData()
                            .toString();
                    String pluginEventValue = eventComponent.getParameters()
                            .get(metametadata.getPlugins().getEvents().getValuePropertyId())
                            .getData()
                            .toString();

                    String lovName = pluginTypeName + "/" + (pluginPrefix.equals("PLUGIN_") ? "plugin-" : "") + pluginApexLangName + "/" + pluginEventName;
                    String lovValue = pluginPrefix + pluginStaticId + "|" + pluginType + "|" + pluginEventValue;

                    LOVValue lov = new LOVValue();
                    lov.setName(lovName);
                    lov.setR(lovValue);
                    pluginLovs.add(lov);
                }
            }
        }
        return pluginLovs;
    }

    /*
     Checks plugin action template and action position references against the plugin attached to the component tree
    */
    private void resolveReferences(List<Component> componentsParameters, List<APEXLangSyntaxError> errors, APEXLangCompilerContext appCtx) {
        // Checks parameters whose LOV lists a plugin's action templates or action positions. The
        // nearest component at or above the current one that has a plugin supplies the allowed
        // values; a missing plugin, non-string data or an unknown value adds a reference error. A
        // valid value is annotated with the plugin's external identifier and central flag.
        for (Component currentComponent : componentsParameters) {
            for (Map.Entry<String, ComponentParameter> componentParameterEntry : currentComponent.getParameters().entrySet()) {
                ComponentParameter componentParameter = componentParameterEntry.getValue();
                Property property = componentParameter.getProperty();
                // LOV SINGLE REFERENCES Resolution
                if (property.getLov() == null) {
                    continue;
                }
                // Plugin Action Templates
                if (property.getLov().getType() == LOV.LOVType.PLUGIN_ACTION_TEMPLATES) {
                    try {
                        // Check for plugin attached on this tree.
                        Component pointerComponent = currentComponent;
                        while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                            pointerComponent = pointerComponent.getParent();
                        }
                        if (pointerComponent != null) {
                            List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(pointerComponent.getComponentPlugin().getActionTemplates(), APEXLangSuggestion.SuggestionType.VALUE);
                            // The class is compared exactly, so any subclass of string data is
                            // rejected too.
                            if (componentParameter.getData().getClass() != APEXLangStringDataType.class) {
                                errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
                                        "Component plugin doesnt contain actionTemplate: " + componentParameter.getData().toString(),
                                        currentComponent.getRange().getStart(), "",
                                        currentComponent.getRange().getStart(),
                                        currentComponent.getRange().getEnd(),
                                        currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions
                                ));
                                continue;
                            }
                            APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();
                            String ref = data.getData();
                            if (!pointerComponent.getComponentPlugin().getActionTemplates().contains(ref)) {
                                errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
                                        "Component plugin doesnt contain actionTemplate: " + ref,
                                        currentComponent.getRange().getStart(), "",
                                        currentComponent.getRange().getStart(),
                                        currentComponent.getRange().getEnd(),
                                        currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions
                                ));
                                continue;
                            }
                            // Append plugin details to APEXLangStringDataType
                            data.setPluginExternalIdentifier(pointerComponent.getComponentPlugin().getPlugin().getExternalIdentifier());
                            data.setCentral(pointerComponent.getComponentPlugin().isCentral());
                        } else {
                            throw new Exception("Component plugin not found");
                        }
                    } catch (Exception e) {
                        errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), "lovType error: " + e.getMessage(), currentComponent.getRange().getStart(), "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, List.of()
                        ));
                    }
                } else if (property.getLov().getType() == LOV.LOVType.PLUGIN_ACTION_POSITIONS) { // Plugin Action Positions
                    try {
                        // Check for plugin attached on this tree.
                        Component pointerComponent = currentComponent;
                        // Same ancestor walk as for action templates.
                        while (pointerComponent != null && pointerComponent.getComponentPlugin() == null) {
                            pointerComponent = pointerComponent.getParent();
                        }
                        if (pointerComponent != null) {
                            List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(pointerComponent.getComponentPlugin().getActionPositions(), APEXLangSuggestion.SuggestionType.VALUE);
                            if (componentParameter.getData().getClass() != APEXLangStringDataType.class) {
                                errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
                                        "Component plugin doesnt contain actionPosition for: " + componentParameter.getData().toString(),
                                        currentComponent.getRange().getStart(), "",
                                        currentComponent.getRange().getStart(),
                                        currentComponent.getRange().getEnd(),
                                        currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions
                                ));
                                continue;
                            }
                            APEXLangStringDataType data = (APEXLangStringDataType) componentParameter.getData();
                            String ref = data.getData();
                            if (!pointerComponent.getComponentPlugin().getActionPositions().contains(ref)) {
                                errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(),
                                        "Component plugin doesnt contain actionPosition: " + ref,
                                        currentComponent.getRange().getStart(), "",
                                        currentComponent.getRange().getStart(),
                                        currentComponent.getRange().getEnd(),
                                        currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions
                                ));
                                continue;
                            }
                            // Append plugin details to APEXLangStringDataType
                            data.setPluginExternalIdentifier(pointerComponent.getComponentPlugin().getPlugin().getExternalIdentifier());
                            data.setCentral(pointerComponent.getComponentPlugin().isCentral());
                        } else {
                            throw new Exception("Component plugin not found");
                        }
                    } catch (Exception e) {
                        errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), "LovType error: " + e.getMessage(), currentComponent.getRange().getStart(), "",
                                currentComponent.getRange().getStart(),
                                currentComponent.getRange().getEnd(),
                                currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, List.of()
                        ));
                    }
                }
            }
        }
    }

    /**
     * Only component LOVs have references. The referenced type comes from the property, while
     * scope, scope type and filter come from the component-level LOV and are all null when it has
     * none.
     */
    private Map<String, Location> getAvailableReferenceLocations(Property property, ComponentType.ComponentProperty componentProperty, Component component, APEXLangCompilerContext appCtx) {
        if (property.getLov() != null && property.getLov().getType() == LOV.LOVType.COMPONENT) {
            String componentTypeId = property.getLov().getComponentTypeId();
            ComponentType.LOVScope lovScope = componentProperty.getLov() != null ? componentProperty.getLov().getScope() : null;
            String lovScopeComponentTypeId = componentProperty.getLov() != null ? componentProperty.getLov().getScopeComponentTypeId() : null;
            ComponentType.DependingOn filter = componentProperty.getLov() != null ? componentProperty.getLov().getFilter() : null;
            return getAvailableReferenceLocations(component, appCtx, lovScope, lovScopeComponentTypeId, componentTypeId, filter);
        }
        // Any other property gets an immutable empty map.
        return Collections.emptyMap();
    }

    /**
     * Older signature without a scope component type id; passes null for it.
     */
    @Deprecated
    Map<String, Location> getAvailableReferenceLocations(Component component, APEXLangCompilerContext appCtx, ComponentType.LOVScope lovScope, String componentTypeId, ComponentType.DependingOn filter) {
        return getAvailableReferenceLocations(component, appCtx, lovScope, null, componentTypeId, filter);
    }

    /**
     * Get available reference locations.
     *
     * @param component           the component
     * @param appCtx              the app ctx
     * @param lovScope            the lov scope
     * @param lovScopeID          the lov scope component type id
     * @param componentTypeId     the component type id of the referenced components
     * @param filter              the depending on rule the referenced components are filtered with
     * @return the available reference locations
     */
    Map<String, Location> getAvailableReferenceLocations(Component component, APEXLangCompilerContext appCtx,
                                                                ComponentType.LOVScope lovScope, String lovScopeID, String componentTypeId,
                                                                ComponentType.DependingOn filter) {
        // Scans every file's referencables for the target type. A referenced component passing the
        // filter and scope check is keyed @id; one failing scope but sitting on the global page
        // under PAGE_AND_GLOBAL scope is keyed @/id. Entries from a subscribed central theme are
        // then added as @/id with an empty filename and position 0,0. Equal keys overwrite, so the
        // last entry written wins.
        Map<String, Location> ret = new HashMap<>();
        String componentType = component.getTypeId();
        ScopeChecker scopeChecker = new ScopeChecker(component, appCtx, lovScope, lovScopeID, metametadata);
        for (Map.Entry<String, Map<String, Map<String, Set<ComponentParameter>>>> filenameMapEntry : appCtx
                .getReferencablesMap().entrySet()) {
            Map<String, Map<String, Set<ComponentParameter>>> componentTypeMap = filenameMapEntry.getValue();
            // Files without referencables of the target type are skipped.
            Map<String, Set<ComponentParameter>> referencables = componentTypeMap.get(componentTypeId);
            if (referencables != null) {
                for (Map.Entry<String, Set<ComponentParameter>> externalReferenceComponentParameterEntry : referencables
                        .entrySet()) {
                    for (ComponentParameter cp : externalReferenceComponentParameterEntry.getValue()) {
                        // Check on dependsOnRule
                        Component referencedComponent = cp.getComponent();
                        // The filter rule is evaluated for the referencing component, with the
                        // candidate passed as the referenced one.
                        if (filter != null) {
                            boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component,
                                    filter, metametadata, referencedComponent);
                            if (!isVisible) {
                                continue;
                            }
                        }
                        if (scopeChecker.apply(cp)) {
                            Position pos = new Position(cp.getLine(), cp.getColumn());
                            ret.put(String.format("@%s",
                                            externalReferenceComponentParameterEntry.getKey()),
                                    new Location(filenameMapEntry.getKey(), pos, referencedComponent));
                        } else if (ComponentType.LOVScope.PAGE_AND_GLOBAL.equals(lovScope)
                                && APEXLangCompilerUtils.onGlobalPage(appCtx, cp, metametadata)) {
                            Position pos = new Position(cp.getLine(), cp.getColumn());
                            ret.put(String.format("@/%s",
                                            externalReferenceComponentParameterEntry.getKey()),
                                    new Location(filenameMapEntry.getKey(), pos, referencedComponent));
                        }
                    }
                }
            }
        }

        Map<String, Map<String, Map<String, Set<ComponentParameter>>>> additionalReferencablesMap = Collections.emptyMap();
        Function<ComponentParameter, Boolean> additionalScopeChecker = null;
        // The central theme is first looked for through the nearest theme ancestor of the
        // component.
        String themeComponentTypeId = metametadata.getMapping().getTheme().getSubscribedFrom().getComponentTypeId();
        String globalTemplateOptionsComponentTypeId = metametadata.getMapping().getTheme().getGlobalTemplateOption().getComponentTypeId();
        Component themeAncestor = APEXLangCompilerUtils.findAncestorComponent(component, themeComponentTypeId);
        if (themeAncestor != null && themeComponentTypeId.equals(themeAncestor.getTypeId())) {
            APEXLangCompilerUtils.ThemeDefinition td = APEXLangCompilerUtils.getThemeDefinition(metametadata.getMapping().getTheme().getSubscribedFrom(), themeAncestor);
            // A component under a theme that subscribes to a known central theme sees that theme's
            // referencables, all treated as in scope.
            if (td != null && centralThemes.containsKey(td.getRefAppId())) {
                additionalReferencablesMap = centralThemes.get(td.getRefAppId()).getReferencablesMap();
                additionalScopeChecker = x -> true;
            }

        } else if (ComponentType.LOVScope.THEME.equals(lovScope) || ComponentType.LOVScope.PAGE_AND_GLOBAL.equals(lovScope) || componentType.equals(globalTemplateOptionsComponentTypeId)) {
            // Get the first defined theme reference if it exists
            themeDetection:
            {
                // Otherwise, for theme or page-and-global scopes or global template options, the
                // first subscribed theme found in any file supplies the central theme; the
                // labelled block ends the search at the first hit.
                for (Map.Entry<String, Map<String, Map<String, Set<ComponentParameter>>>> entry : appCtx.getReferencablesMap().entrySet()) {
                    Map<String, Map<String, Set<ComponentParameter>>> componentTypeMap = entry.getValue();
                    String sf = metametadata.getMapping().getTheme().getSubscribedFrom().getComponentTypeId();
                    Map<String, Set<ComponentParameter>> referencables = componentTypeMap.get(sf);
                    if (referencables == null) continue;
                    for (Map.Entry<String, Set<ComponentParameter>> entry2 : referencables.entrySet()) {
                        for (ComponentParameter cp : entry2.getValue()) {
                            APEXLangCompilerUtils.ThemeDefinition td = APEXLangCompilerUtils.getThemeDefinition(metametadata.getMapping().getTheme().getSubscribedFrom(), cp.getComponent());
                            if (td != null && centralThemes.containsKey(td.getRefAppId())) {
                                additionalReferencablesMap = centralThemes.get(td.getRefAppId()).getReferencablesMap();
                                additionalScopeChecker = x -> true;
                                break themeDetection;
                            }
                        }
                    }
                }
                if (additionalScopeChecker == null) {
                    if (ComponentType.LOVScope.THEME.equals(lovScope)) {
                        additionalScopeChecker = x -> true;
                    } else if (ComponentType.LOVScope.PAGE_AND_GLOBAL.equals(lovScope)) {
                        additionalScopeChecker = x -> true;
                    } else if (componentType.equals("2040")) {
                        additionalScopeChecker = x -> true;
                    }
                }
            }
        }
        // With no central theme found the map is empty and nothing is added.
        for (Map.Entry<String, Map<String, Map<String, Set<ComponentParameter>>>> entry : additionalReferencablesMap.entrySet()) {
            Map<String, Set<ComponentParameter>> referencables = entry.getValue().get(componentTypeId);
            if (referencables != null) {
                for (Map.Entry<String, Set<ComponentParameter>> entry2 : referencables.entrySet()) {
                    for (ComponentParameter cp : entry2.getValue()) {
                        // TODO check real theme "is in scope"
                        if (additionalScopeChecker.apply(cp)) {

                            // Central entries have no file or position in this application.
                            ret.put(String.format("@/%s",
                                            entry2.getKey()),
                                    new Location("", new Position(0,0), cp.getComponent()));
                        }
                    }
                }
            }
        }

        return ret;
    }


    /**
     * Removes parameters whose dependingOn rule no longer holds. Keys are collected first and
     * removed after the loop, because removing while iterating the entry set would break the
     * iteration. Every parameter key must be a property of the component's type, or the lookup
     * returns null.
     */
    void checkPropertyVisibleComponentParameters(List<Component> componentsParameters) {
        Set<String> componentPropertyToBeDeleted = new HashSet<>();
        for (Component currentComponent : componentsParameters) {
            componentPropertyToBeDeleted.clear();
            for (Map.Entry<String, ComponentParameter> currentParameter :
                    currentComponent.getParameters().entrySet()) {
                ComponentType.ComponentProperty componentProperty = metametadata.getComponentTypes().get(currentComponent.getTypeId())
                        .getProperties().get(currentParameter.getKey());
                boolean propertyVisible = APEXLangCompilerUtils
                        .isParameterVisibleAccordingDependOnRule(currentComponent,
                                componentProperty.getDependingOn(),
                                metametadata);
                if (!propertyVisible) {
                    componentPropertyToBeDeleted.add(currentParameter.getKey());
                }
            }
            for (String deletedPropertyKey : componentPropertyToBeDeleted) {
                currentComponent.getParameters().remove(deletedPropertyKey);
            }
        }
    }


    /**
     * Default pass over all components and two levels of their related components: for each
     * property, first a required API parameter default, then the depending-on default, then plugin
     * defaults. The try wraps the whole loop, so the first APEXLangException ends the pass and is
     * reported as one error without a position.
     */
    void addDefaultValues(List<Component> componentParameters, List<APEXLangSyntaxError> errors) {
        try {
            for (Component currentComponent : componentParameters) {
                Set<String> componentPropertyIds = metametadata.getComponentTypes().get(currentComponent.getTypeId())
                        .getProperties().keySet();
                // In case if a component has api parameter and it's required - we set default value;
                for (String componentPropertyId : componentPropertyIds) {
                    // A value set here makes the next call return at once for the same property.
                    addDefaultValueForRequiredApiParameter(currentComponent, componentPropertyId);
                    addDefaultValueRecursiveForDependsOn(currentComponent, componentPropertyId, false, currentComponent.getTypeId());
                    addDefaultValuesForPlugin(currentComponent);
                }
                // Related components receive plugin and depending-on defaults, but not the
                // required API parameter defaults.
                for (Component oneToOneComponent : currentComponent.getRelatedComponentsFound()) {
                    addDefaultValuesForPlugin(oneToOneComponent);
                    componentPropertyIds = metametadata
                            .getComponentTypes()
                            .get(oneToOneComponent.getTypeId())
                            .getProperties()
                            .keySet();
                    for (String componentPropertyId : componentPropertyIds) {
                        addDefaultValueRecursiveForDependsOn(oneToOneComponent, componentPropertyId, false, oneToOneComponent.getTypeId());
                    }
                    for (Component oneToOneToOneComponent : oneToOneComponent.getRelatedComponentsFound()) {
                        addDefaultValuesForPlugin(oneToOneToOneComponent);
                        ComponentType oneToOneToOneComponentType = metametadata
                                .getComponentTypes()
                                .get(oneToOneToOneComponent.getTypeId());
                        componentPropertyIds = oneToOneToOneComponentType
                                .getProperties()
                                .keySet();
                        for (String componentPropertyId : componentPropertyIds) {
                            addDefaultValueRecursiveForDependsOn(oneToOneToOneComponent, componentPropertyId, false, oneToOneToOneComponent.getTypeId());
                        }
                    }
                }
            }

        } catch (APEXLangException e) {
            errors.add(
                    new APEXLangSyntaxError(
                            0,
                            0,
                            "Failed to add default values: " + e.getMessage(),
                            0,
                            "",
                            0,
                            0,
                            "",
                            APEXLangSyntaxError.ErrorType.ADDING_DEFAULTS_ERROR, null));
        }
    }

    /**
     * Add default value recursive depending on conditions.
     *
     * @param component   the component
     * @param dependingOn the depending on
     */
    void addDefaultValueRecursiveDependingOnConditions(Component component, ComponentType.DependingOn dependingOn) {
        // Walks a rule tree: composite nodes recurse into their conditions, while leaves default
        // the named property on the named component type.
        if (dependingOn == null) return;
        if (dependingOn.getConditions() != null) {
            for (ComponentType.DependingOn dependingOnConditions : dependingOn.getConditions()) {
                addDefaultValueRecursiveDependingOnConditions(component, dependingOnConditions);
            }
        } else {
            addDefaultValueRecursiveForDependsOn(component, dependingOn.getPropertyId(), false, dependingOn.getComponentTypeId());
        }
    }

    /**
     * Add default value recursive for depends on.
     *
     * @param component           the component
     * @param parameterId         the parameter id
     * @param customAttribute     the custom attribute
     * @param dependingOnParentId the component type id of the ancestor the parameter belongs to
     */
    void addDefaultValueRecursiveForDependsOn(Component component, String parameterId, boolean customAttribute, String dependingOnParentId) {
        // Adds the metametadata default for one property when it is missing, required, has a
        // default, is not pending in source and is visible. Properties named in its dependingOn
        // conditions are defaulted first, recursively, so the visibility check sees their values.
        Component currComponent = component;
        ComponentParameter parameter = currComponent.getParameters().get(parameterId);
        if (parameter != null) return;

        // Nearest ancestor of the given type that still has a raw component
        Component componentCursor = APEXLangCompilerUtils.findAncestorComponent(component, dependingOnParentId);
        // Moves up past components without a raw source, such as related components, to the
        // nearest one whose pending parameters can be checked.
        while (componentCursor != null && componentCursor.getRawComponent() == null) {
            componentCursor = componentCursor.getParent();
        }

        ComponentType.ComponentProperty componentProperty = null;
        Property property = null;
        // Custom attributes are looked up on the component's plugin, which must be set.
        if (customAttribute) {
            for (ComponentPlugin.CustomAttribute customAttributeLocal : currComponent.getComponentPlugin().getCustomAttributes(currComponent)) {
                if (customAttributeLocal.getStaticId().equals(parameterId)) {
                    componentProperty = customAttributeLocal.getComponentProperty();
                    property = customAttributeLocal.getProperty();
                    break;
                }
            }
        } else {
            componentProperty = component.getComponentType().getProperties().get(parameterId);
            property = metametadata.getProperties().get(parameterId);
        }
        // Nothing to add while the parameter is still pending on the raw component
        if (componentProperty != null && componentCursor != null && componentCursor.getRawComponent() != null) {
            // A source value not yet applied must win, so no default is added now; both the
            // declared group and, for the default group, an ungrouped spelling are checked.
            if (componentCursor.getRawComponent().findPendingParameter(componentProperty.getGroupName(),
                    componentProperty.getPropertyName()) != null) {
                return;
            } else if (componentProperty.getGroupId() != null
                    && componentProperty.getGroupId().equals(componentCursor.getComponentType().getDefaultGroupId())
                    && componentCursor.getRawComponent().findPendingParameter(null,
                    componentProperty.getPropertyName()) != null) {
                return;
            }
        }

        ComponentType componentType = null;
        String currentComponentTypeId = componentType == null ? currComponent.getTypeId() : dependingOnParentId;
        if (!currComponent.getTypeId().equals(currentComponentTypeId)) {
            ancestorLookup:
            {
                Component componentCursorInternal = currComponent;
                while (true) {
                    if (componentCursorInternal.getParent() == null) {
                        break ancestorLookup;
                    }
                    componentCursorInternal = componentCursorInternal.getParent();
                    if (componentCursorInternal.getTypeId().equals(currentComponentTypeId)) {
                        componentType = metametadata.getComponentTypes().get(componentCursorInternal.getTypeId());
                        currComponent = componentCursorInternal;
                        break;
                    }
                }
            }
        } else {
            componentType = metametadata.getComponentTypes().get(currentComponentTypeId);
        }
        // Checked again on the component chosen above.
        parameter = currComponent.getParameters().get(parameterId);
        if (parameter != null) return;
        if (componentType == null) return;
        if (property == null) return;
        PropertyType propertyType = metametadata.getPropertyTypes().get(property.getType());
        if (componentProperty == null) return;
        // Properties with deprecated values are never defaulted as required; this writes to the
        // shared ComponentProperty object, so it holds for every later component of the type.
        if (property.getDeprecatedValues() != null && property.getDeprecatedValues().length > 0) {
            componentProperty.setIsRequired(false);
        }
        boolean isRequired = component.isPropertyRequired(parameterId, customAttribute, metametadata);
        if (isRequired && componentProperty.getDefaultValue() != null) {
            // If a property this one depends on is still pending, visibility cannot be known yet.
            if (APEXLangCompilerUtils.hasPendingRawParameters(componentCursor,
                    componentProperty.getDependingOn(),
                    metametadata)
            ) {
                return;
            }
            if (componentProperty.getDependingOn() != null) {
                // Each condition names a property, a plugin attribute or nested conditions, and
                // each is defaulted first.
                for (ComponentType.DependingOn dependingOn : componentProperty.getDependingOn().getConditions()) {
                    if (dependingOn.getPropertyId() != null) {
                        addDefaultValueRecursiveForDependsOn(currComponent, dependingOn.getPropertyId(), customAttribute,
                                dependingOn.getComponentTypeId());
                    } else if (dependingOn.getPluginAttributeStaticId() != null) {
                        addDefaultValueRecursiveForDependsOn(currComponent,
                                dependingOn.getPluginAttributeStaticId(), customAttribute,
                                dependingOn.getComponentTypeId());
                    } else {
                        addDefaultValueRecursiveDependingOnConditions(currComponent, dependingOn);
                    }
                }
            }
            // Visibility is evaluated only after the properties it depends on were given their
            // defaults.
            boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(currComponent,
                    componentProperty.getDependingOn(), metametadata);
            if (isVisible) {
                String yesValue = property.getYesValue();
                if (yesValue == null || yesValue.equals("")) yesValue = propertyType.getDefaultYesValue();
                String noValue = property.getNoValue();
                if (noValue == null || noValue.equals("")) noValue = propertyType.getDefaultNoValue();
                try {
                    List<APEXLangSuggestion> suggestions = null;
                    ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
                    // in case of boolean - yesValue (*1) or noValue (*0) is default one
                    String dataType = apiParameter == null ? null : apiParameter.getDataType();
                    String value = componentProperty.getDefaultValue();
                    if ("boolean".equals(propertyType.getDataType())) {
                        // Example: a default of Y with yes value Y gives true; a default of N
                        // gives false.
                        value = componentProperty.getDefaultValue().equals(yesValue) ? "true" : "false";
                        suggestions = APEXLangSuggestion.fromStrings(List.of("true", "false"), APEXLangSuggestion.SuggestionType.VALUE);
                    }
                    // Colon-separated defaults become arrays: A:B:C gives A, B and C joined by
                    // newlines with the array flag and : as delimiter, while a default without a
                    // colon stays a single value.
                    String[] values = value.split(":");
                    if (values.length>1) {
                        value = String.join("\n", values);
                    }
                    currComponent.addParameter(parameterId, new ComponentParameter(currComponent,
                            APEXLangDataTypeFactory.createDataType(value,
                                    propertyType.getDataType(), yesValue, noValue, dataType, values.length > 1,":"),
                            currComponent.getRange().getStart(), currComponent.getRange().getEnd(),
                            currComponent.getRange().getStart(), currComponent.getRange().getEnd(),
                            currComponent.getLine(), currComponent.getColumn(), false, true, property, customAttribute, false, componentProperty,
                            suggestions
                            ));
                } catch (Exception x) {
                    // Data type errors are logged, and the property stays unset.
                    LOGGER.warning("Something wrong with metametadata: " + x);
                }
            }
        }
    }

    /**
     * Add default value for required api parameter.
     *
     * @param component           current component
     * @param componentPropertyId component property id
     */
    void addDefaultValueForRequiredApiParameter(Component component, String componentPropertyId) throws APEXLangException {
        // Adds the default as a parameter when the property's API parameter is marked required and
        // no value exists, with zero positions; the default may be null and is passed to the data
        // type factory as it is. A factory failure is rethrown with a prefix, and addDefaultValues
        // turns it into an error.
        if (component.getParameters().containsKey(componentPropertyId)) return;
        ComponentType.ComponentProperty mmdComponentProp =
                metametadata.getComponentTypes().get(component.getTypeId())
                        .getProperties().get(componentPropertyId);
        ComponentType.ApiParameter mmdApiParameter = mmdComponentProp.getApiParameter();
        if (mmdApiParameter != null) {
            // A null flag means not required.
            Boolean isApiParameterRequired = mmdApiParameter.getIsRequired();
            if (isApiParameterRequired != null && isApiParameterRequired
                    && component.getParameters().get(componentPropertyId) == null) {
                try {
                    Property mmdProperty = metametadata.getProperties().get(componentPropertyId);
                    PropertyType mmdPropertyType = metametadata.getPropertyTypes().get(mmdProperty.getType());
                    String dataType = mmdApiParameter.getDataType() == null ? "string" : mmdApiParameter.getDataType();
                    APEXLangDataType data =
                            APEXLangDataTypeFactory.createDataType(mmdComponentProp.getDefaultValue(),
                                    mmdPropertyType.getDataType(), mmdProperty.getYesValue(), mmdProperty.getNoValue(), dataType,
                                    false,
                                    mmdProperty.getMultiValueDelimiter());
                    ComponentParameter newParam = new ComponentParameter(
                            component, data, 0, 0, 0, 0, 0, 0,
                            false, false, mmdProperty, false, false, mmdComponentProp, null);
                    component.addParameter(componentPropertyId, newParam);
                } catch (APEXLangException e) {
                    throw new APEXLangException("Failed to create data type for adding default value for required api parameter: "
                            + e.getMessage());
                }
            }
        }
    }

    /**
     * Check that all of the child components adhere to the @parent rules.
     *
     * @param parameters compiled components
     * @param errors collected errors
     */
    void checkChildComponents( List<Component> parameters, List<APEXLangSyntaxError> errors)
    {
        // Only bother to process if we have some @parent rules to follow
        if (childComponentParents != null)
        {
            // Each component is checked together with everything getAllRelatedComponents returns
            // for it.
            for (Component component : parameters) 
            {
                // Get all children - both standard APEX-LANG parent/child and related components
                List<Component> allComponents = component.getAllRelatedComponents();
                for (Component subComponent : allComponents)
                {
                    String componentTypeId = subComponent.getTypeId();
                    // Does this component type have a parent rule?
                    Map<String,Parent> possibleChildComponentTypeParents = childComponentParents.get(componentTypeId);
                    // childComponentParents is keyed by parent type, so this finds the child rules
                    // of a component acting as a parent.
                    if (possibleChildComponentTypeParents != null)
                    {
                        // Process all of the parents of the component 
                        for (Map.Entry<String, Parent> entry : possibleChildComponentTypeParents.entrySet()) 
                        {
                            String childComponentType = entry.getKey();
                            Parent parent = entry.getValue();

                            // Do we have a minComponents/maxComponents rule
                            Integer min = parent.getMinComponents();
                            Integer max = parent.getMaxComponents();      
                            // Rules without a minimum or maximum are ignored.
                            if (min != null || max != null)
                            {
                                // Possible @parent exists - is it visible?
                                boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(subComponent, 
                                                                                                            parent.getDependingOn(), 
                                                                                                            metametadata);
                                // Ok, so we have a @parent rule and it is visible
                                if (isVisible)
                                {
                                    // Find matching children parent relationship or relationships
                                    boolean isOneToOne = parent.isOneToOneRelation();
                                    String childComponentTypeName = getMetametadata().getComponentTypes().get(childComponentType).getName().getSingular();
                                    long count = 0;
                                    // One-to-one children are counted among related components,
                                    // ordinary children among the children list.
                                    if (isOneToOne)
                                    {
                                        count = subComponent.getRelatedComponentsFound()
                                            .stream()
                                            .filter(c -> c.getTypeId().equals(childComponentType))
                                            .count();
                                    } 
                                    else
                                    {
                                        count = subComponent.getChildrenList()
                                            .stream()
                                            .filter(c -> c.getTypeId().equals(childComponentType))
                                            .count();
                                    }
                                    // Example: a minimum of 1 with no matching child gives Minimum
                                    // 1, found 0.
                                    if (min != null && min > count)
                                    {
                                        errors.add(new APEXLangSyntaxError(subComponent, 
                                                                            "Minimum number of children of type \"" +
                                                                            childComponentTypeName +
                                                                            "\" not reached.  Minimum " +
                                                                            min + 
                                                                            ", found " +
                                                                            count +
                                                                            ".",
                                                                            ErrorType.MINIMUM_COMPONENTS_ERROR));
                                    }
                                    // A maximum of 2 with three matching children gives Maximum 2,
                                    // found 3.
                                    if (max != null && max < count)
                                    {
                                        errors.add(new APEXLangSyntaxError(subComponent, 
                                                                            "Maximum number of children of type \"" +
                                                                            childComponentTypeName +
                                                                            "\" exceeded.  Maximum " +
                                                                            max + 
                                                                            ", found " +
                                                                            count +
                                                                            ".",
                                                                            ErrorType.MAXIMUM_COMPONENTS_ERROR));
                                    }                            
                                }
                            }

                        }
                    }
                }
            }
        }
    }


    /**
     * Ensure that all of the required attributes are present and accounted for.
     *
     * @param parameters compiled components
     * @param errors collected errors
     */
    void checkRequiredAttributes(List<Component> parameters, List<APEXLangSyntaxError> errors) 
    {
        // For each type property the component requires whose dependingOn rule holds, a missing
        // parameter becomes a MISSING_REQUIRED_PROPERTY error carrying the property and its id.
        // Then visible, required plugin custom attributes are checked the same way, without
        // property details. Every type property must exist in the metametadata with a known type
        // and group.
        for (Component component : parameters) 
        {
            // Check the required attributes of the component based on @required rule
            ComponentType componentType =  getMetametadata().getComponentTypes().get(component.getTypeId());

            for (Map.Entry<String, ComponentProperty> entryProperty : componentType.getProperties().entrySet()) 
            {
                String propertyId = entryProperty.getKey();
                ComponentProperty componentProperty = entryProperty.getValue();
                Property property = getMetametadata().getProperties().get(propertyId);
                PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());
                Group group = getMetametadata().getGroups().get(property.getGroupId());
                // Check if the property is required
                boolean isRequired = component.isPropertyRequired(propertyId, false, metametadata);
                // Check if the property is visible
                if (componentProperty != null && isRequired && APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, componentProperty.getDependingOn(), metametadata)){
                    ComponentParameter componentParameter = component.getParameters().get(entryProperty.getKey());     
                    if (componentParameter == null){
                        APEXLangMissingRequiredPropertyError error =  new APEXLangMissingRequiredPropertyError(component.getLine(), 
                            component.getColumn(), 
                            "Missing required parameter (" + entryProperty.getKey() + "): " +
                            group.getName() + " - " + property.getName() + " (" + propertyType.getDataType() + ")", 
                            component.getRange().getStart(), 
                            "", 
                            component.getRange().getStart(), 
                            component.getRange().getEnd(), 
                            component.getFilename(), 
                            ErrorType.MISSING_REQUIRED_PROPERTY,
                            null,
                            property,
                            propertyId);
                        errors.add(error);
                    }
                }
            }
            // Check if the custom attributes of the component are visible and required if the component type is component plugin
            if(component.getComponentPlugin() != null && component.getComponentPlugin().getCustomAttributes(component) != null) {
                for (CustomAttribute customAttribute : component.getComponentPlugin().getCustomAttributes(component)) {
                    boolean isVisible = APEXLangCompilerUtils.isParameterVisibleAccordingDependOnRule(component, customAttribute.getComponentProperty().getDependingOn(), metametadata);
                    boolean isRequired = component.isPropertyRequired(customAttribute.getStaticId(), true, metametadata);
                    if (isVisible && isRequired) {
                        ComponentParameter componentParameter = component.getParameters().get(customAttribute.getStaticId());
                        if (componentParameter == null) {
                            errors.add(new APEXLangSyntaxError(component.getLine(), 
                            component.getColumn(), 
                            "Missing required parameter: " +
                            customAttribute.getGroupName() + " - " + customAttribute.getPropertyName(), 
                            component.getRange().getStart(), 
                            "", 
                            component.getRange().getStart(), 
                            component.getRange().getEnd(), 
                            component.getFilename(), 
                            ErrorType.MISSING_REQUIRED_PROPERTY,
                            null));
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies deployment values keyed typeId:propertyId. A key needs exactly one colon and a known
     * property id; otherwise a warning is added and the key skipped. Components are scanned in
     * list order and only the first of that type whose property is changeable gets the value,
     * either replacing an existing parameter's data or as a new parameter with zero positions.
     * Every path through the changeable branch ends in break.
     */
    private void injectDeploymentInfoOverrides(List<Component> parsedComponents,
                                               Map<String, DeploymentValue> deploymentInfo,
                                               List<APEXLangWarning> warnings,
                                               List<APEXLangSyntaxError> errors) {
        if (deploymentInfo != null && !deploymentInfo.isEmpty()) {

            for (Map.Entry<String, DeploymentValue> entry : deploymentInfo.entrySet()) {

                // Example: T:P splits into two parts and is used, while T:P:Q or T alone is warned
                // about and skipped.
                String [] val = entry.getKey().split(":");
                //The key is expected to be componenttype:propertyId
                if(val.length != 2) {
                    warnings.add(new APEXLangWarning(0,
                        0,
                        "Deployment info key in unexpected format: " + entry.getKey(),
                        0,
                        "",
                        0,
                        0,
                        "",
                        WarningType.DEPLOYMENT_OVERRIDE_WARNING,
                        null));

                    //Skip this override if the key is not in the expected format
                    continue;
                }

                String componentTypeId = val[0];
                String propertyId = val[1];

                DeploymentValue deploymentValue = entry.getValue();
                
                //Check if the property exists
                if(metametadata.getProperties().containsKey(propertyId)) {

                    Property property = metametadata.getProperties().get(propertyId);

                    for (Component component : parsedComponents) {

                        //inspect the component type to figure out if deployment info overrides are allowed
                        ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);

                        if(component.getTypeId().equals(componentTypeId) && componentProperty != null) {
                            // Not changeable: the code falls through to the warning and moves on
                            // to the next component.
                            if (componentProperty.getDeploymentFile() != null && componentProperty.getDeploymentFile().getIsChangable()) {

                                //Check if the parameter has already been set from the manifest file
                                ComponentParameter existingParam = component.getParameters().get(propertyId);

                                PropertyType propertyType = getMetametadata().getPropertyTypes().get(property.getType());

                                // For an existing parameter only its data is replaced, keeping its
                                // ranges and flags.
                                if(existingParam != null) {

                                    try {
                                        // The override is converted using the property, its type
                                        // and the component property, then validated before being
                                        // stored.
                                        APEXLangDataType overrideData = deploymentValue.getValue(property, propertyType, componentProperty);

                                        overrideData.validate(property, propertyType);

                                        //Overwrite the data object, the rest is the same
                                        existingParam.setData(overrideData);
                                        // Once replaced, or on failure below, processing of this
                                        // key stops.
                                        break;
                                    } catch (APEXLangValidationException validationException) {
                                        errors.add(new APEXLangSyntaxError(0,
                                            0,
                                            "Failed to validate deployment override update for property "
                                                + property.getName() + ": " + validationException.getMessage(),
                                            0,
                                            "",
                                            0,
                                            0,
                                            "",
                                            ErrorType.DEPLOYMENT_OVERRIDE_ERROR,
                                            null));
                                        break;
                                    } catch (APEXLangException e) {

                                        errors.add(new APEXLangSyntaxError(0,
                                            0,
                                            "Failed to create data type for deployment override update for property "
                                                + property.getName() + ": " + e.getMessage(),
                                            0,
                                            "",
                                            0,
                                            0,
                                            "",
                                            ErrorType.DEPLOYMENT_OVERRIDE_ERROR,
                                            null));
                                        break;
                                    }
                                }

                                //Get the value from the deployment info
                                try {
                                    APEXLangDataType data = deploymentValue.getValue(property, propertyType, componentProperty);

                                    data.validate(property, propertyType);

                                    ComponentParameter newParam = new ComponentParameter(component,
                                        data,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        0,
                                        false,
                                        false,
                                        property,
                                        false,
                                        false,
                                        componentProperty,
                                        null);

                                    //Add the new deployment override to the component
                                    component.addParameter(propertyId, newParam);
                                    // Added through addParameter with zero positions, since it has
                                    // no source text.
                                    break;
                                } catch (APEXLangValidationException validationException) {
                                    errors.add(new APEXLangSyntaxError(0,
                                        0,
                                        "Failed to validate deployment override for property "
                                            + property.getName() + ": " + validationException.getMessage(),
                                        0,
                                        "",
                                        0,
                                        0,
                                        "",
                                        ErrorType.DEPLOYMENT_OVERRIDE_ERROR,
                                        null));
                                    break;
                                } catch (APEXLangException e) {

                                    errors.add(new APEXLangSyntaxError(0,
                                        0,
                                        "Failed to create data type for deployment override for property "
                                            + property.getName() + ": " + e.getMessage(),
                                        0,
                                        "",
                                        0,
                                        0,
                                        "",
                                        ErrorType.DEPLOYMENT_OVERRIDE_ERROR,
                                        null));
                                    break;
                                }
                            }

                            //If we get here, it's attempting to override a parameter which it is not allowed to override
                            warnings.add(new APEXLangWarning(0,
                                0,
                                "Deployment override for property "
                                    + property.getName() + " for component " + component.getName() + " is not allowed.",
                                0,
                                "",
                                0,
                                0,
                                "",
                                WarningType.DEPLOYMENT_OVERRIDE_WARNING,
                                null));

                        }
                    }
                } else {
                    warnings.add(new APEXLangWarning(0,
                        0,
                        "Property does not exist with ID "
                                + propertyId,
                        0,
                        "",
                        0,
                        0,
                        "",
                        WarningType.DEPLOYMENT_OVERRIDE_WARNING,
                        null));
                }
            }
        }
    }

    /**
     * Builds a context for a full compile. First all files are parsed into it to record theme and
     * global page data. Then only the plugin files, found by the directory part of the plugin
     * type's file path, are compiled alone with an empty application file and a fresh context,
     * through the two-argument overload, which builds no further context. Each resulting component
     * is grouped under its parent; parentless components get an empty child list.
     */
    public APEXLangCompilerContext getCompilerContext(Map<String, APEXAppFile> fileMap){
        APEXLangCompilerContext compilerContext = new APEXLangCompilerContext();
        compilerContext.getFileMap().putAll(fileMap);

        List<Component> parsedComponents = new ArrayList<Component>();
        List<APEXLangSyntaxError> errors = new ArrayList<APEXLangSyntaxError>();
        // Errors and warnings from this pre-parse are discarded; the full compile parses the files
        // again and reports them.
        readFileMap(fileMap, compilerContext, "", errors, parsedComponents, new ArrayList<APEXLangWarning>());

        String pluginComponentTypeId = metametadata.getPlugins().getComponentTypeId();
        String pluginComponentTypeFilePath = metametadata.getComponentTypes().get(pluginComponentTypeId).getFilePath();
        // Example: a file path of x/#plugin_type#/#external_identifier#.apx gives the prefix x/;
        // without the placeholder, or with it at index 0, the prefix is empty and every file is
        // taken.
        int indexPluginTypeExternalId = pluginComponentTypeFilePath.indexOf("#plugin_type#/#external_identifier#");
        String pluginsFile = (indexPluginTypeExternalId > 0) ? pluginComponentTypeFilePath.substring(0, indexPluginTypeExternalId) : "";

        // Compile the plugin files alone to collect the plugin components and their children
        Map<String, APEXAppFile> pluginsFileMap =
            fileMap.entrySet().stream().filter(map -> map.getKey().startsWith(pluginsFile))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        // An empty application source is added next to the plugin files.
        pluginsFileMap.put("application" + APEXLangCompilerUtils.getFileNameExtension(metametadata), new APEXAppFile(""));
        APEXLangCompilationResult plugins = compile(pluginsFileMap,new APEXLangCompilerContext());

        HashMap<Component, List<Component>> pluginChildrenMap = new HashMap<>();
        for(Component currComponent : plugins.getComponentsParameters())
        {
            if(currComponent.getParent() != null)
            {
                if(pluginChildrenMap.get(currComponent.getParent()) == null){
                    pluginChildrenMap.put(currComponent.getParent(), new ArrayList<Component>());
                }
                pluginChildrenMap.get(currComponent.getParent()).add(currComponent);
            }
            else{
                if(pluginChildrenMap.get(currComponent) == null){
                    pluginChildrenMap.put(currComponent, new ArrayList<Component>());
                }
            }
        }
       compilerContext.setPluginChildrenMap(pluginChildrenMap);

        return compilerContext;
    }


    /**
     * Values returned by getAppCtxData; empty strings and 0 mean not found.
     */
    private static class AppCtxData 
    {
        private String centralThemeAppId;
        private String currentThemeId;
        private String centralThemeThemeId;
        private Integer globalPage;
        
        public AppCtxData( String centralThemeAppId, String centralThemeThemeId, String currentThemeId, Integer globalPage) 
        {
            this.centralThemeAppId = centralThemeAppId;
            this.centralThemeThemeId = centralThemeThemeId;
            this.currentThemeId = currentThemeId;
            this.globalPage = globalPage;
        }

        public String getCentralThemeThemeId()
        {
            return this.centralThemeThemeId;
        }

        public String getCentralThemeAppId()
        {
            return this.centralThemeAppId;
        }

        public String getCurrentThemeId()
        {
            return this.currentThemeId;
        }

        public Integer getGlobalPage()
        {
            return this.globalPage;
        }
    }

    private String readPropertyFromRawComponent(String propertyId, Component component)
    {
        RawComponent rawComponent = component.getRawComponent();
        String valueToBeFound = null;
        if (rawComponent != null) {
            ComponentProperty componentProperty = 
                component.getComponentType().getProperties().get(propertyId);
            Property property = metametadata.getProperties().get(propertyId);
            // The component-level name comes first, then the global property name.
            String propertyName = (componentProperty != null && componentProperty.getPropertyName() != null) ? 
                componentProperty.getPropertyName() : 
                ((property != null) ? 
                    property.getName() :
                    null);
            if (propertyName != null)
            {
                String componentGroupName = (componentProperty != null) ? 
                    componentProperty.getGroupName() : 
                    null;
                RawParameter rawParameter = 
                    rawComponent.findPendingParameter(componentGroupName, propertyName);
                // If nothing found then we are going to assume it is a default group
                if (rawParameter == null && 
                    componentProperty != null && 
                    componentProperty.getGroupId() != null && 
                    componentProperty.getGroupId().equals(component.getComponentType().getDefaultGroupId()))
                {
                    rawParameter = 
                        rawComponent.findPendingParameter(null, propertyName);
                }
                // We also have a problem if property group name between componenttype and property do not match
                //  - this is because we get the group id from componenttype and group name from property
                if (rawParameter == null &&
                    property != null &&
                    property.getGroupName() != null )
                {
                    rawParameter = 
                        rawComponent.findPendingParameter(property.getGroupName(), propertyName);
                }
                // If nothing found then let's try with a null group
                if (rawParameter == null)
                {
                    rawParameter = 
                        rawComponent.findPendingParameter(null, propertyName);
                }
                if (rawParameter != null)
                {
                    valueToBeFound = rawParameter.getValue();
                }
            }
        }
        if (valueToBeFound != null && valueToBeFound.startsWith("@"))
        {
            valueToBeFound = valueToBeFound.substring(1);
        }
        return (valueToBeFound != null) ? 
            valueToBeFound : 
            "";
    }

    /**
     * Reads the current theme id and global page number from components of the current-theme type,
     * a later one overwriting an earlier one. It then finds the theme whose external identifier
     * equals that id and reads its subscription to get the central theme application and theme
     * ids.
     */
    private AppCtxData getAppCtxData(List<Component> componentsParameters)
    {
        String centralThemeAppId = "";
        String centralThemeThemeId = "";
        String currentThemeId = "";
        Integer globalPage = 0;
        String currThemeProp = metametadata.getMapping().getTheme().getCurrent().getPropertyId();
        String globalPageProp = metametadata.getMapping().getPage().getGlobalPageId().getPropertyId();

        String currentThemeComponentTypeId = metametadata.getMapping().getTheme().getCurrent().getComponentTypeId();
        for (Component c : componentsParameters) {
            if(!c.getTypeId().equals(currentThemeComponentTypeId)) {
                continue;
            }
            
            Map<String, ComponentParameter> params = c.getParameters();

            ComponentParameter currentThemeCP = params.get(currThemeProp);
            ComponentParameter globalPageCP = params.get(globalPageProp);

            if(currentThemeCP != null) {
                currentThemeId = currentThemeCP.getValue();
                if(currentThemeId.startsWith("@"))
                {
                    currentThemeId = currentThemeId.substring(1);
                }
            } else {
                // Falls back to the raw value when the parameter is not set yet.
                currentThemeId = readPropertyFromRawComponent(currThemeProp, c);
            }
            if(globalPageCP != null) {
                // The global page parameter must hold integer data.
                APEXLangIntegerDataType data = (APEXLangIntegerDataType)globalPageCP.getData();
                globalPage = data.getNumber().intValue();
            }
        }
        
        String themeComponentTypeId = metametadata.getMapping().getTheme().getSubscribedFrom().getComponentTypeId();
        String subscribedFromPropertId = metametadata.getMapping().getTheme().getSubscribedFrom().getPropertyId();
        for(Component component : componentsParameters) {
            if(!component.getTypeId().equals(themeComponentTypeId)) {
                continue;
            }

            // Only the current theme's subscription is read.
            if(!component.getExternalIdentifier().equals(currentThemeId)) {
                continue;
            }

            ComponentParameter subscription = component.getParameters().get(subscribedFromPropertId);
            if (subscription != null) {
                // A compiled subscription must be reference data: its referenced application id
                // and the parameter's value give the central theme.
                if(subscription != null && subscription.getData() instanceof APEXLangReferenceDataType) {
                    APEXLangReferenceDataType dt = (APEXLangReferenceDataType)subscription.getData();
                    centralThemeAppId = dt.getRefAppId();
                    centralThemeThemeId = subscription.getValue();
                }
            }
            else
            {
                // Let's read directly from raw
                String ref = readPropertyFromRawComponent(subscribedFromPropertId, component);
                // We expect a reference made of three parts separated by "/",
                // the second being the app id and the third the theme id
                if (!ref.equals(""))
                {
                    // Example: raw @/10/5 becomes /10/5 once the @ is removed and splits into an
                    // empty part, 10 and 5, giving application 10 and theme 5; the search stops at
                    // the first raw match.
                    String[] chunks = ref.split("/");
                    if (chunks.length == 3)
                    {
                        centralThemeAppId = chunks[1];
                        centralThemeThemeId = chunks[2];
                        break;
                    }
                }
            }
        }
        return new AppCtxData(centralThemeAppId, centralThemeThemeId, currentThemeId, globalPage);
    }

    /**
    * Parses the APEXlang files of a file map into components, stores the
    * application data found in them in the compiler context and warns about
    * APEXlang files that were ignored.
    *
    * @param fileMap The file map
    * @param compilerContext The compiler context
    * @param projectRootDirectory The project root directory
    * @param errors Collected errors
    * @param parsedComponents Receives the parsed components
    * @param warnings Collected warnings
    */
    private void readFileMap(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext compilerContext, String projectRootDirectory, List<APEXLangSyntaxError> errors, List<Component> parsedComponents, List<APEXLangWarning> warnings) {

        // Only files with the metametadata's extension are considered; SortedFilePaths orders them
        // into parent files with nested child files.
        List<String> filenames = new ArrayList<>();
        for (String filename : fileMap.keySet()) {
            if (isAPEXLangFile(filename)) {
                filenames.add(filename);
            }
        }

        SortedFilePaths.SortedFilePathsResult sortedFilePathsResult = SortedFilePaths.createSortedFilePathsFromList(filenames, metametadata, filenameComponentTypeMap, projectRootDirectory, null);

        if (sortedFilePathsResult.getFilesIdentified().size() == 0 && filenames.size() == 1) {
            // No file was identified, but there is only one APEXlang file, so it is taken as is.
            SortedFilePaths newSortedFilePaths = new SortedFilePaths(filenames.get(0), null, "", Map.of());
            sortedFilePathsResult = new SortedFilePaths.SortedFilePathsResult(List.of(newSortedFilePaths), filenames);
        }

        for (SortedFilePaths sortedFilePaths : sortedFilePathsResult.getSortedFilePaths()) {
            String filename = sortedFilePaths.getFilePath();
            // Each entry's child files are read recursively inside readParameters.
            List<Component> originalParsedComponents = readParameters(fileMap.get(filename).getContentString(), filename, warnings, errors, compilerContext, fileMap, null, sortedFilePaths);
            for (Component component : originalParsedComponents) {
                parsedComponents.add(component);
            }
        }

        // Runs after all files are parsed because the theme and global page values may sit in any
        // file.
        AppCtxData appCtxData = getAppCtxData(parsedComponents);
        compilerContext.setCentralThemeAppId(appCtxData.getCentralThemeAppId());
        compilerContext.setCentralThemeThemeId(appCtxData.getCentralThemeThemeId());
        compilerContext.setCurrentTheme(appCtxData.getCurrentThemeId());
        compilerContext.setGlobalPage(appCtxData.getGlobalPage());

        Set<String> allFiles = fileMap.keySet();
        Set<String> remainingFiles = new HashSet<>();

        for (String filename : allFiles) {
            if (isAPEXLangFile(filename)) {
                remainingFiles.add(filename);
            }
        }

        for (String identifiedFiles : sortedFilePathsResult.getFilesIdentified()) {
            remainingFiles.remove(identifiedFiles);
        }

        // Files the sorter did not identify were never parsed and are reported as ignored.
        for (String unidentifiedAPEXLangFile : remainingFiles) {
            warnings.add(new APEXLangWarning(0, 0, "APEXlang source file ignored.", 0, "", 0, 0, unidentifiedAPEXLangFile, APEXLangWarning.WarningType.FILE_IGNORED, List.of()));
        }
    }

    /**
     * Retries pending raw parameters across all components until a full sweep leaves the total
     * pending count unchanged. Example: 5 pending after the first sweep, 3 after the next, 3
     * again, and the loop stops. If any remain, a final sweep runs each in final-pass mode so
     * invalid properties and missing references are reported; one still returning false adds an
     * invalid property error naming its component.
     */
    private void resolvePendingProperties(final List<Component> parsedComponents, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, APEXLangCompilerContext appCtx) {
        int countPendingRawParametersToReviewBenchmark = 0;
        for (Component parsedComponent : parsedComponents) {
            RawComponent rawComponent = parsedComponent.getRawComponent();
            // Generated components, such as related ones, have no raw source and are skipped.
            if (rawComponent == null) {
                continue;
            }
            Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, false, warnings, errors, appCtx);
            countPendingRawParametersToReviewBenchmark += rawParametersToReview.size();
        }
        int currentCount;
        // A count of zero skips both the loop and the final reporting.
        while (countPendingRawParametersToReviewBenchmark > 0) {
            currentCount = 0;
            for (Component parsedComponent : parsedComponents) {
                RawComponent rawComponent = parsedComponent.getRawComponent();
                if (rawComponent == null) {
                    continue;
                }
                Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, false, warnings, errors, appCtx);
                currentCount += rawParametersToReview.size();
            }
            if (countPendingRawParametersToReviewBenchmark == currentCount) {
                break;
            }
            countPendingRawParametersToReviewBenchmark = currentCount;
        }
        if (countPendingRawParametersToReviewBenchmark > 0) {
            for (Component parsedComponent : parsedComponents) {
                RawComponent rawComponent = parsedComponent.getRawComponent();
                if (rawComponent == null) {
                    continue;
                }
                Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, false, warnings, errors, appCtx);
                if (rawParametersToReview.size() > 0) {
                    for (RawParameter rawParameter : rawParametersToReview) {
                        // ignoreErrors is false, so invalid properties here are errors rather than
                        // soft warnings.
                        if (!addParameterIntoComponent(parsedComponent, rawParameter, warnings, errors, rawComponent.getFilename(), true, false, appCtx)) {
                            Range externalIdentifierRange = rawComponent.getExternalIdentifierRange();
                            if (externalIdentifierRange == null) {
                                externalIdentifierRange = new Range(rawComponent.getRangeStart(), rawComponent.getRangeEnd());
                            }
                            errors.add(new APEXLangSyntaxError(
                                rawComponent.getLine(),
                                rawComponent.getColumn(),
                                "Invalid property: " + rawComponent.getExternalIdentifierValue(),
                                externalIdentifierRange.getStart(),
                                rawComponent.getExternalIdentifierValue(),
                                externalIdentifierRange.getStart(),
                                externalIdentifierRange.getEnd(),
                                rawComponent.getFilename(),
                                APEXLangSyntaxError.ErrorType.INVALID_PROPERTY,
                                null));
                        }
                    }
                }
            }
        }
    }

    /**
     * Attaches file contents to components. Types with an external file read the file named by
     * their fileName property under their path. Multi-line properties written in name File form
     * take their text from the named file, and blob outputs also carry the file's hex content.
     * Finally, files under each file type's folder that no component references become new
     * components.
     */
    private void resolveExternalFiles(List<Component> parsedComponents, List<APEXLangSyntaxError> errors, Map<String, APEXAppFile> fileMap) {
        List<Component> existingExternalFileComponents = new ArrayList<>();

        //resolve external files
        for (Component currentComponent : parsedComponents) {

            Map<String, ComponentParameter> componentParameters = currentComponent.getParameters();

            if (currentComponent.getComponentType().getExternalFile() != null) {
                try {
                    ComponentParameter fileNameParameter = componentParameters.get(currentComponent.getComponentType().getExternalFile().getFileNamePropertyId());
                    // The directory keeps its trailing slash and is empty at the root; for
                    // "pages/p1.apx" and path "files/" the root is "pages/files/".
                    String relativeDirectory = currentComponent.getFilename().substring(0, currentComponent.getFilename().lastIndexOf("/") + 1);
                    String componentFilesRootDirectory = relativeDirectory + currentComponent.getComponentType().getExternalFile().getPath();
                    // Suggestions list the files under the root with the root prefix removed.
                    List<APEXLangSuggestion> suggestions = fileMap.keySet().stream()
                    .filter(path -> path.startsWith(componentFilesRootDirectory))
                    .map(path -> new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, path.substring(componentFilesRootDirectory.length())))
                    .collect(Collectors.toUnmodifiableList());
                    if (fileNameParameter == null || fileNameParameter.getValue() == null) {
                        errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), "fileName property not found", currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, suggestions));
                        continue;
                    }
                    String fileName = fileNameParameter.getValue();
                    String externalFileName = componentFilesRootDirectory + fileName;
                    // The external identifier parameter must exist, since it receives the
                    // suggestions.
                    componentParameters.get(currentComponent.getExternalIdentifierPropertyId()).setSuggestions(suggestions);
                    APEXAppFile externalFile = fileMap.get(externalFileName);
                    if (externalFile == null) {
                        errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), "referenced file " + externalFileName + " in the fileName property is not found", currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                        continue;
                    }
                    //resolve dependencies
                    currentComponent.setExternalFilePath(externalFileName);
                    // The hex content is kept on the component, while the content parameter holds
                    // a fixed PL/SQL expression rather than the data itself.
                    currentComponent.setExternalFileHexContent(externalFile.getContentHex());
                    ComponentType.ComponentProperty fileContentComponentProperty = currentComponent.getComponentType().getProperties().get(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId());
                    ComponentType.ApiParameter apiParameter = fileContentComponentProperty.getApiParameter();
                    String outputDataType = apiParameter == null ? null : apiParameter.getDataType();
                    ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty();
                    componentProperty.setApiParameter(apiParameter);
                    componentParameters.put(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId(), new ComponentParameter(currentComponent, APEXLangDataTypeFactory.createDataType("wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_varchar2_table)", "string", outputDataType), currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getLine(), currentComponent.getColumn(), false, false, metametadata.getProperties().get(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId()), false, false, componentProperty, null));
                    existingExternalFileComponents.add(currentComponent);
                } catch (Exception e) {
                    errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), e.getMessage(), currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, null));
                }
            }
            for (String currentParameterKey : componentParameters.keySet()) {
                ComponentParameter currentParameter = componentParameters.get(currentParameterKey);
                // Set on parameters that matched through the name File spelling.
                if (currentParameter.isMultilineFile()) {
                    String fileName = currentParameter.getValue();
                    ComponentType currentComponentType = currentComponent.getComponentType();
                    ComponentType.ComponentProperty componentProperty = currentComponentType.getProperties().get(currentParameterKey);
                    String externalFilePath = componentProperty.getExternalFilePath();
                    String relativeDirectory = currentComponent.getFilename().substring(0, currentComponent.getFilename().lastIndexOf("/") + 1);
                    String sourceFilePath;
                    // The property's own path, if any, is added below the source file's directory.
                    if (externalFilePath != null && !externalFilePath.equals("")) {
                        sourceFilePath = relativeDirectory + externalFilePath;
                    } else {
                        sourceFilePath = relativeDirectory;
                    }
                    String externalFileName = sourceFilePath + fileName;
                    APEXAppFile externalFile = fileMap.get(externalFileName);
                    // Suggestions are the non-APEXlang files below that directory, with paths
                    // relative to it.
                    List<String> suggestedFiles = fileMap.keySet().stream().filter(file -> file.startsWith(sourceFilePath) && !isAPEXLangFile(file)).map(file -> file.replace(sourceFilePath, "")).collect(Collectors.toList());
                    List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(suggestedFiles, APEXLangSuggestion.SuggestionType.VALUE);
                    currentParameter.setSuggestions(suggestions);
                    if (externalFile == null) {
                        errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), "referenced file " + externalFileName + " in the " + currentParameter.getProperty().getName() + "File property is not found", currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                        continue;
                    }
                    ComponentType.ApiParameter apiParameter = currentParameter.getComponentProperty().getApiParameter();
                    String outputDataType = apiParameter == null ? null : apiParameter.getDataType();
                    // Blob outputs put a parameter holding the fixed PL/SQL expression into the
                    // map and store the hex content on the component.
                    if (outputDataType != null && outputDataType.equals("blob")) {
                        //resolve dependencies
                        currentComponent.setExternalFilePath(externalFileName);
                        currentComponent.setExternalFileHexContent(externalFile.getContentHex());
                        try {
                            componentParameters.put(currentParameterKey, new ComponentParameter(currentComponent, APEXLangDataTypeFactory.createDataType("wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_varchar2_table)", "string", outputDataType), currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getLine(), currentComponent.getColumn(), false, false, currentParameter.getProperty(), false, false, componentProperty, null));
                        } catch (APEXLangException e) {
                            errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), e.getMessage(), currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, null));
                        }
                    }
                    APEXLangDataType parameterData = currentParameter.getData();
                    // String data receives the file text; any other data type is logged and
                    // skipped.
                    if (parameterData instanceof APEXLangStringDataType) {
                        ((APEXLangStringDataType)parameterData).setData(externalFile.getContentString());
                    } else {
                        LOGGER.warning("Something is wrong with metametadata!");
                        continue;
                    }
                }
            }
        }

        // Every type with an external file takes part in the implicit scan.
        Map<String, ComponentType> externalFileComponentTypesMap = metametadata.getComponentTypes().entrySet().stream().filter(entry -> entry.getValue().getExternalFile() != null).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        for (String fileComponentTypeId : externalFileComponentTypesMap.keySet()) {
            ComponentType fileComponentType = externalFileComponentTypesMap.get(fileComponentTypeId);
            // Types at application level use their full file path with application removed; other
            // types use each parent component's directory plus the type's file path with #ext#
            // removed.
            if (fileComponentType.getParent() == null || fileComponentType.getParent().getComponentTypeId() == null || fileComponentType.getParent().getComponentTypeId().equals(APP_ROOT_COMPONENT_TYPE_ID)) {
                String staticFilePath = APEXLangCompilerUtils.getFullFilePath(fileComponentType, metametadata).replace("application", "");
                Map<String, APEXAppFile> externalFilesMap = fileMap.entrySet().stream().filter(entry -> !isAPEXLangFile(entry.getKey()) && entry.getKey().startsWith(staticFilePath)).collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue()));
                processImplicitExternalFiles(parsedComponents, errors, externalFilesMap, existingExternalFileComponents, fileComponentTypeId, fileComponentType, staticFilePath, null);
            } else {
                List<Component> validComponents = parsedComponents.stream().filter(entry -> entry.getTypeId().equals(fileComponentType.getParent().getComponentTypeId())).toList();
                for (Component component : validComponents) {
                    String staticFilePath = component.getFilename().substring(0, component.getFilename().lastIndexOf("/")+1) + fileComponentType.getFilePath().replace("#ext#", "");
                    Map<String, APEXAppFile> externalFilesMap = fileMap.entrySet().stream().filter(entry -> !isAPEXLangFile(entry.getKey()) && entry.getKey().startsWith(staticFilePath)).collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue()));
                    processImplicitExternalFiles(parsedComponents, errors, externalFilesMap, existingExternalFileComponents, fileComponentTypeId, fileComponentType, staticFilePath, component);
                }
            }
        }
    }

    /**
     * Creates a component for each file under the scanned path that no explicit component points
     * to, with an empty raw source and the given parent. Its content parameter holds the fixed
     * PL/SQL expression, the filename is the path below staticFilesPath, the MIME type comes from
     * Files.probeContentType with application/octet-stream as fallback, and the charset is utf-8.
     * Each new component is appended to parsedComponents.
     */
    private void processImplicitExternalFiles(List<Component> parsedComponents, List<APEXLangSyntaxError> errors,
                                             Map<String, APEXAppFile> externalFilesMap, List<Component> existingExternalFileComponents,
                                             String fileComponentTypeId, ComponentType fileComponentType, String staticFilesPath, Component parent) {
        for(String fullFileName: externalFilesMap.keySet()){
            boolean fileImported = false;
            for(Component existingComponent: existingExternalFileComponents){
                if(fullFileName.equals(existingComponent.getExternalFilePath())){
                    fileImported = true;
                    break;
                }
            }
            if(!fileImported){
                Component newComponent = new Component(fileComponentTypeId, fileComponentType,
                        fileComponentType.getParent().getComponentTypeId(), new RawComponent(null, null, 0, 0, 0, 0, null, "", null, null, null),
                        parent, null);
                newComponent.setExternalFilePath(fullFileName);
                newComponent.setExternalFileHexContent(externalFilesMap.get(fullFileName).getContentHex());
                addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getFileContentPropertyId(), "wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_varchar2_table)", errors);
                // Example: a static path of files and a file files/img/a.png give img/a.png.
                String fileNamePropertyValue = fullFileName.replace(staticFilesPath + "/", "");
                addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getFileNamePropertyId(), fileNamePropertyValue, errors);

                Path path = new File(fullFileName).toPath();
                String mimeTypePropertyValue = "application/octet-stream";
                try {
                    // probeContentType may return null; that case is handled when the value is
                    // added below.
                    mimeTypePropertyValue = Files.probeContentType(path);
                } catch (IOException e) {
                    LOGGER.warning("Could not determine mime type for file " + fullFileName +
                                   "\ndefaulting to application/octet-stream");
                }
                addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getMimeTypePropertyId(), (mimeTypePropertyValue == null ? "application/octet-stream" : mimeTypePropertyValue), errors);

                addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getFileCharacterSetPropertyId(), "utf-8", errors);
                parsedComponents.add(newComponent);
            }
        }
    }

    /**
     * Warns when a page file's name disagrees with its content. Only files directly inside a
     * folder named pages whose name matches PAGE_FILENAME_PATTERN are compared with the page
     * component parsed from the same path.
     */
    private void validateFiles(Map<String, APEXAppFile> fileMap, List<Component> parsedComponents, List<APEXLangSyntaxError> errors, List<APEXLangWarning> warnings) {
        String pageCompTypeId = metametadata.getMapping().getPage().getPageId().getComponentTypeId();
        for (Entry<String, APEXAppFile> entry : fileMap.entrySet()) {
            String filepath = entry.getKey();
            String[] chunks = filepath.split("[\\/]");
            // Example: app/pages/p10-home.apx has pages as its second-to-last segment and gives
            // number 10 and alias home.
            if (chunks.length > 1 && "pages".equals(chunks[chunks.length - 2]))
            {
                String filename = chunks[chunks.length-1];
                Matcher matcher = PAGE_FILENAME_PATTERN.matcher(filename);
                if (matcher.matches()) {
                    Component pageComp = parsedComponents.stream().filter(c -> c.getFilename() != null && c.getFilename().equals(filepath) && pageCompTypeId.equals(c.getTypeId()))
                            .findFirst().orElse(null);
                    if (pageComp != null) {
                        String pageId = pageComp.getExternalIdentifier();
                        if (pageId != null) {
                            try {
                                // Non-numeric identifiers skip the number check but still get the
                                // alias check.
                                Integer pageInSource = Integer.parseInt(pageId);
                                Integer pageNumberInFileName = Integer.parseInt(matcher.group(1));
                                if (!pageInSource.equals(pageNumberInFileName)) {
                                    ComponentParameter cp = pageComp.getParameters().get(pageComp.getExternalIdentifierPropertyId());
                                    warnings.add(new APEXLangWarning(cp.getLine(), cp.getColumn(),
                                            PAGE_NUMBER_DOES_NOT_MATCH, cp.getColumn(),
                                            cp.getProperty().getName(),
                                            cp.getRange().getStart(), cp.getRange().getEnd(),
                                            filepath, WarningType.FILENAME_MISMATCH, null));
                                }
                            } catch (NumberFormatException e) {
                            }
                            String pageAliasInFileName = matcher.group(2);
                            if (pageAliasInFileName != null && !pageAliasInFileName.isEmpty()) {
                                for (Entry<String, ComponentProperty> e : pageComp.getComponentType().getProperties().entrySet()) {
                                    if ("alias".equals(e.getValue().getPropertyName())) {
                                        ComponentParameter cp = pageComp.getParameters().get(e.getKey());
                                        // Alias comparison ignores case, so P10-Home.apx matches
                                        // an alias of home.
                                        if (cp != null && !pageAliasInFileName.equalsIgnoreCase(cp.getValue())) {
                                            warnings.add(new APEXLangWarning(cp.getLine(), cp.getColumn(),
                                                    PAGE_ALIAS_DOES_NOT_MATCH, cp.getColumn(),
                                                    cp.getProperty().getName(),
                                                    cp.getRange().getStart(), cp.getRange().getEnd(),
                                                    filepath, WarningType.FILENAME_MISMATCH, null));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a generated value as string data converted to the property's API data type, with zero
     * positions and no source text. The property must be declared on the component type. A
     * conversion failure adds an INVALID_PROPERTY error showing name:value.
     */
    private void addParameterIntoComponent(Component component, String propertyId, String value, List<APEXLangSyntaxError> errors) {
        Map<String, ComponentParameter> componentParameters = component.getParameters();
        ComponentProperty declaredProperty = component.getComponentType().getProperties().get(propertyId);
        ApiParameter apiParameter  = declaredProperty.getApiParameter();
        String outputDataType = apiParameter == null ? null : apiParameter.getDataType();
        ComponentProperty componentProperty = new ComponentProperty();
        componentProperty.setApiParameter(apiParameter);

        try {
            componentParameters.put(propertyId,
                    new ComponentParameter
                            (component,
                                    APEXLangDataTypeFactory.createDataType(value, "string", outputDataType),
                                    0,
                                    0,
                                    0,
                                    0,
                                    0,0,
                                    false, false,
                                    metametadata.getProperties().get(propertyId),
                                    false,
                                    false,
                                    componentProperty,
                                    null));
        } catch (APEXLangException e) {
            errors.add(new APEXLangSyntaxError(component.getLine(), component.getColumn(), e.getMessage(),
                    component.getRange().getStart(), declaredProperty.getPropertyName() + ":" + value,
                    component.getRange().getStart(), component.getRange().getEnd(),
                    component.getFilename(), ErrorType.INVALID_PROPERTY, null));
        }
    }



    /**
     * Concatenates every .sql file under the generated artifacts path, each after a newline, in
     * map iteration order; the result is empty when no path is configured. Example: two files A
     * and B give a newline, A, a newline, B, in either order.
     */
    private String getGeneratedSQLArtifacts(Map<String, APEXAppFile> fileMap){
        String generatedSQLArtifiacts = "";
        if(getMetametadata().getGeneratedArtifactsPath() != null) {
            Map<String, String> sqlReportsMap = fileMap.entrySet().stream().filter(entry -> entry.getKey().startsWith(getMetametadata().getGeneratedArtifactsPath()) && entry.getKey().endsWith(".sql"))
                    .collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString()));
            for (String file : sqlReportsMap.keySet()) {
                generatedSQLArtifiacts += "\n" + sqlReportsMap.get(file);
            }
        }
        return generatedSQLArtifiacts;
    }

    /**
     * Maps the Property back to its id through the inverse map; a property not declared on the
     * component type gives an empty list.
     */
    @Deprecated
    public List<String> getAvailableReferences(Property property, Component component, APEXLangCompilerContext appCtx) {
        String propertyId = inversePropertyIdMap.get(property);
        ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);
        if(componentProperty == null) {
            return List.of();
        }
        Map<String, Location> refLocations = getAvailableReferenceLocations(property, componentProperty, component, appCtx);
        List<String> ret = new ArrayList<String>(refLocations.keySet());
        ret.sort(Comparator.naturalOrder());
        return ret;
    }
    
    public Location getReferenceLocation(String propertyId, Component component, APEXLangCompilerContext appCtx, String reference) {
        Property property = getMetametadata().getProperties().get(propertyId);
        ComponentProperty componentProperty = getMetametadata().getComponentTypes().get(component.getTypeId()).getProperties().get(propertyId);

        if(property != null && componentProperty != null) {
            Map<String, Location> refLocations = getAvailableReferenceLocations(property, componentProperty, component, appCtx);
            return refLocations.get(reference);
        }
        else {
            return null;
        }
    }
    
    /**
     * Sorted reference keys for a property of the component's type; empty when either lookup
     * fails.
     */
    public List<String> getAvailableReferences(String propertyId, Component component, APEXLangCompilerContext appCtx) {
        Property property = getMetametadata().getProperties().get(propertyId);
        ComponentProperty componentProperty = getMetametadata().getComponentTypes().get(component.getTypeId()).getProperties().get(propertyId); 
        if(property != null && componentProperty != null) {
            Map<String, Location> refLocations = getAvailableReferenceLocations(property, componentProperty, component, appCtx);
            List<String> ret = new ArrayList<String>(refLocations.keySet());
            ret.sort(Comparator.naturalOrder());
            return ret;
        }
        else {
            return List.of();
        }
    }

    @Deprecated
    public Location getReferenceLocation(Property property, Component component, APEXLangCompilerContext appCtx, String reference) {
        String propertyId = inversePropertyIdMap.get(property);
        ComponentProperty componentProperty = component.getComponentType().getProperties().get(propertyId);
        if(componentProperty == null) {
            return null;
        }
        Map<String, Location> refLocations = getAvailableReferenceLocations(property, componentProperty, component, appCtx);
        return refLocations.get(reference);
    }

    /**
     * Suggestions need the file in the context's file map; otherwise null is returned. The
     * provider gets a parent check that accepts only types declaring a parent that pass
     * isValidParent.
     */
    public List<APEXLangSuggestion> getSuggestions(APEXLangCompilerContext compilerContext, String fileName,
            int offset) {
        if (compilerContext.getFileMap().containsKey(fileName)) {
            APEXLangSuggestionProvider suggestionProvider = new APEXLangSuggestionProvider(this, compilerContext, fileName, offset,
                (component, componentType) -> componentType.getParent() != null && this.isValidParent(component, componentType));

            return suggestionProvider.getSuggestions();
        }
        return null;
    }

    /**
     * The file map argument is not used; the context's own map serves instead.
     */
    @Deprecated
    public List<APEXLangSuggestion> getSuggestions(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext compilerContext, String fileName, int offset) {
        return getSuggestions(compilerContext, fileName, offset);
    }

    /**
     * One possible target for a raw parameter: the property, its id, the component-level metadata,
     * whether it is a plugin attribute, the component that would receive it and whether it was
     * written in name File form.
     */
    private class PropertyCandidate {
        private Property property;
        private String propertyKey;
        private ComponentProperty componentProperty;
        private Boolean pluginProperty;
        private Component componentToAssignProperty;
        private boolean isMultilineFile;

        public String getPropertyKey() {
            return propertyKey;
        }

        public Component getComponentToAssignProperty() {
            return componentToAssignProperty;
        }

        public PropertyCandidate(Property property, String propertyKey,
                ComponentProperty componentProperty, Boolean pluginProperty,
                Component componentToAssignProperty) {
            this.property = property;
            this.propertyKey = propertyKey;
            this.componentProperty = componentProperty;
            this.pluginProperty = pluginProperty;
            this.componentToAssignProperty = componentToAssignProperty;
        }

        /**
         * Used only for the name File spelling; the other constructor leaves the flag false.
         */
        public PropertyCandidate(Property property, String propertyKey,
                ComponentProperty componentProperty, Boolean pluginProperty,
                Component componentToAssignProperty, boolean isMultilineFile) {
            this(property, propertyKey, componentProperty, pluginProperty, componentToAssignProperty);
            this.isMultilineFile = isMultilineFile;
        }

        public Boolean isPluginProperty() {
            return pluginProperty;
        }

        public Property getProperty() {
            return property;
        }

        public ComponentProperty getComponentProperty() {
            return componentProperty;
        }

        public boolean isMultilineFile() {
            return isMultilineFile;
        }

    }
}
