package oracle.apexlang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangDataType;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangStringDataType;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.FilePathComponentType;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.RawParameter;
import oracle.apexlang.core.SortedFilePaths;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;

/**
 * APEXLang Compiler to parse an application file map.
 */
public class APEXLangCompiler {

    private final static Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

    private Metametadata metametadata;

    private Map<String, FilePathComponentType> filenameComponentTypeMap;

    /**
     * Application-wide values read from the parsed components and copied into the compiler context
     * after parsing.
     */
    private static class AppCtxData {
        private String centralThemeAppId;
        private String currentThemeId;
        private String centralThemeThemeId;
        private Integer globalPage;

        public AppCtxData(String centralThemeAppId, String centralThemeThemeId, String currentThemeId, Integer globalPage) {
            this.centralThemeAppId = centralThemeAppId;
            this.centralThemeThemeId = centralThemeThemeId;
            this.currentThemeId = currentThemeId;
            this.globalPage = globalPage;
        }

        public String getCentralThemeThemeId() {
            return centralThemeThemeId;
        }

        public String getCentralThemeAppId() {
            return centralThemeAppId;
        }

        public String getCurrentThemeId() {
            return currentThemeId;
        }

        public Integer getGlobalPage() {
            return globalPage;
        }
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

        List<String> filenames = new ArrayList<>();
        for (String filename : fileMap.keySet()) {
            if (isAPEXLangFile(filename)) {
                filenames.add(filename);
            }
        }

        SortedFilePaths.SortedFilePathsResult sortedFilePathsResult = SortedFilePaths.createSortedFilePathsFromList(filenames, metametadata, filenameComponentTypeMap, projectRootDirectory, null);

        // A lone APEXlang file that the path rules could not classify is still parsed as is, so it
        // is not reported as ignored. With two or more unidentified files nothing is parsed and
        // each one gets a FILE_IGNORED warning.
        if (sortedFilePathsResult.getFilesIdentified().size() == 0 && filenames.size() == 1) {
            // No file was identified, but there is only one APEXlang file, so it is taken as is.
            SortedFilePaths newSortedFilePaths = new SortedFilePaths(filenames.get(0), null, "", Map.of());
            sortedFilePathsResult = new SortedFilePaths.SortedFilePathsResult(List.of(newSortedFilePaths), filenames);
        }

        // Files are read in the order given by SortedFilePaths rather than the order of the map
        // keys.
        for (SortedFilePaths sortedFilePaths : sortedFilePathsResult.getSortedFilePaths()) {
            String filename = sortedFilePaths.getFilePath();
            List<Component> originalParsedComponents = readParameters(fileMap.get(filename).getContentString(), filename, warnings, errors, compilerContext, fileMap, null, sortedFilePaths);
            for (Component component : originalParsedComponents) {
                parsedComponents.add(component);
            }
        }

        // Application data is taken from the parsed components only after every sorted file has
        // been read, so the context reflects all files.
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

        // Whatever APEXlang file is not in the identified list counts as ignored; non-APEXlang
        // files never get this warning.
        for (String identifiedFiles : sortedFilePathsResult.getFilesIdentified()) {
            remainingFiles.remove(identifiedFiles);
        }

        for (String unidentifiedAPEXLangFile : remainingFiles) {
            warnings.add(new APEXLangWarning(0, 0, "APEXlang source file ignored.", 0, "", 0, 0, unidentifiedAPEXLangFile, APEXLangWarning.WarningType.FILE_IGNORED, List.of()));
        }
    }

    private void resolvePendingProperties(final List<Component> parsedComponents, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors, APEXLangCompilerContext appCtx) {
        // Total of raw parameters left unresolved after the first pass; it is the baseline the
        // following passes are compared with.
        int countPendingRawParametersToReviewBenchmark = 0;
        for (Component parsedComponent : parsedComponents) {
            RawComponent rawComponent = parsedComponent.getRawComponent();
            if (rawComponent == null) {
                continue;
            }
            Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, false, warnings, errors, appCtx);
            countPendingRawParametersToReviewBenchmark += rawParametersToReview.size();
        }
        int currentCount;
        // Repeat resolution passes while each pass lowers the number of unresolved raw parameters;
        // a pass that leaves the count unchanged ends the loop, since further passes with the same
        // inputs would not make progress. For example counts 5, 3, 3 stop after the third pass.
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
        // Parameters still pending after the loop are added once more with the fourth argument set
        // to true; each one that still cannot be added becomes an INVALID_PROPERTY error on the
        // component's external identifier.
        if (countPendingRawParametersToReviewBenchmark > 0) {
            for (Component parsedComponent : parsedComponents) {
                RawComponent rawComponent = parsedComponent.getRawComponent();
                if (rawComponent == null) {
                    continue;
                }
                Collection<RawParameter> rawParametersToReview = addAndExhaustParametersFromRawComponent(parsedComponent, rawComponent, false, warnings, errors, appCtx);
                if (rawParametersToReview.size() > 0) {
                    for (RawParameter rawParameter : rawParametersToReview) {
                        if (!addParameterIntoComponent(parsedComponent, rawParameter, warnings, errors, rawComponent.getFilename(), true, false, appCtx)) {
                            Range externalIdentifierRange = rawComponent.getExternalIdentifierRange();
                            // Without an external identifier range the error falls back to the
                            // range of the whole raw component.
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

    private void resolveExternalFiles(List<Component> parsedComponents, List<APEXLangSyntaxError> errors, Map<String, APEXAppFile> fileMap) {
        List<Component> existingExternalFileComponents = new ArrayList<>();

        //resolve external files
        for (Component currentComponent : parsedComponents) {

            Map<String, ComponentParameter> componentParameters = currentComponent.getParameters();

            if (currentComponent.getComponentType().getExternalFile() != null) {
                try {
                    ComponentParameter fileNameParameter = componentParameters.get(currentComponent.getComponentType().getExternalFile().getFileNamePropertyId());
                    int lastDirectoryIndex = currentComponent.getFilename().lastIndexOf("/");
                    // With no slash in the filename the directory is empty, so the root becomes
                    // "/" followed by the configured path; for "pages/p1.apx" and path "files/" it
                    // is "pages/files/".
                    String relativeDirectory = currentComponent.getFilename().substring(0, lastDirectoryIndex >= 0 ? lastDirectoryIndex : 0);
                    String componentFilesRootDirectory = relativeDirectory + "/" + currentComponent.getComponentType().getExternalFile().getPath();
                    // Suggestions list every file under the component's files root, with the root
                    // prefix removed, and are attached to the error or to the external identifier
                    // parameter.
                    List<APEXLangSuggestion> suggestions = fileMap.keySet().stream()
                    .filter(path -> path.startsWith(componentFilesRootDirectory))
                    .map(path -> new APEXLangSuggestion(APEXLangSuggestion.SuggestionType.VALUE, path.substring(componentFilesRootDirectory.length())))
                    .collect(Collectors.toUnmodifiableList());
                    // A missing or null fileName value is reported as a missing required property
                    // and the component is skipped for external file resolution; its multiline
                    // file parameters below are still checked.
                    if (fileNameParameter == null || fileNameParameter.getValue() == null) {
                        errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), "fileName property not found", currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.MISSING_REQUIRED_PROPERTY, suggestions));
                        continue;
                    }
                    String fileName = fileNameParameter.getValue();
                    String externalFileName = componentFilesRootDirectory + fileName;
                    componentParameters.get(currentComponent.getExternalIdentifierPropertyId()).setSuggestions(suggestions);
                    APEXAppFile externalFile = fileMap.get(externalFileName);
                    if (externalFile == null) {
                        errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), "referenced file " + externalFileName + " in the fileName property is not found", currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                        continue;
                    }
                    //resolve dependencies
                    currentComponent.setExternalFilePath(externalFileName);
                    currentComponent.setExternalFileHexContent(externalFile.getContentHex());
                    ComponentType.ComponentProperty fileContentComponentProperty = (ComponentType.ComponentProperty) currentComponent.getComponentType().getProperties().get(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId());
                    ComponentType.ApiParameter apiParameter = fileContentComponentProperty.getApiParameter();
                    String outputDataType = apiParameter == null ? null : apiParameter.getDataType();
                    ComponentType.ComponentProperty componentProperty = new ComponentType.ComponentProperty();
                    componentProperty.setApiParameter(apiParameter);
                    // The file content property is replaced with a parameter holding the import
                    // blob expression, while the file bytes travel separately as hex content on
                    // the component.
                    componentParameters.put(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId(), new ComponentParameter(currentComponent, APEXLangDataTypeFactory.createDataType("wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_varchar2_table)", "string", outputDataType), currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getLine(), currentComponent.getColumn(), false, false, (Property) metametadata.getProperties().get(currentComponent.getComponentType().getExternalFile().getFileContentPropertyId()), false, false, componentProperty, null));
                    existingExternalFileComponents.add(currentComponent);
                } catch (Exception e) {
                    errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), e.getMessage(), currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, null));
                }
            }
            for (String currentParameterKey : componentParameters.keySet()) {
                ComponentParameter currentParameter = componentParameters.get(currentParameterKey);
                if (currentParameter.isMultilineFile()) {
                    String fileName = currentParameter.getValue();
                    ComponentType currentComponentType = currentComponent.getComponentType();
                    ComponentType.ComponentProperty componentProperty = (ComponentType.ComponentProperty) currentComponentType.getProperties().get(currentParameterKey);
                    String externalFilePath = componentProperty.getExternalFilePath();
                    int lastDirectoryIndex = currentComponent.getFilename().lastIndexOf("/");
                    String relativeDirectory = currentComponent.getFilename().substring(0, lastDirectoryIndex >= 0 ? lastDirectoryIndex : 0);
                    String sourceFilePath;
                    // An empty or null external path on the property means the referenced file
                    // lives in the component's own directory.
                    if (externalFilePath != null && !externalFilePath.equals("")) {
                        sourceFilePath = relativeDirectory + "/" + externalFilePath;
                    } else {
                        sourceFilePath = relativeDirectory + "/";
                    }
                    String externalFileName = sourceFilePath + fileName;
                    APEXAppFile externalFile = fileMap.get(externalFileName);
                    // Suggestions for multiline file properties leave out APEXlang source files
                    // and strip the directory prefix from each path.
                    List<String> suggestedFiles = fileMap.keySet().stream().filter(file -> file.startsWith(sourceFilePath) && !isAPEXLangFile(file)).map(file -> file.replace(sourceFilePath, "")).collect(Collectors.toList());
                    List<APEXLangSuggestion> suggestions = APEXLangSuggestion.fromStrings(suggestedFiles, APEXLangSuggestion.SuggestionType.VALUE);
                    currentParameter.setSuggestions(suggestions);
                    if (externalFile == null) {
                        errors.add(new APEXLangSyntaxError(currentComponent.getLine(), currentComponent.getColumn(), "referenced file " + externalFileName + " in the " + currentParameter.getProperty().getName() + "File property is not found", currentComponent.getRange().getStart(), "", currentComponent.getRange().getStart(), currentComponent.getRange().getEnd(), currentComponent.getFilename(), APEXLangSyntaxError.ErrorType.REFERENCE_NOT_FOUND, suggestions));
                        continue;
                    }
                    ComponentType.ApiParameter apiParameter = currentParameter.getComponentProperty().getApiParameter();
                    String outputDataType = apiParameter == null ? null : apiParameter.getDataType();
                    // Only blob-typed API parameters swap the value for the blob import expression
                    // and record the file on the component; every multiline file parameter still
                    // gets the file text below.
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
                    // The file text is placed into the parameter's existing string data; any other
                    // data type is only logged and the parameter is left as is.
                    if (parameterData instanceof APEXLangStringDataType) {
                        ((APEXLangStringDataType)parameterData).setData(externalFile.getContentString());
                    } else {
                        LOGGER.warning("Something is wrong with metametadata!");
                        continue;
                    }
                }
            }
        }

        Map<String, ComponentType> externalFileComponentTypesMap = metametadata.getComponentTypes().entrySet().stream().filter(entry -> entry.getValue().getExternalFile() != null).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        for (String fileComponentTypeId : externalFileComponentTypesMap.keySet()) {
            ComponentType fileComponentType = externalFileComponentTypesMap.get(fileComponentTypeId);
            // Types with no parent, a parent without an id, or parent "1000" look for implicit
            // files under one path derived from the type; all others look under the directory of
            // each parsed component of the parent type.
            if (fileComponentType.getParent() == null || fileComponentType.getParent().getComponentTypeId() == null || fileComponentType.getParent().getComponentTypeId().equals("1000")) {
                String staticFilePath = APEXLangCompilerUtils.getFullFilePath(fileComponentType, metametadata).replace("application", "");
                // Only non-APEXlang files below the static path are passed on to implicit external
                // file processing.
                Map<String, APEXAppFile> externalFilesMap = fileMap.entrySet().stream().filter(entry -> !isAPEXLangFile(entry.getKey()) && entry.getKey().startsWith(staticFilePath)).collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue()));
                processImplicitExternalFiles(parsedComponents, errors, externalFilesMap, existingExternalFileComponents, fileComponentTypeId, fileComponentType, staticFilePath, null);
            } else {
                List<Component> validComponents = parsedComponents.stream().filter(entry -> entry.getTypeId().equals(fileComponentType.getParent().getComponentTypeId())).toList();
                for (Component component : validComponents) {
                    // The "#ext#" marker is removed from the type's file path, and the rest is
                    // appended to the parent component's directory, including its trailing slash.
                    String staticFilePath = component.getFilename().substring(0, component.getFilename().lastIndexOf("/")+1) + fileComponentType.getFilePath().replace("#ext#", "");
                    Map<String, APEXAppFile> externalFilesMap = fileMap.entrySet().stream().filter(entry -> !isAPEXLangFile(entry.getKey()) && entry.getKey().startsWith(staticFilePath)).collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue()));
                    processImplicitExternalFiles(parsedComponents, errors, externalFilesMap, existingExternalFileComponents, fileComponentTypeId, fileComponentType, staticFilePath, component);
                }
            }
        }
    }

}
