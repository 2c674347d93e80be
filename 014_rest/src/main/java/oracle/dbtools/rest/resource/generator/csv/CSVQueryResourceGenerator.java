package oracle.dbtools.rest.resource.generator.csv;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A handler's query answered as CSV; not served yet, so only named in the module's list.
 */
@Provides
public class CSVQueryResourceGenerator {
}
