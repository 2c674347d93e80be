package oracle.apexlang;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangDataTypeFactory;
import oracle.apexlang.core.APEXLangException;
import oracle.apexlang.core.APEXLangSuggestion;
import oracle.apexlang.core.APEXLangSuggestionProvider;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangSyntaxError.ErrorType;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.APEXLangWarning.WarningType;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.Location;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.ComponentType.ApiParameter;
import oracle.apexlang.metametadata.ComponentType.ComponentProperty;
import oracle.apexlang.metametadata.Metametadata;
import oracle.apexlang.metametadata.Property;

public class APEXLangCompiler {

    private static final Logger LOGGER = Logger.getLogger(APEXLangCompiler.class.getName());

    private Metametadata metametadata;

    private Map<Property, String> inversePropertyIdMap;

    /**
     * Group 1 is the page number and group 2 the optional alias. For example "p10_home.apx" gives
     * number "10" and alias "home", while "P7.apx" gives "7" with an empty alias. The separator
     * may be '-', '_' or absent.
     */
    public static Pattern PAGE_FILENAME_PATTERN = Pattern.compile("^[pP]([0-9]+)[-_]?([^.]*)\\.apx$");
    public static String PAGE_NUMBER_DOES_NOT_MATCH = "Page number in the file does not match that in the filename";
    public static String PAGE_ALIAS_DOES_NOT_MATCH = "Page alias in the file does not match that in the filename";

    private void processImplicitExternalFiles(List<Component> parsedComponents, List<APEXLangSyntaxError> errors,
                                             Map<String, APEXAppFile> externalFilesMap, List<Component> existingExternalFileComponents,
                                             String fileComponentTypeId, ComponentType fileComponentType, String staticFilesPath, Component parent) {
        // Generates a file component for every entry in externalFilesMap whose path is not already
        // claimed by an existing component. This way, files that were already declared are not
        // duplicated.
        for(String fullFileName: externalFilesMap.keySet()){
            boolean fileImported = false;
            for(Component existingComponent: existingExternalFileComponents){
                if(fullFileName.equals(existingComponent.getExternalFilePath())){
                    fileImported = true;
                    break;
                }
            }
            if(!fileImported){
                // The empty RawComponent has zero positions, so any error raised against this
                // generated component points to line 0, column 0.
                Component newComponent = new Component(fileComponentTypeId, fileComponentType,
                        fileComponentType.getParent().getComponentTypeId(), new RawComponent(null, null, 0, 0, 0, 0, null, "", null, null, null),
                        parent, null);
                newComponent.setExternalFilePath(fullFileName);
                newComponent.setExternalFileHexContent(externalFilesMap.get(fullFileName).getContentHex());
                // The content property holds a fixed expression rather than the file bytes. The
                // bytes travel separately as hex on the component, set just above.
                addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getFileContentPropertyId(), "wwv_flow_imp.varchar2_to_blob(wwv_flow_imp.g_varchar2_table)", errors);
                // Strips the static-files prefix so the stored name is relative. For example,
                // "static/css/a.css" with the prefix "static" becomes "css/a.css". The replace
                // acts on every occurrence of the prefix and not only the leading one.
                String fileNamePropertyValue = fullFileName.replace(staticFilesPath + "/", "");
                addParameterIntoComponent(newComponent, newComponent.getComponentType().getExternalFile().getFileNamePropertyId(), fileNamePropertyValue, errors);

                Path path = new File(fullFileName).toPath();
                String mimeTypePropertyValue = "application/octet-stream";
                try {
                    // probeContentType may return null when the type is unknown. The null check at
                    // the next parameter falls back to the octet-stream default in that case, as
                    // well as after an IOException.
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

    private void validateFiles(Map<String, APEXAppFile> fileMap, List<Component> parsedComponents, List<APEXLangSyntaxError> errors, List<APEXLangWarning> warnings) {
        String pageCompTypeId = metametadata.getMapping().getPage().getPageId().getComponentTypeId();
        for (Entry<String, APEXAppFile> entry : fileMap.entrySet()) {
            String filepath = entry.getKey();
            // Splits on either slash or backslash, so Windows and Unix paths both work. A page
            // file is recognised only when its parent directory is named exactly "pages".
            String[] chunks = filepath.split("[\\/]");
            if (chunks.length > 1 && "pages".equals(chunks[chunks.length - 2]))
            {
                String filename = chunks[chunks.length-1];
                Matcher matcher = PAGE_FILENAME_PATTERN.matcher(filename);
                if (matcher.matches()) {
                    // Matches on the full file path and the page component type, and only the
                    // first such component in the file is checked.
                    Component pageComp = parsedComponents.stream().filter(c -> c.getFilename() != null && c.getFilename().equals(filepath) && pageCompTypeId.equals(c.getTypeId()))
                            .findFirst().orElse(null);
                    if (pageComp != null) {
                        String pageId = pageComp.getExternalIdentifier();
                        if (pageId != null) {
                            try {
                                // Comparing parsed integers means "p010.apx" matches page 10. A
                                // non-numeric identifier or number is skipped silently and gives
                                // no warning. Because the alias check follows the try block, it
                                // still runs when parsing fails.
                                Integer pageInSource = Integer.parseInt(pageId);
                                Integer pageNumberInFileName = Integer.parseInt(matcher.group(1));
                                if (!pageInSource.equals(pageNumberInFileName)) {
                                    // The warning is placed on the identifier parameter, so that
                                    // parameter must be present whenever the external identifier
                                    // is non-null.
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
                                        // The alias is compared without regard to case, so
                                        // "p1_Home.apx" matches the alias "home". A page with no
                                        // alias parameter gets no warning.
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
     * Adds or overwrites the parameter propertyId with a string value converted to the property's
     * API data type. The property must exist on the component type, or the lookup fails with a
     * NullPointerException. A conversion failure is recorded as an INVALID_PROPERTY error instead
     * of being thrown.
     */
    private void addParameterIntoComponent(Component component, String propertyId, String file, List<APEXLangSyntaxError> errors) {
        Map<String, ComponentParameter> componentParameters = component.getParameters();
        ComponentProperty fileContentComponentProperty = component.getComponentType().getProperties().get(propertyId);
        ApiParameter apiParameter  = fileContentComponentProperty.getApiParameter();
        String outputDataType = apiParameter == null ? null : apiParameter.getDataType();
        // A fresh ComponentProperty carries only the API parameter. The generated parameter has no
        // source position, so all its offsets are zero.
        ComponentProperty componentProperty = new ComponentProperty();
        componentProperty.setApiParameter(apiParameter);

        try {
            componentParameters.put(propertyId,
                    new ComponentParameter
                            (component,
                                    APEXLangDataTypeFactory.createDataType(file, "string", outputDataType),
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
                    component.getRange().getStart(), fileContentComponentProperty.getPropertyName() + ":" + file,
                    component.getRange().getStart(), component.getRange().getEnd(),
                    component.getFilename(), ErrorType.INVALID_PROPERTY, null));
        }
    }



    /**
     * Concatenates every .sql file found under the generated-artifacts path, each one preceded by
     * a newline. The result is empty if the path is unset or nothing matches. The order follows
     * the iteration order of the collected map and is not guaranteed.
     */
    private String getGeneratedSQLArtifacts(Map<String, APEXAppFile> fileMap){
        String generatedSQLArtifiacts = "";
        if(getMetametadata().getGeneratedArtifactsPath() != null) {
            // toMap would throw on a duplicate key, but keys come from a map and so are already
            // unique.
            Map<String, String> sqlReportsMap = fileMap.entrySet().stream().filter(entry -> entry.getKey().startsWith(getMetametadata().getGeneratedArtifactsPath()) && entry.getKey().endsWith(".sql"))
                    .collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue().toString()));
            for (String file : sqlReportsMap.keySet()) {
                generatedSQLArtifiacts += "\n" + sqlReportsMap.get(file);
            }
        }
        return generatedSQLArtifiacts;
    }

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
        // This lookup assumes the component's type id exists in the metametadata; an unknown type
        // id throws instead of returning null.
        ComponentProperty componentProperty = getMetametadata().getComponentTypes().get(component.getTypeId()).getProperties().get(propertyId);

        // Gives null when either the property or the component property is unknown, and also when
        // the reference is not among the available locations.
        if(property != null && componentProperty != null) {
            Map<String, Location> refLocations = getAvailableReferenceLocations(property, componentProperty, component, appCtx);
            return refLocations.get(reference);
        }
        else {
            return null;
        }
    }
    
    public List<String> getAvailableReferences(String propertyId, Component component, APEXLangCompilerContext appCtx) {
        Property property = getMetametadata().getProperties().get(propertyId);
        ComponentProperty componentProperty = getMetametadata().getComponentTypes().get(component.getTypeId()).getProperties().get(propertyId); 
        if(property != null && componentProperty != null) {
            Map<String, Location> refLocations = getAvailableReferenceLocations(property, componentProperty, component, appCtx);
            // Names are sorted in natural (lexicographic) order, so callers see a stable listing.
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

    public List<APEXLangSuggestion> getSuggestions(APEXLangCompilerContext compilerContext, String fileName,
            int offset) {
        // Returns null rather than an empty list when the file is not part of the context.
        if (compilerContext.getFileMap().containsKey(fileName)) {
            APEXLangSuggestionProvider suggestionProvider = new APEXLangSuggestionProvider(this, compilerContext, fileName, offset,
                (component, componentType) -> componentType.getParent() != null && this.isValidParent(component, componentType));

            return suggestionProvider.getSuggestions();
        }
        return null;
    }

    @Deprecated
    public List<APEXLangSuggestion> getSuggestions(Map<String, APEXAppFile> fileMap, APEXLangCompilerContext compilerContext, String fileName, int offset) {
        return getSuggestions(compilerContext, fileName, offset);
    }

    private class PropertyCandidate {
        private Property property;
        private String propertyKey;
        private ComponentProperty componentProperty;
        /**
         * This is a boxed Boolean, so it can be null if the caller passes null.
         */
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
         * Records whether the value came from a multiline file. The shorter constructor leaves the
         * flag false.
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
