/*
 * Builds a tree of matched file paths from a flat file list. A map of component types drives it,
 * and each type's path pattern names a single file, a directory, or a directory keyed by an
 * external identifier, with or without a plugin type. createSortedFilePathsFromList first matches
 * the files against every type whose parent id equals the given one. It then recurses into each
 * match with the files still unclaimed, that match's type map and its directory, so deeper levels
 * only see what shallower levels left. A shared set of detected paths keeps later siblings from
 * claiming a file again, and each node's children are reordered so paths under shared-components/
 * come first.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.apexlang.metametadata.Metametadata;

public class SortedFilePaths {

    /**
     * Pattern placeholder spanning two directory levels, plugin type then external identifier; it
     * contains EXT_IDENTIFIER, so it has to be tested before that one.
     */
    public static final String EXT_IDENTIFIER_PLUGIN_TYPE = "#plugin_type#/#external_identifier#";
    static final String EXT_IDENTIFIER = "#external_identifier#";
    private String filePath;
    private String componentTypeId;
    private List<SortedFilePaths> childrenFiles;
    private String relativeDirectory;
    /**
     * Type map used when this node's children are matched: for identifier-keyed nodes it is the
     * matched type's own nested map, otherwise the map the node was found in.
     */
    private Map<String, FilePathComponentType> filePathComponentType;

    /**
     * Empty node whose type map is immutable and empty, so recursing from it matches nothing.
     */
    public SortedFilePaths() {
        this.filePath = "";
        this.componentTypeId = "";
        this.childrenFiles = new ArrayList<>();
        this.relativeDirectory = "";
        this.filePathComponentType = Map.of();
    }

    public SortedFilePaths(String filePath, String componentTypeId, String relativeDirectory, Map<String, FilePathComponentType> filePathComponentType) {
        this.filePath = filePath;
        this.componentTypeId = componentTypeId;
        this.relativeDirectory = relativeDirectory;
        this.filePathComponentType = filePathComponentType;
        this.childrenFiles = new ArrayList<>();
    }

    public List<SortedFilePaths> getChildrenFiles() {
        return childrenFiles;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getComponentTypeId() {
        return componentTypeId;
    }

    public String getRelativeDirectory() {
        return relativeDirectory;
    }

    public Map<String, FilePathComponentType> getFilePathComponentType() {
        return filePathComponentType;
    }

    /**
     * Returns this level's matched nodes, each with its subtree filled, together with every path
     * claimed at this level or below. A null componentTypeParentId selects the types that have no
     * parent. Node directories are always built ending in "/" or empty, so passing them back as
     * relativeDirectory joins cleanly with the next pattern's prefix.
     */
    public static SortedFilePathsResult createSortedFilePathsFromList(List<String> fileList, Metametadata metametadata, Map<String, FilePathComponentType> filenameComponentTypeMap, String relativeDirectory, String componentTypeParentId) {
        List<SortedFilePaths> sortedFilePaths = new ArrayList<>();
        Set<String> filesDetected = new HashSet<>();
        // The order of the resulting nodes follows the key iteration order of
        // filenameComponentTypeMap.
        for (var currentComponentTypeId : filenameComponentTypeMap.keySet()) {
            var currentFilePathComponentType = filenameComponentTypeMap.get(currentComponentTypeId);

            // Check if the componentTypeId is a children of the current parent one
            if (((componentTypeParentId == null) ? (currentFilePathComponentType.getParentComponentTypeId() != null) : !componentTypeParentId.equals(currentFilePathComponentType.getParentComponentTypeId()))) {
                continue;
            }

            for (String filePath : fileList) {
                // The component is a file case
                if (APEXLangCompilerUtils.isAPEXLangFile(currentFilePathComponentType.getFilepath(), metametadata)) {
                    String relativeFilePath = filePath;
                    if (relativeDirectory.length() > 0 && filePath.startsWith(relativeDirectory)) {
                        relativeFilePath = filePath.substring(relativeDirectory.length());
                    }
                    if (relativeFilePath.equals(currentFilePathComponentType.getFilepath())) {
                        int lastDirectoryIndex = currentFilePathComponentType.getFilepath().lastIndexOf("/");
                        String currentRelativeDirectory = (lastDirectoryIndex > 0) ? currentFilePathComponentType.getFilepath().substring(0, lastDirectoryIndex + 1) : "";
                        filesDetected.add(filePath);
                        SortedFilePaths newSortedFilePaths = new SortedFilePaths(filePath, currentComponentTypeId, relativeDirectory + currentRelativeDirectory, filenameComponentTypeMap);
                        sortedFilePaths.add(newSortedFilePaths);
                        continue;
                    }
                }
                // The component is a component directory
                if (currentFilePathComponentType.getFilepath().endsWith("/")) {
                    if (filePath.startsWith(relativeDirectory + currentFilePathComponentType.getFilepath())) {
                        String pathAfterPrefix = filePath.substring((relativeDirectory + currentFilePathComponentType.getFilepath()).length());
                        // Check is not in a children directory
                        if (pathAfterPrefix.indexOf("/") < 0) {
                            // Check it's a valid APEXLang file in this directory level
                            if (APEXLangCompilerUtils.isAPEXLangFile(pathAfterPrefix, metametadata)) {
                                filesDetected.add(filePath);
                                SortedFilePaths newSortedFilePaths = new SortedFilePaths(filePath, currentComponentTypeId, relativeDirectory + currentFilePathComponentType.getFilepath(), filenameComponentTypeMap);
                                sortedFilePaths.add(newSortedFilePaths);
                            }
                        }
                    }
                } else {
                    // Example: for the pattern "p/#plugin_type#/#external_identifier#/f", the
                    // prefix is "p/" and the suffix "/f" splits into "" and "f". The path
                    // "r/p/t/i/f" under "r/" leaves "t/i/f", which has three parts and ends with
                    // "f", so the node's directory is "r/p/t/i/". Because the index must be above
                    // zero, a pattern that starts with the placeholder never matches here.
                    int extIdentifierWithPluginTypeIndex = currentFilePathComponentType.getFilepath().indexOf(EXT_IDENTIFIER_PLUGIN_TYPE);
                    if (extIdentifierWithPluginTypeIndex > 0) {
                        String pathPrefixComponentType = currentFilePathComponentType.getFilepath().substring(0, extIdentifierWithPluginTypeIndex);
                        String pathSuffixComponentType = currentFilePathComponentType.getFilepath().substring(extIdentifierWithPluginTypeIndex + EXT_IDENTIFIER_PLUGIN_TYPE.length());
                        if (filePath.startsWith(relativeDirectory + pathPrefixComponentType)) {
                            String pathAfterPrefix = filePath.substring((relativeDirectory + pathPrefixComponentType).length());
                            String[] chunksFile = pathAfterPrefix.split("/");
                            String[] chunksFilePathComponent = pathSuffixComponentType.split("/");
                            if (chunksFile.length == 3 && chunksFilePathComponent.length == 2 && filePath.endsWith(chunksFilePathComponent[1])) {
                                filesDetected.add(filePath);
                                SortedFilePaths newSortedFilePaths = new SortedFilePaths(filePath, currentComponentTypeId, relativeDirectory + pathPrefixComponentType + chunksFile[0] + "/" + chunksFile[1] + "/", currentFilePathComponentType.getFilenameComponentTypeMap());
                                sortedFilePaths.add(newSortedFilePaths);
                            }
                        }
                        // Keeps a plugin pattern out of the single-identifier branch below, whose
                        // placeholder it also contains.
                        continue;
                    }
                    // Same idea one level shallower: "p/#external_identifier#/f" under "r/"
                    // accepts "r/p/i/f" and yields the directory "r/p/i/".
                    int externalIdentifierIndex = currentFilePathComponentType.getFilepath().indexOf(EXT_IDENTIFIER);
                    if (externalIdentifierIndex > 0) {
                        String pathPrefixComponentType = currentFilePathComponentType.getFilepath().substring(0, externalIdentifierIndex);
                        String pathSuffixComponentType = currentFilePathComponentType.getFilepath().substring(externalIdentifierIndex + EXT_IDENTIFIER.length());
                        if (filePath.startsWith(relativeDirectory + pathPrefixComponentType)) {
                            String pathAfterPrefix = filePath.substring((relativeDirectory + pathPrefixComponentType).length());
                            String[] chunksFile = pathAfterPrefix.split("/");
                            String[] chunksFilePathComponent = pathSuffixComponentType.split("/");
                            if (chunksFile.length == 2 && chunksFilePathComponent.length == 2 && filePath.endsWith(chunksFilePathComponent[1])) {
                                filesDetected.add(filePath);
                                SortedFilePaths newSortedFilePaths = new SortedFilePaths(filePath, currentComponentTypeId, relativeDirectory + pathPrefixComponentType + chunksFile[0] + "/", currentFilePathComponentType.getFilenameComponentTypeMap());
                                sortedFilePaths.add(newSortedFilePaths);
                            }
                        }
                    }
                }
            }
        }
        // Second pass: each match recurses over the files nobody has claimed yet. The unclaimed
        // list is rebuilt per node because each earlier sibling's subtree claims are added at the
        // end of its step; once nothing is left, the remaining nodes keep empty children.
        for (var sortedFilePath : sortedFilePaths) {
            List<String> currentFileList = new ArrayList<>();
            for (String filePath : fileList) {
                if (!filesDetected.contains(filePath)) {
                    currentFileList.add(filePath);
                }
            }
            if (currentFileList.size() == 0) {
                break;
            }
            var childrenFilePaths = createSortedFilePathsFromList(currentFileList, metametadata, sortedFilePath.getFilePathComponentType(), sortedFilePath.relativeDirectory, sortedFilePath.componentTypeId);
            // Children are reordered before attaching, so shared-components/ entries lead at every
            // level below the top; the top-level list returned here is not reordered.
            var sharedComponentsFirstList = putSharedComponentsFirst(childrenFilePaths.sortedFilePaths);
            sortedFilePath.getChildrenFiles().addAll(sharedComponentsFirstList);
            filesDetected.addAll(childrenFilePaths.getFilesIdentified());
        }

        // Claimed paths come back as an unmodifiable list in no defined order.
        return new SortedFilePathsResult(sortedFilePaths, List.copyOf(filesDetected));
    }

    /**
     * Stable partition on the full path, not the relative one: [x, shared-components/a, y] becomes
     * [shared-components/a, x, y].
     */
    private static List<SortedFilePaths> putSharedComponentsFirst(List<SortedFilePaths> childrenFilePaths) {
        List<SortedFilePaths> sharedComponentsFirstList = new ArrayList<>();
        List<SortedFilePaths> notSharedComponentsList = new ArrayList<>();
        for (var currentFile : childrenFilePaths) {
            if (currentFile.filePath.startsWith("shared-components/")) {
                sharedComponentsFirstList.add(currentFile);
            } else {
                notSharedComponentsList.add(currentFile);
            }
        }
        sharedComponentsFirstList.addAll(notSharedComponentsList);
        return sharedComponentsFirstList;
    }

    /**
     * Pairs one level of nodes with every path claimed at or below that level, so a caller can
     * tell which inputs matched no type.
     */
    public static class SortedFilePathsResult {
        private List<SortedFilePaths> sortedFilePaths;
        private List<String> filesIdentified;

        public SortedFilePathsResult(List<SortedFilePaths> sortedFilePaths, List<String> filesIdentified) {
            this.sortedFilePaths = sortedFilePaths;
            this.filesIdentified = filesIdentified;
        }

        public List<String> getFilesIdentified() {
            return filesIdentified;
        }

        public List<SortedFilePaths> getSortedFilePaths() {
            return sortedFilePaths;
        }
    }

}
