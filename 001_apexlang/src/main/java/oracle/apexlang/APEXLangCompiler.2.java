package oracle.apexlang;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.apexlang.antlr.APEXLangLexer;
import oracle.apexlang.antlr.APEXLangParser;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangCompilerUtils;
import oracle.apexlang.core.APEXLangErrorListener;
import oracle.apexlang.core.APEXLangFileWriter;
import oracle.apexlang.core.APEXLangNativePluginsLoader;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.Component;
import oracle.apexlang.core.ComponentParameter;
import oracle.apexlang.core.ComponentPlugin;
import oracle.apexlang.core.ComponentRelation;
import oracle.apexlang.core.DeploymentFileProperty;
import oracle.apexlang.core.Range;
import oracle.apexlang.core.RawComponent;
import oracle.apexlang.core.SortedFilePaths;
import oracle.apexlang.metametadata.ComponentType;
import oracle.apexlang.metametadata.Group;
import oracle.apexlang.metametadata.Metametadata;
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
    public static final Set<String> componentTypesIgnoreErrors = Set.of();

    private Metametadata metametadata;
    private Map<Property, String> inversePropertyIdMap;
    private APEXLangNativePluginsLoader pluginsLoader;
    private Map<String, APEXLangCompilerContext> centralThemes; 
    private Map<String, Map<String, ComponentRelation>> componentTypeOneToOneRelationship;

    private String version;

    /**
     * Retrieves a hash map containing the APEX file paths and their content of the given APEX Lang native plugin.
     * @param pluginsInZip A hash map containing the APEX file paths and their contents of an APEX Lang native plugin
     * @return hash map A hash map containing the parsed plugin APEX file paths as keys and their content as values. 
     */
    protected static Map<String, APEXAppFile> getNativePluginsSourceCode(Map<String, APEXAppFile> pluginsInZip) {
        // Drops the first two path segments of each key, so "a/b/c/d.apx" becomes "c/d.apx". A
        // path with fewer than two segments gives an empty name, and paths that end up equal
        // overwrite each other. A null map gives an empty result.
        Map<String, APEXAppFile> source = new HashMap<>();
        if(pluginsInZip != null) {
            Set<String> paths = new HashSet<>(pluginsInZip.keySet());
            for(String path : paths) {
                // drop the first two path segments
                String[] chunks = path.split("/");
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
        Map<String, Map<String, APEXAppFile>> deliveredApps = new HashMap<>();
        Map<String, APEXAppFile> allApxFilesInZip = Map.of();

        try (InputStream input = APEXLangCompiler.class.getClassLoader().getResourceAsStream(resourceFileName)) {
            // Keeps only .apx or .apex files under apexlangmeta/central-themes with no dot in the
            // file name. A missing resource or read failure is only logged, and an empty map is
            // then grouped.
            List<String> filters = Collections.singletonList("^apexlangmeta/central-themes/.*/[^/.]*[.]ape?x$");
            allApxFilesInZip = (new FileLoader()).getFilesFromZipInputStream(input, filters);
            Set<String> paths = new HashSet<>(allApxFilesInZip.keySet());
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
        Map<String, Map<String, APEXAppFile>> deliveredApps = new HashMap<>();
        // The key set is copied because entries are removed from fileMap inside the loop, so the
        // caller's map is emptied as a side effect. Every path needs at least three segments, or
        // chunks[2] throws.
        Set<String> paths = new HashSet<>(fileMap.keySet());
        for(String path : paths) {
            //  apexlangmeta/central-themes/[central-theme-app-name]/*
            String[] chunks = path.split("/");
            Map<String, APEXAppFile> appMap = deliveredApps.get(chunks[2]);
            if(appMap == null) {
                appMap = new HashMap<>();
                deliveredApps.put(chunks[2], appMap);
            }
            // The third segment is the theme application name and the rest is the file name inside
            // it, so "apexlangmeta/central-themes/t/a/b.apx" gives app "t" with file "a/b.apx".
            String filename = String.join("/", Arrays.copyOfRange(chunks, 3, chunks.length));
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
        // Inverts the child-to-parent links in metametadata into a map keyed by parent type id; a
        // type without a parent does not appear as a child.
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
        try (InputStream input = APEXLangCompiler.class.getClassLoader()
                    .getResourceAsStream(supportedVersions.get(version))) {
            List<String> filters = Collections.singletonList("^apexlangmeta/starter-app/.*$");
            APEXLangFileWriter.writeStarterAppFilesFromZipInputStream(input, filters, "apexlangmeta/starter-app", outputPath, appNameOverride, appAliasOverride, parsingSchemaOverride);
        } catch (IOException e) {
            // The IOException is rethrown with a prefix and the cause dropped, so callers see only
            // the message.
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
                // Only properties whose deployment file entry is marked changable are emitted, and
                // missing metadata at any level gives an empty list or a skipped entry, never an
                // exception.
                if (deploymentFile == null || !Boolean.TRUE.equals(deploymentFile.getIsChangable())) {
                    continue;
                }

                Property property = properties != null ? properties.get(propertyId) : null;
                String propertyName = null;
                if (property != null) {
                    propertyName = property.getName();
                }
                // The name falls back to the component-level property name when the global
                // property has none or it is empty.
                if ((propertyName == null || propertyName.isEmpty()) && componentProperty.getPropertyName() != null) {
                    propertyName = componentProperty.getPropertyName();
                }

                // Get data types resolved from the property.
                PropertyType propertyType = property != null ? metametadata.getPropertyTypes().get(property.getType()) : null;
                // Falls back to "string" when the property or its type cannot be found. A found
                // type may still give a null data type.
                String propertyDataType = "string"; // Default data type is string
                if (propertyType != null) {
                    propertyDataType = propertyType.getDataType();
                }

                String groupId = componentProperty.getGroupId();
                if (groupId == null && property != null) {
                    groupId = property.getGroupId();
                }

                String propertyGroupName = null;
                // The group comes from the component property first and then from the global
                // property. If the group cannot be found, the component-level group name is used.
                Group group = (groups != null && groupId != null) ? groups.get(groupId) : null;
                if (group != null) {
                    propertyGroupName = group.getName();
                }
                if (propertyGroupName == null) {
                    propertyGroupName = componentProperty.getGroupName();
                }

                ComponentType.ApiParameter apiParameter = componentProperty.getApiParameter();
                String apiParameterDataType = apiParameter == null ? null : apiParameter.getDataType();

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
        return readParameters(source, filename, new ArrayList<>(), new ArrayList<>(), new APEXLangCompilerContext(), Map.of(), null, new SortedFilePaths());
    };

    /**
     * Top-level - read parameters with a fresh compiler context
     */
    List<Component> readParameters(String source, String filename, List<APEXLangWarning> warnings, List<APEXLangSyntaxError> errors) {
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
            // Cached raw components keep the pending parameter state from the last conversion, so
            // it must be reset before conversion, or parameters resolved in an earlier pass would
            // count as already handled.
            rawComponent.initPendingParameters();
        }

        //Convert Parsed components to semantic objects components
        List<Component> parsedComponents =  convertRawComponentsToComponents(rawComponents, warnings, errors, filename, compilerContext, parentComponent);

        //Now iterating parsedComponents for all the children declarated in parent deployment file, generating the relationship
        if(sortedFilePaths.getChildrenFiles().size() > 0) {
            // The parent for the child files is the first parsed component whose type id equals
            // the one recorded for this file; if none matches, parent stays null and the child
            // files are read as if they had no parent from another file.
            Component parent = null;
            for (Component currComponent : parsedComponents) {
                if (currComponent.getTypeId().equals(sortedFilePaths.getComponentTypeId())){
                    parent = currComponent;
                    break;
                }
            }

            for (SortedFilePaths childrenFilePath: sortedFilePaths.getChildrenFiles()) {
                String childrenFilename = childrenFilePath.getFilePath();
                // Each child file is read recursively with its own SortedFilePaths node, so
                // nesting follows the deployment file tree to any depth. The child path must exist
                // in fileMap, or getContentString fails with a NullPointerException.
                List<Component> childrenComponents = readParameters(fileMap.get(childrenFilename).getContentString(), childrenFilename, warnings, errors, compilerContext, fileMap, parent, childrenFilePath);
                parsedComponents.addAll(childrenComponents);
            }
        }

        //sorting list by insertion order
        parsedComponents = parsedComponents.stream().sorted(Comparator.comparing(Component::getInsertOrder)).toList();

        //updating references (external identifier on same deployment file) to be taken
        Map<String, Map<String, Set<ComponentParameter>>> referencables = new HashMap<>();

        for (Component component: parsedComponents) {
            String componentExternalIdentifierPropertyId = component.getExternalIdentifierPropertyId();
            ComponentParameter externalIdentifierParameter = component.getParameters().get(componentExternalIdentifierPropertyId);
            if(externalIdentifierParameter!= null){
                // Only identifiers whose owning component came from this same file are registered,
                // since the referencables map is keyed by filename and is cleared per file on
                // recompile. Identifiers from child files are registered when those files are
                // read.
                if(filename.equals(externalIdentifierParameter.getComponent().getFilename())){
                    Map<String, Set<ComponentParameter>> componentTypeDependencies = referencables.get(component.getTypeId());
                    if(componentTypeDependencies == null){
                        componentTypeDependencies = new HashMap<>();
                        referencables.put(component.getTypeId(), componentTypeDependencies);
                    }
                    // Identifiers are grouped by component type and then by text, and a set is
                    // kept per identifier, so two components of the same type declaring the same
                    // identifier both stay recorded instead of one overwriting the other.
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

        return parsedComponents;
    }

    private ComponentFoundResult findComponentForName(RawComponent rawComponent, Component parentComponent) {
        // The order of checks matters: with no candidates the name is unknown; with exactly one
        // candidate and no parent it is taken at once; otherwise each candidate is checked against
        // the parent and then against related components, and the first match wins.
        Collection<String> candidates = APEXLangCompilerUtils.findComponentsWithName(rawComponent.getComponentTypeName(), metametadata);
        if(candidates.size()==0) return null; // not found by componentTypeName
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

            for (Component relatedComponent: relatedComponents) {
                if(matchCandidateWithComponentType(componentTypeId, rawComponent.getFilename(), relatedComponent, componentType)) {
                    return new ComponentFoundResult(componentTypeId, relatedComponent);
                }
            }
        }

        // A null result means no candidate fitted, and the caller turns that into an error unless
        // the parent type is in componentTypesIgnoreErrors.
        return null;
    }

    /**
     * Pairs the resolved component type id with the component that actually acts as its parent,
     * which may be a related component rather than the syntactic parent.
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
     * Without a parent, the candidate is matched by the file path pattern of its component type.
     * With a parent, the type must declare a parent, or the candidate never matches.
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
     * The parent type id must equal the declared one. When the relation also has a depending-on
     * rule, the parent's parameters must satisfy that rule, so one name can resolve to different
     * types depending on the parent's settings.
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
            try {
                //Resolve the parent: the raw parent in this file, otherwise the parent from another source file
                RawComponent rawParent = rawComponent.getParent();
                Component parentComponent = parentFromDifferenteSourceFile;
                if (rawParent != null) {
                    // Raw components are processed in order, so a raw parent must come before its
                    // children; a parent that failed conversion is missing from the lookup map,
                    // which gives a null parent here.
                    parentComponent = componentLookUpMap.get(rawParent);
                }
                
                //Creating a component for each raw component
                ComponentFoundResult componentFound = findComponentForName(rawComponent, parentComponent);

                if(componentFound == null) {
                    // For parent types listed in componentTypesIgnoreErrors, an unknown child is
                    // only logged and skipped. That set is empty, so this branch never runs.
                    if(parentComponent!= null && componentTypesIgnoreErrors.contains(parentComponent.getTypeId())) {
                        LOGGER.warning("Error on: " + filename + " for component " + rawComponent.getComponentTypeName() +  " (soft error): Not found children for " + parentComponent.getName() + " L" + rawComponent.getLine());
                        continue;
                    }
                    throw new Exception("Component: " + rawComponent.getComponentTypeName() +  " not found");
                }
                // checking if child component error are ignorables
                Boolean ignoreErrors = componentTypesIgnoreErrors.contains(componentFound.getComponentTypeId());

                ComponentType compType = metametadata.getComponentTypes().get(componentFound.getComponentTypeId());

                Component parsedComponent = createComponentFromRawComponent(rawComponent, componentFound.getComponentTypeId(), compType, parentComponent, appCtx, ignoreErrors, warnings, errors);
               
                // The parent set here is the resolved one from the match, which can differ from
                // the parentComponent used to build the component.
                parsedComponent.setParent(componentFound.getParent());
                if(componentFound.getParent() != null) {
                    componentFound.getParent().addChildren(parsedComponent);
                }

                // propagates the plugin properties of the found parent to the created component
                if(compType.getPlugin() != null && compType.getPlugin().getComponentTypeId() != null) {
                    String requiredTypeId = compType.getPlugin().getComponentTypeId();
                    Component ancestor = componentFound.getParent();
                    // Walks up from the resolved parent to the nearest ancestor of the type the
                    // plugin requires; if none is found, or it has no plugin, no plugin is set on
                    // this component.
                    while (ancestor != null && !requiredTypeId.equals(ancestor.getTypeId())) {
                        ancestor = ancestor.getParent();
                    }
                    if(ancestor != null) {
                        ComponentPlugin componentPlugin = ancestor.getComponentPlugin();
                        if(componentPlugin != null) {
                            parsedComponent.setComponentPlugin(new ComponentPlugin(componentPlugin.getPlugin(), componentPlugin.getAllPluginsTreeGenealogy(), compType.getPlugin(), componentPlugin.getPluginType(), metametadata, componentPlugin.isNativePlugin(), componentPlugin.isCentral()));
                        }
                    }
                }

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
                // Any failure in this loop becomes a single INVALID_PROPERTY error for this raw
                // component, and the loop goes on with the next one. The error points at the
                // external identifier range, or at the whole component range when there is no
                // identifier.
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

}
