package oracle.dbtools.rest.script;

/**
 * Gives the XML documents of script handlers.
 */
public interface XMLDocumentProvider {
}
