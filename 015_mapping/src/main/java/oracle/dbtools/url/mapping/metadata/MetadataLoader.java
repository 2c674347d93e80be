package oracle.dbtools.url.mapping.metadata;

/**
 * Loads the metadata of a pool's REST services.
 */
public interface MetadataLoader {
}
