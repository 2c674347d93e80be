package oracle.dbtools.rest.resource.generator;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.XMLDocumentProvider;

/**
 * Handlers whose source is an XML script.
 */
public final class XMLResourceUtility {

    private XMLResourceUtility() {
    }

    /**
     * @return the metadata of the statement the script runs; no handler has a script source yet, so
     *         the metadata as given
     */
    public static ResourceGeneratorMetadata createMetadataFromScriptXML(ResourceGeneratorMetadata metadata,
            SQLDependencies sqlDeps, HttpServletRequest request, XMLDocumentProvider documents) {
        // Returns the same instance given, ignoring sqlDeps, request and documents.
        return metadata;
    }
}
