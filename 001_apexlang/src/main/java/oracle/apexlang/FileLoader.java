package oracle.apexlang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Utility to manage APEXLang file operations
 */
public class FileLoader
{
  /**
   * Read a zip file and return a filename to file content map
   *
   * @param zipFileName name of path & file to read in from, example: /files/some_folder/filename.zip
   * @return map containing filename: file contents
   */
  public Map<String, APEXAppFile> getFilesFromZip(String zipFileName) throws IOException
  {
    Map<String, APEXAppFile> fileMap = new HashMap<>();

    try (ZipFile zipFile = new ZipFile(zipFileName)) {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory()) {
                try (InputStream inputStream = zipFile.getInputStream(entry)) {
                  // Double slashes in entry names are collapsed, so keys match paths built with
                  // single separators.
                  String filename = entry.getName().replaceAll("//","/");
                  APEXAppFile content = new APEXAppFile(inputStream.readAllBytes());
                  // Entries with the same name after collapsing overwrite each other; the last one
                  // read wins.
                  fileMap.put(filename, content);
                }
            }
        }
    }
    return fileMap;
  }

  /**
   * Read a zip file stream and return a filename to file content map
   * @param input input stream
   * @return map containing filename: file contents
   * @throws IOException
   */
  public Map<String, APEXAppFile> getFilesFromZipInputStream(InputStream input) throws IOException
  {
    return getFilesFromZipInputStream(input, null);
  }

  /**
   * Read a zip file stream and return a filename to file content map
   * @param input input stream
   * @param filters filter list
   * @return map containing filename: file contents
   * @throws IOException
   */
  public Map<String, APEXAppFile> getFilesFromZipInputStream(InputStream input, List<String> filters) throws IOException
  {
    Map<String, APEXAppFile> fileMap = new HashMap<>();
    // The stream is not closed here; the caller owns input.
    ZipInputStream zis = new ZipInputStream(input);
    ZipEntry entry;
    while ((entry = zis.getNextEntry()) != null)
    {
      if (entry.isDirectory()) continue;
      String filename = entry.getName();
      // A filter must match the whole entry name as a regular expression; a null or empty list
      // accepts every file.
      if(filters == null || filters.isEmpty() || filters.stream().anyMatch(filter -> filename.matches(filter)))
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        // read returns -1 at the end of the current entry, not the whole archive, so only this
        // entry's bytes are copied.
        while((bytesRead = zis.read(buffer)) != -1)
        {
          baos.write(buffer, 0, bytesRead);
        }
        APEXAppFile content = new APEXAppFile(baos.toByteArray());
        fileMap.put(filename, content);
      }

    }
    return fileMap;
  }

  /**
   * Read all files from a directory into a Hashmap
   *
   * @param directoryPath
   * @return filename and file content map
   */
  public Map<String, APEXAppFile> getFilesFromDirectory(String directoryPath) throws IOException
  {
    return getFilesFromDirectory(directoryPath, null);
  }

  /**
   * Read all filtered files from a directory into a Hashmap
   *
   * @param directoryPath path for the directory
   * @param filters regular expressions; only files whose relative name fully matches one of them are read
   * @return filename and file content map
   */
  public Map<String, APEXAppFile> getFilesFromDirectory(String directoryPath, List<String> filters) throws IOException
  {
    return getFilesFromDirectory(directoryPath, filters, "");
  }

  /**
   * prefix builds the key relative to the root directory, for example "pages/" + "p1.apx" gives
   * "pages/p1.apx".
   */
  private Map<String, APEXAppFile> getFilesFromDirectory(String directoryPath, List<String> filters, String prefix) throws IOException
  {
    Map<String, APEXAppFile> fileMap = new HashMap<>();
    try (Stream<Path> stream = Files.list(Paths.get(directoryPath)))
    {
      List<Path> files = stream.collect(Collectors.toList());
      for(Path path : files)
      {
        if(Files.isDirectory(path))
        {
          // Recursing with the extended prefix means filters are tested against the relative path,
          // not the bare file name.
          Map<String, APEXAppFile> subMap = getFilesFromDirectory(path.toString(), filters, prefix + path.getFileName() + "/");
          fileMap.putAll(subMap);
        }
        else
        {
          String filename = prefix + path.getFileName().toString();
          // Directories are always traversed; only files are checked against the filters.
          if(filters == null || filters.isEmpty() || filters.stream().anyMatch(filter -> filename.matches(filter)))
          {
            APEXAppFile content = new APEXAppFile(Files.readAllBytes(path));
            fileMap.put(filename, content);
          }
        }
      }
    }
    return fileMap;
  }

  /**
   * Load APEXLang files from path
   * @param path directory or zip file path
   * @return file list
   * @throws IOException
   */
  public Map<String, APEXAppFile> loadAPEXLangSourceFiles(String path) throws IOException
  {
    Map<String, APEXAppFile> fileMap = new HashMap<>();
    Path sourcePath = Paths.get(path);
    // Any other path, including a missing one, gives an empty map rather than an error.
    if(Files.isDirectory(sourcePath))
    {
      fileMap = getFilesFromDirectory(path);
    }
    else if(sourcePath.toString().endsWith(".zip"))
    {
      fileMap = getFilesFromZip(path);
    }
    return fileMap;
  }

  /**
   * Find file extension
   *
   * @param fileName file path and file name used to retrieve extension from
   * @return extension the file has, example: '.apx'
   */
  public static String getFileExtension(String fileName)
  {
    // Uses the last dot, so "a.tar.gz" gives ".gz"; a dot in a folder name is also picked up when
    // the file name has none.
    int lastIndex = fileName.lastIndexOf(".");
    if (lastIndex == -1)
    {
      return "";
    }
    return fileName.substring(lastIndex);
  }
}
