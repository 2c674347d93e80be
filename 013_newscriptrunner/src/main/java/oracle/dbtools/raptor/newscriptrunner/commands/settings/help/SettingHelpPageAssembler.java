/*
 * Builds the settings help pages from the namespaces that the context's Settings service holds at
 * construction time. Each namespace gets one page per setting. It also gets an overview page
 * listing all of its settings, unless its bare name already resolves to a setting. Both page kinds
 * render plain text with tabs and newlines, and each takes its page path from the root type name
 * followed by the uppercased namespace name or setting path.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.help;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.NameSpace;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.util.help.AbstractPageAssembler;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpStrings;
import oracle.dbtools.raptor.newscriptrunner.util.help.PageAssembler;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Attribute;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public final class SettingHelpPageAssembler implements Iterable<PageAssembler> {
    private final Type rootType;
    /**
     * Filled once in the constructor, in namespace order, with each namespace's overview page
     * placed before its setting pages.
     */
    private final List<PageAssembler> pages;

    public SettingHelpPageAssembler(Type type, ScriptRunnerContext context) {
        this.rootType = type;
        this.pages = new LinkedList<>();


        final Settings settingsService = context.getService(Settings.class);

        for (NameSpace nameSpace : settingsService.getNameSpaces()) {
            final Optional<Option<?>> settingWithSameNameSpaceName = settingsService.getSetting(
                    SettingPath.of(nameSpace.getName())
            );

            // The overview page is added only when looking up the namespace name as a bare path
            // finds no setting; the setting pages below are added either way.
            if (settingWithSameNameSpaceName.isEmpty()) {
                pages.add(new NameSpaceHelpPage(rootType, nameSpace, context));
            }

            for (Option<?> setting : nameSpace.getSettings().values()) {
                pages.add(new SettingHelpPage(rootType, nameSpace, setting, context));
            }
        }
    }

    @Override
    public Iterator<PageAssembler> iterator() {
        // Pages were built in the constructor, so namespaces added to the service later do not
        // appear.
        return getPages().iterator();
    }

    private List<PageAssembler> getPages() {
        return pages;
    }

    /**
     * Overview page for one namespace, listing each of its settings with its description.
     */
    private static final class NameSpaceHelpPage extends AbstractPageAssembler {
        private static final String NEW_LINE = "\n";
        private static final String TAB = "\t";

        private final Type rootType;
        private final NameSpace nameSpace;
        private final ScriptRunnerContext context;

        public NameSpaceHelpPage(Type rootType, NameSpace nameSpace, ScriptRunnerContext context) {
            this.rootType = rootType;
            this.nameSpace = nameSpace;
            this.context = context;
        }

        /**
         * The sort, locale, help-string and topic arguments are not used. Each setting becomes a
         * tab, its path wrapped in dollar signs, a colon, a tab, its description and a blank line.
         */
        @Override
        protected String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings,
                                    List<String> moreHelpTopics) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(NEW_LINE);
            for (Option<?> setting : nameSpace.getSettings().values()) {
                // Multi-line descriptions stay indented because every newline becomes newline-tab;
                // a missing description prints as empty.
                buffer.append(TAB)
                        .append('$').append(SettingPath.of(nameSpace.getName(), setting.getName())).append('$')
                        .append(":").append(TAB)
                        .append(nameSpace.getSettingDescription(setting.getName(), context.getEnvironment())
                                .orElse("").replace("\n", "\n\t"))
                        .append(NEW_LINE).append(NEW_LINE);
            }

            return buffer.toString();
        }

        @Override
        public String getPagePath() {
            // The root type name as given, followed directly by the uppercased namespace name with
            // no separator.
            return rootType.getName() + nameSpace.getName().toUpperCase();
        }
    }

    /**
     * Page for a single setting: a header, its description and, for settable settings, the default
     * value.
     */
    private static final class SettingHelpPage extends AbstractPageAssembler {
        private static final String NEW_LINE = "\n";
        private static final String DOUBLE_NEW_LINE = NEW_LINE+NEW_LINE;
        private static final String TAB = "\t";

        private final Type rootType;
        private final Option<?> setting;
        private final NameSpace nameSpace;
        private final ScriptRunnerContext context;

        public SettingHelpPage(Type rootType, NameSpace nameSpace, Option<?> setting, ScriptRunnerContext context) {
            this.rootType = rootType;
            this.nameSpace = nameSpace;
            this.setting = setting;
            this.context = context;
        }

        @Override
        protected String getRawPage(boolean alphaSort, Locale locale, HelpStrings helpStrings,
                                    List<String> moreHelpTopics) {
            StringBuilder buffer = new StringBuilder();
            // The header is the root type name, a space and the setting's full path in upper case,
            // followed by a blank line.
            buffer.append(rootType.getName()).append(" ")
                    .append(SettingPath.of(nameSpace.getName(), setting.getName()).fullPath().toUpperCase());
            buffer.append(DOUBLE_NEW_LINE);

            buffer.append(TAB);
            // Description lines are tab-indented; an absent description leaves just the tab.
            buffer.append(nameSpace.getSettingDescription(setting.getName(), context.getEnvironment()).orElse("").replace("\n", "\n\t"));
            buffer.append(NEW_LINE);

            // Only settable settings show a default value
            if (setting.hasCapability(Attribute.Capability.SETTABLE)) {
                buffer.append(NEW_LINE);
                buffer.append(TAB)
                        .append("Default Value:")
                        .append(TAB);
                buffer.append(setting.getDefaultValueAsString());
                buffer.append(NEW_LINE);
            }

            return buffer.toString();
        }

        @Override
        public String getPagePath() {
            // Unlike the namespace page, this path uppercases both the root type name and the full
            // setting path.
            return rootType.getName().toUpperCase() + SettingPath.of(nameSpace.getName(), setting.getName()).fullPath().toUpperCase();
        }
    }
}
