/*
 * Extracts a starter application from a zip stream onto disk. Each file entry that matches one of
 * the regular expressions, or every file entry when there are no filters, is checked for an
 * absolute or parent-escaping path. Its path prefix is then swapped, parent folders are created,
 * and its bytes are written, replacing existing files. Entries ending in application.apx are read
 * as UTF-8 text, and their name, alias and schema placeholders are replaced with the given
 * overrides or defaults before writing.
 */
package oracle.apexlang.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class APEXLangFileWriter
{

    public static void writeStarterAppFilesFromZipInputStream(InputStream input, List<String> filters, String pathPrefix, String pathPrefixReplacement,
                                                              String appNameOverride, String appAliasOverride, String parsingSchemaOverride) throws IOException
    {
        ZipInputStream zis = new ZipInputStream(input);
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null)
        {
            if (entry.isDirectory()) continue;
            String filename = entry.getName();
            // Each filter must match the whole entry name, since String.matches anchors the
            // pattern at both ends.
            if (filters == null || filters.isEmpty() || filters.stream().anyMatch(filter -> filename.matches(filter)))
            {
                checkEntryName(filename);
                Path outputFilePath;
                if (!pathPrefix.isEmpty())
                {
                    // replace swaps every occurrence of the prefix, not only a leading one; prefix
                    // app/ with out/ turns app/pages/p1.apx into out/pages/p1.apx.
                    outputFilePath = Path.of(filename.replace(pathPrefix, pathPrefixReplacement));
                }
                else
                {
                    outputFilePath = Path.of(filename);
                }
                // getParent is null for a bare file name, which is written to the working
                // directory as it is.
                if (outputFilePath.getParent() != null) Files.createDirectories(outputFilePath.getParent());
                // Path.endsWith compares whole name elements, so myapplication.apx does not match.
                if (outputFilePath.endsWith("application.apx"))
                {
                    String fileData = new String(zis.readAllBytes(), StandardCharsets.UTF_8);
                    // replaceAll reads the placeholder as a regex, and quoteReplacement keeps any
                    // $ or backslash in the override literal; a null or blank override uses the
                    // default, and alias and schema are upper-cased.
                    fileData = fileData.replaceAll(APEXLangStarterApp.APP_NAME_PLACEHOLDER, Matcher.quoteReplacement(appNameOverride != null && !appNameOverride.isBlank() ?
                            appNameOverride : APEXLangStarterApp.DEFAULT_APP_NAME));
                    fileData = fileData.replaceAll(APEXLangStarterApp.APP_ALIAS_PLACEHOLDER, Matcher.quoteReplacement(appAliasOverride != null && !appAliasOverride.isBlank() ?
                            appAliasOverride.toUpperCase() : APEXLangStarterApp.DEFAULT_APP_ALIAS));
                    fileData = fileData.replaceAll(APEXLangStarterApp.APP_SCHEMA_PLACEHOLDER, Matcher.quoteReplacement(parsingSchemaOverride != null && !parsingSchemaOverride.isBlank() ?
                            parsingSchemaOverride.toUpperCase() : APEXLangStarterApp.DEFAULT_APP_SCHEMA));
                    Files.writeString(outputFilePath, fileData);
                }
                else
                {
                    Files.copy(zis, outputFilePath, StandardCopyOption.REPLACE_EXISTING);

                }
            }
        }
    }

    private static void checkEntryName(String name) throws IOException
    {
        // normalize collapses inner .. first, so a/../../x becomes ../x and is rejected while
        // a/../x passes as x.
        Path entryPath = Path.of(name).normalize();
        if (entryPath.getRoot() != null || entryPath.startsWith(".."))
        {
            throw new IOException("Invalid zip entry name: " + name);
        }
    }
}
