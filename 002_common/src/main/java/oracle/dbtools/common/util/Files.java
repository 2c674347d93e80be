/*
 * Routes the program's file checks and opens through java.nio.file.Files.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * The file checks and reads the program makes, in one place.
 */
public final class Files {

    private Files() {
    }

    public static boolean exists(Path path) {
        return java.nio.file.Files.exists(path);
    }

    public static boolean isDirectory(Path path) {
        return java.nio.file.Files.isDirectory(path);
    }

    public static boolean isReadable(Path path) {
        return java.nio.file.Files.isReadable(path);
    }

    public static InputStream inputStream(Path path) throws IOException {
        // The caller owns the stream and must close it.
        return java.nio.file.Files.newInputStream(path);
    }
}
