/*
 * Registers the global settings namespace with a settings builder during configuration, building
 * it from the type that GlobalOptions produces.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings.global;

import oracle.dbtools.raptor.newscriptrunner.commands.settings.NameSpace;
import oracle.dbtools.raptor.newscriptrunner.commands.settings.Settings;

public class GlobalNameSpace implements Settings.Feature {
    @Override
    public void configure(Settings.Builder builder) {
        // This feature object is passed as the namespace's help container.
        final NameSpace nameSpace = NameSpace.builder(GlobalOptions.createType())
                .helpContainerFor(this)
                .build();
        builder.addNameSpace(nameSpace);
    }
}
