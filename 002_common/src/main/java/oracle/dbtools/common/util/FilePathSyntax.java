package oracle.dbtools.common.util;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

public final class FilePathSyntax {

    private FilePathSyntax() {
    }

    /**
     * @param singleName true when the value must be one file or folder name, not a path
     * @return true when the value can name a file on any common file system
     */
    public static boolean isValid(String value, boolean singleName) {
        // Rejects the characters Windows forbids and all control characters, on every system. "."
        // and ".." name no new file.
        if (value == null || value.isEmpty() || value.equals(".") || value.equals("..") || value.matches(".*[<>:\"|?*\\x00-\\x1f].*")) {
            return false;
        }
        // Both separators count, so "a\b" is never a single name, even where a backslash is an
        // ordinary character.
        if (singleName && (value.contains("/") || value.contains("\\"))) {
            return false;
        }
        try {
            // The local file system's own check comes last.
            Paths.get(value);
            return true;
        } catch (InvalidPathException e) {
            return false;
        }
    }
}
