/*
 * Holds compiler state that lasts across steps: a three-level lookup of referencable component
 * parameters, plugin children per component, theme and global page settings, the compilation
 * result, and the source files and raw components. The lookup and plugin maps start empty, while
 * the theme, page and result fields stay null until set. Getters return the live maps, so callers
 * fill them in place; only the plugin map and the single-value fields can be replaced.
 */
package oracle.apexlang.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.apexlang.APEXAppFile;

/**
 *  Stores the state shared by the compiler, such as referencable components, theme settings and source files
 */
public class APEXLangCompilerContext
{
    /**
     * Nested under three string keys down to a set of parameters; it has no setter, so it is
     * filled in place through the getter.
     */
    private Map<String, Map<String, Map<String, Set<ComponentParameter>>>> referencablesMap;
    private String currentTheme;
    private Integer globalPage;
    private String centralThemeAppId;
    private String centralThemeThemeId;
    private Map<Component, List<Component>> pluginChildrenMap;
    private APEXLangCompilationResult compilationResult;
    /**
     * Final and returned directly by its getter, so callers add files to this very map.
     */
    private final Map<String, APEXAppFile> fileMap = new HashMap<>();
    private final Map<String, Collection<RawComponent>> rawComponents = new HashMap<>();

    public APEXLangCompilerContext()
    {
        pluginChildrenMap = new HashMap<>();
        this.referencablesMap = new HashMap<String, Map<String, Map<String, Set<ComponentParameter>>>>();
    }

    public Map<String, Map<String, Map<String, Set<ComponentParameter>>>> getReferencablesMap()
    {
        return this.referencablesMap;
    }
    
    /**
     * Replaces the map outright, so entries added earlier through the getter are no longer held by
     * this context.
     */
    public void setPluginChildrenMap(Map<Component, List<Component>> pluginChildrenMap)
    {
        this.pluginChildrenMap = pluginChildrenMap;
    }

    public Map<Component, List<Component>> getPluginChildrenMap()
    {
        return this.pluginChildrenMap;
    }

    public void setCurrentTheme(String theme)
    {
        currentTheme = theme;
    }

    public String getCurrentTheme()
    {
        return this.currentTheme;
    }

    public void setGlobalPage(Integer globalPage)
    {
        this.globalPage = globalPage;
    }

    public Integer getGlobalPage()
    {
        return this.globalPage;
    }

    public void setCentralThemeAppId(String centralThemeAppId)
    {
        this.centralThemeAppId = centralThemeAppId;
    }

    public String getCentralThemeAppId()
    {
        return this.centralThemeAppId;
    }

    public String getCentralThemeThemeId()
    {
        return this.centralThemeThemeId;
    }

    public void setCentralThemeThemeId(String centralThemeThemeId)
    {
        this.centralThemeThemeId = centralThemeThemeId;
    }

    public void setCompilationResult(APEXLangCompilationResult result)
    {
        compilationResult = result;
    }

    public APEXLangCompilationResult getCompilationResult()
    {
        return compilationResult;
    }

    public Map<String, APEXAppFile> getFileMap()
    {
        return this.fileMap;
    }

    public Map<String, Collection<RawComponent>> getRawComponents()
    {
        return this.rawComponents;
    }
}
