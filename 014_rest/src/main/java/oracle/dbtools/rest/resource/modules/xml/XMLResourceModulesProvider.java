package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.script.XMLDocumentProvider;

/**
 * Gives the XML documents of script handlers and modules; there are none yet.
 */
@Provides(XMLDocumentProvider.class)
public class XMLResourceModulesProvider implements XMLDocumentProvider {
}
