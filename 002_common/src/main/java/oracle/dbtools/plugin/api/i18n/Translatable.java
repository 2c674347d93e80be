package oracle.dbtools.plugin.api.i18n;

/**
 * A text shown to users that can be translated; toString gives the text.
 */
public interface Translatable {
}
