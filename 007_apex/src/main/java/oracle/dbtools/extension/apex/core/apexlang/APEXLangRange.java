package oracle.dbtools.extension.apex.core.apexlang;

/**
 * A range of a document, from a start to an end position, each a line and a character on it
 * (both counted from 0).
 */
public record APEXLangRange(int startLine, int startCharacter, int endLine, int endCharacter) {
}
