package oracle.apexlang;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * The content of one file of an application project, kept as bytes. Text is read and written as
 * UTF-8, and toString gives the text.
 */
public class APEXAppFile {
    private byte[] content;

    /**
     * Keeps the caller's array as it is, so later changes to that array show through here.
     */
    public APEXAppFile(byte[] content) {
        this.content = content;
    }

    public APEXAppFile(String content) {
        setContentString(content);
    }

    public String getContentString() {
        return new String(content, StandardCharsets.UTF_8);
    }

    public void setContentString(String content) {
        this.content = content.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The bytes as upper-case hex, two characters a byte, as the import loads file content.
     */
    public String getContentHex() {
        // Example: the bytes 0x0A and 0xFF give "0AFF".
        return HexFormat.of().withUpperCase().formatHex(content);
    }

    @Override
    public String toString() {
        return getContentString();
    }
}
