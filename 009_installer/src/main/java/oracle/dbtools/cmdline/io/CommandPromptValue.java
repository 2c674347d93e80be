package oracle.dbtools.cmdline.io;

/**
 * A value the user gave.
 */
public interface CommandPromptValue<T> {
    /**
     * The answer: a String for a text prompt, a char array for a password prompt.
     */
    T get();
}
