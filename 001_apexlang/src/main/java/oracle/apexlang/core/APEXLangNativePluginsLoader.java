/*
 * Compiles the native plugin sources and every central theme app once, at construction, and
 * indexes the resulting components for lookup. Each compilation result is walked in order. Every
 * component is registered in a parent-to-children map, and components whose type id equals the
 * metametadata plugin component type are filed by plugin type and APEXLang name. Native plugins go
 * into a two-level index, while central theme plugins go into a per-app, per-theme index. Central
 * theme apps are compiled first, then native plugins, and both passes feed the same children map.
 */
package oracle.apexlang.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.metametadata.Plugins;

public class APEXLangNativePluginsLoader {

    private Map<String, APEXAppFile> source;
    /**
     * Native plugin components keyed by plugin type, then by the value of the plugin's APEXLang
     * name property; a later component with the same type and name replaces the earlier one.
     */
    private Map<String, Map<String, Component>> pluginTypesMap;
    /**
     * Each compiled component mapped to its direct children, holding components from both the
     * central theme and native compilations in one map.
     */
    private Map<Component, List<Component>> pluginsChildren;
    /**
     * Central theme plugins nested as app key, then theme id, then plugin type, then plugin name,
     * ending at the component.
     */
    private Map<String, Map<String, Map<String, Map<String, Component>>>> centralThemePluginTypesMapPerAppId;
    private final static Logger LOGGER = Logger.getLogger(APEXLangNativePluginsLoader.class.getName());
    
    public APEXLangNativePluginsLoader(APEXLangCompiler compiler,
            Map<String, APEXAppFile> nativePluginsSourceCode,
            Map<String, Map<String, APEXAppFile>> centralThemeApps) {
        this.source = nativePluginsSourceCode;
        this.pluginTypesMap = new HashMap<>();
        this.pluginsChildren = new HashMap<>();
        this.centralThemePluginTypesMapPerAppId = new HashMap<>();
        compileCentralThemePlugins(compiler, centralThemeApps);
        compileNativePlugins(compiler);
    }

    private void compileCentralThemePlugins(APEXLangCompiler compiler, Map<String, Map<String, APEXAppFile>> centralThemeApps) {
        Plugins plugins = compiler.getMetametadata().getPlugins();
        for (String key : centralThemeApps.keySet()) {
            Map<String, APEXAppFile> fileMap = centralThemeApps.get(key);
            // Each app's file map is compiled on its own with a fresh context, so no context state
            // carries over between apps.
            APEXLangCompilationResult result = compiler.compile(fileMap, new APEXLangCompilerContext());
            for (Component component : result.getComponentsParameters()) {
                // Every component first gets an empty child list, then is appended to its parent's
                // list only if that parent already has an entry; a parent that comes later in the
                // result, or a null parent, leaves the component unlinked.
                pluginsChildren.put(component, new ArrayList<>());
                if (pluginsChildren.get(component.getParent()) != null) {
                    pluginsChildren.get(component.getParent()).add(component);
                } 
                if (component.getTypeId().equals(plugins.getComponentTypeId())) {
                    ComponentParameter typeParameter = component.getParameters().get(plugins.getTypePropertyId());
                    // A plugin lacking a type or theme id keeps its pluginsChildren entry but is
                    // left out of the theme index.
                    if (typeParameter == null)
                        continue;
                    String pluginType = typeParameter.getValue();
                    ComponentParameter themeIdProperty = component.getParameters().get(plugins.getThemePropertyId());
                    if (themeIdProperty == null)
                        continue;
                    String themeId = themeIdProperty.getValue();
                    // Each nesting level is created on first use, e.g. the first plugin of type X
                    // in theme 7 of app A creates the A, 7 and X maps.
                    if (centralThemePluginTypesMapPerAppId.get(key) == null) {
                        centralThemePluginTypesMapPerAppId.put(key, new HashMap<>());
                    }
                    if (centralThemePluginTypesMapPerAppId.get(key).get(themeId) == null) {
                        centralThemePluginTypesMapPerAppId.get(key).put(themeId, new HashMap<>());
                    }
                    if (centralThemePluginTypesMapPerAppId.get(key).get(themeId).get(pluginType) == null) {
                        centralThemePluginTypesMapPerAppId.get(key).get(themeId).put(pluginType, new HashMap<>());
                    }
                    String pluginName = component.getParameters().get(plugins.getApexLangNamePropertyId()).getValue();
                    centralThemePluginTypesMapPerAppId.get(key).get(themeId).get(pluginType).put(pluginName, component);
                }
            }
        }
    }

    private void compileNativePlugins(APEXLangCompiler compiler) {
        Plugins plugins = compiler.getMetametadata().getPlugins();
        APEXLangCompilationResult result = compiler.compile(source, new APEXLangCompilerContext());
        for (Component component : result.getComponentsParameters()) {
            pluginsChildren.put(component, new ArrayList<>());
            if (pluginsChildren.get(component.getParent()) != null) {
                pluginsChildren.get(component.getParent()).add(component);
            }
            if (component.getTypeId().equals(plugins.getComponentTypeId())) {
                ComponentParameter typeParameter = component.getParameters().get(plugins.getTypePropertyId());
                // Plugins with no type parameter are left out of pluginTypesMap but keep their
                // pluginsChildren entry.
                if (typeParameter == null)
                    continue;
                String pluginType = typeParameter.getValue();
                if (pluginTypesMap.get(pluginType) == null) {
                    pluginTypesMap.put(pluginType, new HashMap<>());
                }
                String pluginName = component.getParameters().get(plugins.getApexLangNamePropertyId()).getValue();
                pluginTypesMap.get(pluginType).put(pluginName, component);
            }
        }
    }

    /**
     * The getters return the live maps, so changes made by a caller show up in this loader.
     */
    public Map<String, Map<String, Map<String, Map<String, Component>>>> getCentralThemePluginTypesMapPerAppId() {
        return centralThemePluginTypesMapPerAppId;
    }

    public Map<String, APEXAppFile> getSource() {
        return source;
    }

    public Map<String, Map<String, Component>> getPluginTypesMap() {
        return pluginTypesMap;
    }

    public Map<Component, List<Component>> getPluginsChildren() {
        return pluginsChildren;
    }

}
