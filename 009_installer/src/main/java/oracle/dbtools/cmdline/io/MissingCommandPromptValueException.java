package oracle.dbtools.cmdline.io;

import java.io.IOException;

/**
 * A value was asked for but there is no way to read it: no terminal, and standard input is not
 * to be read.
 */
public class MissingCommandPromptValueException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * TextCommandConsole passes the prompt's text, colon included, as the message.
     */
    public MissingCommandPromptValueException(String message) {
        super(message);
    }
}
