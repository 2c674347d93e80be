package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public final class Text {

    private Text() {
    }

    /**
     * @return the UTF-8 text of a resource beside the class
     * @throws IllegalStateException when there is no such resource
     */
    public static String load(Class<?> type, String resource) {
        // A relative name is looked up in the class's package, and a name starting with / from the
        // classpath root.
        try (InputStream in = type.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Resource " + resource + " not found beside " + type.getName());
            }
            return StreamCopy.string(in);
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }
}
