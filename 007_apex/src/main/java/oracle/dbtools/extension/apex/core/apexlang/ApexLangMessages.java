/*
 * Looks up this package's messages through one shared instance whose bundle is named after this
 * class and loaded by its class loader; get returns the text as it is and format fills in its
 * arguments.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the editor-side project state.
 */
class ApexLangMessages extends MessagesBase {
    private static final ApexLangMessages INSTANCE = new ApexLangMessages();

    private ApexLangMessages() {
        super(ApexLangMessages.class.getName(), ApexLangMessages.class.getClassLoader());
    }

    static String get(String key) {
        return INSTANCE.getStringImpl(key);
    }

    static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
}
