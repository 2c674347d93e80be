package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class StreamCopy {

    private StreamCopy() {
    }

    /**
     * @return the rest of the stream read as UTF-8 text
     */
    public static String string(InputStream in) throws IOException {
        // Reads to the end and leaves the stream open for the caller to close.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Copies the rest of the stream to out.
     */
    public static void drain(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here.
        in.transferTo(out);
    }

    public static InputStream emptyStream() {
        // A new stream on each call, since one that has been read cannot be reused.
        return new ByteArrayInputStream(new byte[0]);
    }
}
