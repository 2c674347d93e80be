package oracle.dbtools.rest.resource.generator.media;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A handler's query answered with the media of its row; not served yet, so only named in the module's list.
 */
@Provides
public class MediaResourceGenerator {
}
