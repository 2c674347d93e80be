/*
 * Compiles app-language sources into an import script with one compiler, chosen at construction by
 * metametadata version and used by every later call, and turns its alerts into text. The path
 * overload loads the input, then passes a file map to the map overload. The map overload runs the
 * compiler with the pre- and post-import code of that same compiler's metametadata. The error and
 * warning formatters share one helper that puts a counted header above one line per alert.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.FileLoader;
import oracle.apexlang.core.APEXLangAlert;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangCompilerContext;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.DeploymentValue;
import oracle.apexlang.metametadata.Metametadata;
import oracle.dbtools.extension.apex.help.ApexMessages;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;

/**
 * The compiler of one metametadata version, with its pre- and post-import code, and the
 * formatting of its errors and warnings.
 */
public class APEXLangTranspiler {
    private final APEXLangCompiler compiler;

    public APEXLangTranspiler() {
        this(null);
    }

    /** @param mmdVersion the compiler version; null or unknown gives the default */
    public APEXLangTranspiler(String mmdVersion) {
        this.compiler = APEXLangCompiler.getInstance(mmdVersion);
    }

    public APEXLangCompiler getCompiler() {
        return compiler;
    }

    public Metametadata getMetaMetaData() {
        return compiler.getMetametadata();
    }

    public String getCompilerMmdVersion() {
        return compiler.getVersion();
    }

    /** Compiles a project folder or zip, or a single file, into its import script. */
    public APEXLangCompilationResult transpile(Path input, Map<String, DeploymentValue> deploymentInfo) throws IOException {
        // A folder, or any path whose name ends in ".zip" (case-sensitive), goes through
        // FileLoader. Anything else is read whole as one file keyed by its bare name, so
        // /proj/pages/p1.apx becomes "p1.apx".
        Map<String, APEXAppFile> files = Files.isDirectory(input) || input.toString().endsWith(".zip")
                ? new FileLoader().loadAPEXLangSourceFiles(input.toString())
                : Map.of(input.getFileName().toString(), new APEXAppFile(Files.readAllBytes(input)));
        // No compiler context, and a full transpile rather than a check only.
        return transpile(files, deploymentInfo, null, false);
    }

    /** @param skipTranspile true to check only, giving no import script */
    public APEXLangCompilationResult transpile(Map<String, APEXAppFile> files, Map<String, DeploymentValue> deploymentInfo,
            APEXLangCompilerContext context, boolean skipTranspile) {
        Metametadata mmd = getMetaMetaData();
        // The compiler gets a fresh HashMap copy, never the caller's map, which may be immutable,
        // as the Map.of one above is.
        return compiler.compile(new HashMap<>(files), context, deploymentInfo, mmd.getPreImport(), mmd.getPostImport(),
                skipTranspile);
    }

    public String formatErrors(APEXLangSyntaxError[] errors) {
        // The header counts the array's entries; an empty array gives the header alone.
        return format(ApexMessages.format(ApexMessages.COMPILE_ERROR, errors.length), errors);
    }

    public String formatWarnings(APEXLangWarning[] warnings) {
        return format(ApexMessages.format(ApexMessages.COMPILE_WARNING, warnings.length), warnings);
    }

    private static String format(String header, APEXLangAlert[] alerts) {
        StringBuilder text = new StringBuilder(header);
        for (APEXLangAlert alert : alerts) {
            // Each alert starts on a new line after a platform line separator, so the text never
            // ends with a separator.
            text.append(System.lineSeparator()).append(APEXLangUtils.formatAlert(alert));
        }
        return text.toString();
    }
}
