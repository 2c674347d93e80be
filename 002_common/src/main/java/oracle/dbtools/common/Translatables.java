/*
 * Wraps ready-made text as a Translatable for places that expect one.
 */
package oracle.dbtools.common;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Translatables made from texts that have no translation.
 */
public final class Translatables {

    private Translatables() {
    }

    public static Translatable notTranslatable(String text) {
        // The anonymous Translatable's toString returns the text unchanged, with no bundle lookup.
        return new Translatable() {
            @Override
            public String toString() {
                return text;
            }
        };
    }
}
