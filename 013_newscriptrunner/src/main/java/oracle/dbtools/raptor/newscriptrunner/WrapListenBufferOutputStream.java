package oracle.dbtools.raptor.newscriptrunner;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * An output stream a command hands to the runner to wrap its output: writes go to the stream given.
 */
public class WrapListenBufferOutputStream extends FilterOutputStream {
    public WrapListenBufferOutputStream(OutputStream out) {
        // Writes go to the wrapped stream one byte at a time, as FilterOutputStream passes them
        // on.
        super(out);
    }
}
