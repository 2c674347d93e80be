package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Collects the pages and help texts of one command.
 */
public final class HelpPagesBuilder {
    private final Environment environment;
    private final List<HelpContainer> containers = new ArrayList<>();
    private final List<PageAssembler> pages = new ArrayList<>();
    /**
     * Matches the context's default script.runner.setlinesize of 80.
     */
    private int lineSize = 80;
    private boolean colorCode;

    public HelpPagesBuilder(Environment environment) {
        this.environment = environment;
    }

    /** Lines longer than this are wrapped. */
    public HelpPagesBuilder lineSize(int lineSize) {
        this.lineSize = lineSize;
        return this;
    }

    /** Highlighted words are shown in bold when enabled, plain otherwise. */
    public HelpPagesBuilder enableColorCode(boolean colorCode) {
        this.colorCode = colorCode;
        return this;
    }

    /** Adds the help texts of the {@code Help} bundle in the package of the object's class. */
    public HelpPagesBuilder addHelpContainerFor(Object object) {
        // An object in package a.b gives the bundle "a.b.Help". Containers are searched in the
        // order they were added.
        containers.add(new HelpBundleBuilder(object.getClass().getPackageName() + ".Help").build());
        return this;
    }

    public HelpPagesBuilder addPages(Iterable<PageAssembler> assemblers) {
        // Order matters: the first page whose path matches is shown.
        assemblers.forEach(pages::add);
        return this;
    }

    public HelpPages build() {
        return new HelpPages(environment, lineSize, colorCode, containers, pages);
    }

    /** Suffixes of help text ids; {@code FEEDBACK_SUMMARY} is the summary of FEEDBACK. */
    public enum Extensions {
        SUMMARY;

        /**
         * The default suffix is the constant's name, e.g. "SUMMARY".
         */
        public String getDefault() {
            return name();
        }
    }
}
