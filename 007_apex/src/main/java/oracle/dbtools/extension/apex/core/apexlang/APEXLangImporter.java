/*
 * Runs the PL/SQL from an APEXLang compilation result against a database connection through a
 * script executor. The executor writes its output into an in-memory buffer. On success the
 * transaction is committed and the output is returned. If the script runner flags an error, the
 * work is rolled back and an SQLException is thrown. importResult turns that exception into a
 * syntax error through the compiler, and formatErrors renders such errors with a localized
 * heading.
 */
package oracle.dbtools.extension.apex.core.apexlang;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.dbtools.extension.apex.help.ApexMessages;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.WrapListenBufferOutputStream;

public class APEXLangImporter {

	final Connection conn;
	final ScriptRunnerContext ctx;
	@Deprecated
	final APEXApplicationInstallOverrides overrides;

	@Deprecated
	public APEXLangImporter(Connection conn, ScriptRunnerContext ctx, APEXApplicationInstallOverrides overrides) {
		this.conn = conn;
		this.ctx = ctx;
		this.overrides = overrides;
	}

	public APEXLangImporter(Connection conn, ScriptRunnerContext ctx) {
		this.conn = conn;
		this.ctx = ctx;
		this.overrides = null;
	}

	/**
	 * Returns null when the script ran and was committed. Otherwise it returns the error that the
	 * compiler derives from the failure.
	 */
	public APEXLangSyntaxError importResult(APEXLangCompilationResult result) throws IOException {
		try {
			executePLSQL(result.getPlsqlOutput());
		} catch (SQLException e) {
			return APEXLangCompiler.processImportError(e, result);
		}
		return null;
	}

	public String executePLSQL(String plSQL) throws SQLException, IOException {
		String ret;
		try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			BufferedOutputStream bufferedStream = new BufferedOutputStream(byteStream);) {
			String encoding = ScriptRunnerContext.getOutputEncoding();

			ScriptExecutor runner = new ScriptExecutor(plSQL, this.conn);
			// Output given to the wrapper goes to standard out. What executePLSQL returns is what
			// the runner writes to bufferedStream.
			ctx.putProperty("output_stream_wrapper", new WrapListenBufferOutputStream(
				new BufferedOutputStream(System.out)));
			ctx.putProperty("SQLBLANKLINES", "ON");
			// A trailing slash marks the script as a slash-terminated statement for the runner.
			if (plSQL.endsWith("/")) {
				ctx.putProperty("script.runner.isslashstatement", "true");
			}
			runner.setScriptRunnerContext(ctx);
			runner.setOut(bufferedStream);
			runner.run();
			// Flushed before reading, or buffered bytes would be missing from the returned text.
			bufferedStream.flush();
			String outputStr = byteStream.toString(encoding);

			Boolean errorHappened = (Boolean) ctx.getProperty("sqldev.error");

			if (errorHappened) {
				conn.rollback();
				// Uses the captured output as the error text when there is any, and otherwise the
				// runner's last error message.
				if (!outputStr.isEmpty())
					throw new SQLException(outputStr.trim());
				else
					throw new SQLException((String) runner.getScriptRunnerContext().getProperty("sqldev.last.err.message.forsqlcode"));
			}
			conn.commit();
			ret = outputStr;
		}
		return ret;
	}

	public String formatErrors(APEXLangSyntaxError errs) {
		return APEXLangUtils.formatAPEXLangSyntaxErrors(ApexMessages.getString("IMPORT_ERROR"), errs);
	}
}
