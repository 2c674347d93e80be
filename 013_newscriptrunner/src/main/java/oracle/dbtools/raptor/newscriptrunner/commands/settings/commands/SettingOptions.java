package oracle.dbtools.raptor.newscriptrunner.commands.settings.commands;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * The id of a SET or SHOW type or grammar rule, equal to any other id of the same name.
 */
record SettingOptions(String name) implements Id {
    /**
     * Records compare by name, so two ids made from the same name are equal.
     */
    static SettingOptions of(String name) {
        return new SettingOptions(name);
    }
}
