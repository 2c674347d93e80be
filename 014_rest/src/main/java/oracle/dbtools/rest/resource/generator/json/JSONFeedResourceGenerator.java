package oracle.dbtools.rest.resource.generator.json;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A handler's query answered as a feed of links; not served yet, so only named in the module's list.
 */
@Provides
public class JSONFeedResourceGenerator {
}
