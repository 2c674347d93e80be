package oracle.dbtools.extension.apex.core.apexlang;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import oracle.apexlang.core.APEXLangCompilationResult;

/**
 * One open document of a project: its text at an editor version, and the diagnostics of that text.
 */
public class APEXLangDocumentState {
    private final String text;
    private final int version;
    private final URI uri;
    private final APEXLangApplicationState applicationState;
    private final Locale locale;
    private final System.Logger logger;

    public APEXLangDocumentState(String text, int version, URI uri, APEXLangApplicationState applicationState,
            Locale locale, System.Logger logger) {
        this.text = text;
        this.version = version;
        this.uri = uri;
        this.applicationState = applicationState;
        this.locale = locale;
        this.logger = logger;
    }

    /**
     * The errors and warnings of compiling the text in its project that lie in this document (the
     * compiler's context also holds the other files' last texts), then the errors the last import
     * reported for this document; no compile ones when the compiler failed (the failure goes to the logger).
     */
    public List<APEXLangMessage> getDiagnostics() {
        List<APEXLangMessage> messages = new ArrayList<>();
        // Alerts carry project-relative file names, so this document is matched by its path
        // relative to the project.
        String filename = applicationState.getRelativeFilePath(uri.getPath());
        APEXLangCompilationResult result = applicationState.compile(uri, text, logger);
        if (result != null) {
            // Alerts of the other project files are dropped here.
            Stream.concat(Arrays.stream(result.getErrors()), Arrays.stream(result.getWarnings()))
                    .filter(alert -> filename.equals(alert.getFilename()))
                    .map(applicationState::convertAlertToMessage).forEach(messages::add);
        }
        // Import errors are added even when compiling failed.
        applicationState.getImportErrors(filename).stream()
                .map(applicationState::convertAlertToMessage).forEach(messages::add);
        return messages;
    }
}
