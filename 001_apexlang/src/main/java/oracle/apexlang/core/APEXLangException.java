/*
 * The checked base exception of the compiler; it carries only a message.
 */
package oracle.apexlang.core;

public class APEXLangException extends Exception {
    public APEXLangException(String message) {
        super(message);
    }
}
