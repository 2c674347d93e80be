package oracle.apexlang.core;

import java.util.HashMap;
import java.util.Map;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;

/**
 * Compiles each central theme app into its own context, keyed by the theme app's folder name, the
 * app id that "@ws/app/name" references name.
 */
public class APEXLangCentralThemeLoader {
    private final Map<String, APEXLangCompilerContext> centralThemes = new HashMap<>();

    public APEXLangCentralThemeLoader(APEXLangCompiler compiler, Map<String, Map<String, APEXAppFile>> centralThemeApps) {
        for (Map.Entry<String, Map<String, APEXAppFile>> app : centralThemeApps.entrySet()) {
            // Each theme app gets a context of its own, so components of different theme apps do
            // not mix.
            APEXLangCompilerContext context = compiler.getCompilerContext(app.getValue());
            // Only the filled context is kept; the compile result is not stored.
            compiler.compile(app.getValue(), context, null, null, null, true);
            centralThemes.put(app.getKey(), context);
        }
    }

    public Map<String, APEXLangCompilerContext> getCentralThemes() {
        return centralThemes;
    }
}
