package oracle.dbtools.cmdline.io;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A question to the user: a line of text, or a password that is not shown as it is typed.
 */
public final class CommandPrompt<T> {
    private final String name;
    private final Translatable message;
    /**
     * True for both password kinds. Such an answer is read without echo and comes back as a char
     * array rather than a String.
     */
    private final boolean password;

    private CommandPrompt(String name, Translatable message, boolean password) {
        this.name = name;
        this.message = message;
        this.password = password;
    }

    /**
     * @return a prompt for a line of text
     */
    public static CommandPrompt<String> text(String name, Translatable message) {
        return new CommandPrompt<>(name, message, false);
    }

    /**
     * @return a prompt for a password that is only used, such as an administrator's
     */
    public static CommandPrompt<char[]> usedPassword(String name, Translatable message) {
        return new CommandPrompt<>(name, message, true);
    }

    /**
     * @return a prompt for a password that is kept, such as a pool's
     */
    public static CommandPrompt<char[]> storedPassword(String name, Translatable message) {
        // Builds the same prompt as usedPassword. Only the factory's name tells the two kinds
        // apart.
        return new CommandPrompt<>(name, message, true);
    }

    public String name() {
        return name;
    }

    public Translatable message() {
        return message;
    }

    public boolean isPassword() {
        return password;
    }
}
