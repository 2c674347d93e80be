/*
 * Static helpers for the APEX commands. They resolve output paths against the session's current
 * directory without overwriting existing files, look up the APEX version and schema, print named
 * report queries, write files from strings or readers, and extract zip streams. getFile,
 * getFileString, getFileNameString and writeFile all go through getPath, so they share its
 * numbered-name rule. SQL for the version, the schema and the reports is fetched by name from
 * QueryUtils' XML queries and run through DBUtil. _version and the list printer are static state
 * shared by every caller.
 */
package oracle.dbtools.extension.apex.utility;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.help.ApexMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.utils.IListPrinter;
import oracle.dbtools.raptor.utils.ListPrinter;

public class ApexUtil {
	/**
	 * Cache of the last version read by getApexVersion, with its hyphens removed; it stays empty
	 * until that method has succeeded once.
	 */
	public static String _version = "";
	/**
	 * Used by every printList call; setListPrinter replaces it for all later calls.
	 */
	private static IListPrinter _listPrinter = new ListPrinter();

	private ApexUtil() {
	}

	/**
	 * Accepts only whole numbers in long range: "42" gives 42, while "4.2" or "" makes
	 * Long.parseLong throw NumberFormatException.
	 */
	public static BigDecimal getBigDecimal(String name) {
		return BigDecimal.valueOf(Long.parseLong(name));
	}

	public static File getFile(ScriptRunnerContext ctx, String fileName, boolean create) throws IOException {
		return getFile(ctx, fileName, create, false);
	}

	public static File getFile(ScriptRunnerContext ctx, String fileName, boolean create, boolean overWrite) throws IOException {
		return getPath(ctx, fileName, create, overWrite).toFile();
	}
	
	public static String getFileString(ScriptRunnerContext ctx, String fileName, boolean create, boolean overWrite) throws IOException {
		return getPath(ctx, fileName, create, overWrite).toString();
	}
	
	public static String getFileNameString(ScriptRunnerContext ctx, String fileName, boolean create, boolean overWrite) throws IOException {
		return getPath(ctx, fileName, create, overWrite).getFileName().toString();
	}
	
	public static Path getPath(ScriptRunnerContext ctx, String fileName, boolean create, boolean overWrite) throws IOException {
		// A null name yields the current directory itself, with no renaming and no file creation.
		if(fileName == null) {
			return Paths.get(ctx.prependCD(""));
		}
		Path out;
		// A name that contains the current-directory text anywhere in it is used exactly as given;
		// any other name is resolved against that directory, so out/a.sql under /work becomes
		// /work/out/a.sql.
		if(fileName.contains(ctx.prependCD(""))) {
			out = Paths.get(fileName);
		}
		else {
			out = Paths.get(ctx.prependCD("")).resolve(fileName);
		}
		if(!overWrite) {
			out = getNextPath(out);	
		}		
		if(create) {
			if(out.toFile().getParentFile()!=null)
				out.toFile().getParentFile().mkdirs();
			// createNewFile leaves an existing file in place and returns false, which is ignored
			// here; with overWrite set, the old content stays until a writer truncates it.
			out.toFile().createNewFile();
		}
		return out;
	}	

	/**
	 * Appends _1, _2 and so on to the part of the file name before its first dot until the path is
	 * free. For example, with f.sql and f_1.sql both present, the result is f_2.sql.
	 */
	private static Path getNextPath(Path out) {
		// The stem ends at the first dot, so a.b.sql has stem a and becomes a_1.b.sql; a name with
		// no dot uses the whole name as its stem.
		String front = out.getFileName().toString().split("\\.")[0];
		int i = 1;
		String oldfront = front;
		String newfront = oldfront + "_" + i;
		while(Files.exists(out)) {
			// oldfront is the stem currently in use, so cutting its length removes the previous
			// suffix: f_1.sql minus 3 characters leaves .sql, and f_2 is put in front.
			out = out.resolveSibling(newfront + out.getFileName().toString().substring(oldfront.length()));
			oldfront = newfront;
			newfront = front + "_" + ++i;
		}
		return out;
	}

	public static String getUser(Connection conn) {
		DBUtil dbUtil = DBUtil.getInstance(conn);
		HashMap<String, String> binds = new HashMap<>();
		return dbUtil.executeReturnOneCol("select user from dual", binds);	
	}
	
	public static boolean newApexVersion(Connection conn) throws AppNotInstalledException {
		// Uses Version ordering, so "20.1" gives true and "19.2" itself gives false;
		// AppNotInstalledException from the lookup passes straight through.
		Version source = new Version(ApexUtil.getApexVersion(conn));
		// Return true if apex greater than 19.2
		return (source.compareTo(new Version("19.2")) > 0);
	}

	public static String getApexVersion(Connection conn) throws AppNotInstalledException {
		DBUtil dbUtil = DBUtil.getInstance(conn);
		String version = dbUtil.executeReturnOneCol(QueryUtils.getXMLQueries().getQuery("apex.version", conn).getSql());
		if(version!=null && !version.isEmpty()) {
			_version = version.replaceAll("-", "");
			return _version;
		}
		// A null or empty query result is reported as APEX not being installed.
		throw new AppNotInstalledException();
	}

	public static String getApexSchema(Connection conn) throws SQLException {
		DBUtil dbUtil = DBUtil.getInstance(conn);
		HashMap<String, String> binds = new HashMap<>();
		try(ResultSet rs = dbUtil.executeQuery(QueryUtils.getXMLQueries().getQuery("apex.version", conn).getSql(), binds);) {
			// Reads the second column of the first row of the same apex.version query, so that
			// query has to return the schema in that position.
			rs.next();
			return rs.getString(2);
		}
	}
		
	public static void printList(Connection conn, ScriptRunnerContext ctx, String report) {
		printList(conn, ctx, report, new HashMap<>());
	}
	
	public static void printList(Connection conn, ScriptRunnerContext ctx, String report, Map<String, ?> binds) {
		Query colSQL = QueryUtils.getXMLQueries().getQuery(report, conn);
		DBUtil dbUtil = DBUtil.getInstance(conn);
		List<List<?>> rows  = dbUtil.executeReturnListofList(colSQL.getSql(),binds);
		// A single returned row counts as no entries, so the printer is only given results with
		// two or more rows.
		if(rows == null || rows.isEmpty() || rows.size() == 1)
		 	ctx.writeln(ApexMessages.get("NO_ENTRIES"));
		else 
			_listPrinter.printListofList(ctx, rows);
	}

	public static void setListPrinter(IListPrinter listprinter) {
		_listPrinter = listprinter;
	}

	public static void writeFile(ScriptRunnerContext ctx, String fileName, String data) throws IOException {
		// Goes through getPath with create on and overWrite off, so an existing file is kept and
		// the data goes into a new numbered file.
		File file = getFile(ctx, fileName, true);
		writeToFile(ctx, file, data);
	}
	
	/**
	 * Write to file from a reader.
	 * 
	 * @param file
	 * @param reader
	 * @throws IOException
	 */
	public static void writeToFile(File file, Reader reader) throws IOException {
		// The reader and the UTF-8 writer are both closed whether the copy finishes or fails;
		// Files.newBufferedWriter truncates an existing file first.
		try (BufferedReader bufferedReader = new BufferedReader(reader);
				BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);) {
			
			char[] buffer = new char[8192];
			int numRead;
			while ((numRead = bufferedReader.read(buffer)) != -1) {
				writer.write(buffer, 0, numRead);
			}
		}
	}

	public static Optional<Path> unzip(Path outDir, InputStream inputStream) throws IOException {
		return unzip(outDir, null, null, inputStream);
	}

	/**
	 * Unzip file to provided directory
	 * 
	 * @param outDir
	 * @param inputStream
	 * @throws IOException
	 */
	public static Optional<Path> unzip(Path outDir, String removeParentDirs, String addParentDirs,
			InputStream inputStream) throws IOException {
		try (var zipInputStream = new ZipInputStream(inputStream);) {
			ZipEntry entry = zipInputStream.getNextEntry();
			Path deploymentFilePathSuffix = Path.of("deployments")
					.resolve("default.json");
			Path applicationDotApexPath = null;
			Path outPath = null;
			// iterates over entries in the zip file
			while (entry != null) {
				String filename = entry.getName();
				if (removeParentDirs != null && !removeParentDirs.isEmpty()) {
					// removeParentDirs is a regular expression and only its first match is
					// removed, so a dot in it matches any character.
					filename = filename.replaceFirst(removeParentDirs, "");
				}
				if (addParentDirs != null && !addParentDirs.isEmpty()) {
					filename = addParentDirs + "/" + filename;
				}
				outDir = Paths.get(outDir.toString().replace("\\", "/"));
				outDir = outDir.normalize();
				outPath = outDir.resolve(filename).normalize();
				// Entries such as ../x, which normalise to a path outside outDir, are rejected
				// before anything is written.
				if (!outPath.startsWith(outDir.normalize())) {
					throw new IOException(ApexMessages.format(ApexMessages.ZIP_ENTRY_OUTSIDE_TARGET_DIR, filename));
				}
				if (entry.isDirectory()) {
					// create directories if it does not exists
					Files.createDirectories(outPath);
				} else {
					// if the entry is a file, creates a File and writes contents
					if (outPath.getParent() != null) {
						Files.createDirectories(outPath.getParent());
					}
					// An existing deployments/default.json is not replaced: its map goes to
					// mergeDeploymentFileData together with the archive's map, and the existing
					// map is then written back.
					if (outPath.toString().endsWith(deploymentFilePathSuffix.toString())
							&& Files.exists(outPath)) {
						byte[] entryBytes = zipInputStream.readAllBytes();
						String entryContent = new String(entryBytes, StandardCharsets.UTF_8);
						var exportDeploymentFile = JSON.std.mapFrom(entryContent);
						var existingDeploymentFile = JSON.std.mapFrom(Files.readString(outPath));
						APEXLangUtils.mergeDeploymentFileData(existingDeploymentFile, exportDeploymentFile);
						// The replaceAll removes any whitespace before a colon, so "id" : 1 is
						// written as "id": 1.
						Files.write(outPath, JSON.std.with(JSON.Feature.PRETTY_PRINT_OUTPUT).asString(existingDeploymentFile)
								.replaceAll("\\s+:", ":").getBytes(StandardCharsets.UTF_8));
					} else {
						Files.copy(zipInputStream, outPath, StandardCopyOption.REPLACE_EXISTING);
					}
				}
				zipInputStream.closeEntry();
				entry = zipInputStream.getNextEntry();
				// This runs after the stream has moved to the next entry, but outPath still holds
				// the entry just written; application files are tracked only when addParentDirs is
				// non-null, and the last match wins.
				if (addParentDirs != null && APEXLangUtils.isApplicationFile(outPath.getFileName().toString())) {
					applicationDotApexPath = outPath;
				}
			}
			// Returns the tracked application file first; otherwise empty when the zip had no
			// entries, else the last entry's path.
			if (applicationDotApexPath != null) {
				// return application file path
				return Optional.of(applicationDotApexPath);
			} else if (outPath == null) {
				return Optional.empty();
			} else {
				return Optional.of(outPath);
			}
		}
	}

	/**
	 * Write to file from a string.
	 * @param ctx
	 * @param file
	 * @param data
	 * @throws IOException
	 */
	public static void writeToFile(ScriptRunnerContext ctx, File file, String data) throws IOException {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file));) {
			writer.write(data);
		}
		
		URI path = Paths.get(ctx.prependCD("")).toUri();
		path.relativize(file.toURI());
	}
	
	/**
	 * Unwind throwable chain to get original cause
	 * @param throwable
	 * @return
	 */
	public static Throwable getRoot(Throwable throwable) {
		Objects.requireNonNull(throwable);
		Throwable rootCause = throwable;
		// Also stops at an exception that is its own cause; a RuntimeException wrapping an
		// SQLException that wraps an IOException yields the IOException.
		while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
			rootCause = rootCause.getCause();
		}
		return rootCause;
	}
}
