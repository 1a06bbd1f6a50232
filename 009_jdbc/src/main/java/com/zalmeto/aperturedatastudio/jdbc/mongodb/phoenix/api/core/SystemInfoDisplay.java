/*
 * Formats JDBC results, REST event rows, column metadata and stored configuration onto a stream,
 * deletes database-related files, and pretty-prints Jackson JSON trees. showResults and
 * showMetadata choose among the same grid, delimited and labeled formatters from an OutputFormat.
 * showRestEvents returns the SEQUENCE of the last row it read, which a caller can pass back as a
 * non-negative limit to fetch rows from that point. deleteDatabaseFiles removes files matched by
 * name pattern in the database directory, in "debug" and in the working directory, logging each
 * removal when CONFIG logging is enabled. printJson renders a tree recursively through
 * writeJsonNode.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.BasePhoenixConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show.ColumnTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show.DelimitedFormat;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show.LabeledFormat;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show.ShowBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show.ShowPrinter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show.ShowStatistics;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemInfoDisplay extends ShowBase {
	
	/**
	 * Columns are joined to their tables, and primary keys are left-joined, so KEY_SEQ is null for
	 * non-key columns; the two system schemas are excluded and rows come ordered by schema, table
	 * and column position.
	 */
	public static final String columnMetadataQuery = "SELECT t.TABLE_SCHEM,t.TABLE_NAME,c.COLUMN_NAME,c.TYPE_NAME,c.COLUMN_SIZE,c.DECIMAL_DIGITS,c.ORDINAL_POSITION,"
			+ "t.NORMALIZATION_TYPE,k.KEY_SEQ FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS c FULL OUTER JOIN INFORMATION_SCHEMA.SYSTEM_TABLES t "
			+ "ON t.TABLE_SCHEM = c.TABLE_SCHEM AND t.TABLE_NAME = c.TABLE_NAME LEFT OUTER JOIN INFORMATION_SCHEMA.SYSTEM_PRIMARYKEYS k "
			+ "ON c.TABLE_SCHEM = k.TABLE_SCHEM AND c.TABLE_NAME = k.TABLE_NAME AND c.COLUMN_NAME = k.COLUMN_NAME "
			+ "WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') "
			+ "ORDER BY t.TABLE_SCHEM,t.TABLE_NAME,c.ORDINAL_POSITION";

	/**
	 * LABELS has no case of its own in either switch and is handled by the default branch; NONE
	 * hands the labeled formatter a null stream instead of the real one.
	 */
	public static enum OutputFormat { LABELS, TABS, COMMAS, BARS, GRID, NONE };
	
	/**
	 * The result set is closed here after formatting, so callers must not reuse it; the return
	 * value is the row count reported by the chosen formatter.
	 */
	public static int showResults(PrintStream out, ResultSet rs, OutputFormat outputFormat) throws SQLException {
		long start = System.currentTimeMillis();
		int nrRows;
		switch (outputFormat) {
		case GRID:	
			nrRows = ColumnTypes.showGrid(out, rs, true);
			break;
		case TABS:
			nrRows = DelimitedFormat.showDelimited(out, rs, true, '\t');
			break;
		case COMMAS:
			nrRows = DelimitedFormat.showDelimited(out, rs, true, ',');
			break;
		case BARS:
			nrRows = DelimitedFormat.showDelimited(out, rs, true, '|');
			break;
		case NONE:
			nrRows = LabeledFormat.showLabeled(null, rs, true);
			break;
		default:
			nrRows = LabeledFormat.showLabeled(out, rs, true);
			break;
		}		
		// The time is taken before the result set is closed, so it covers only reading and
		// formatting rows.
		long elapsed = System.currentTimeMillis() - start;
	    StringUtils.closeQuietly(rs);
		ShowStatistics.printElapsed(out, elapsed, nrRows);
        return nrRows;  
	}

	/**
	 * A negative nLimit fetches the newest |nLimit| rows in descending SEQUENCE order, for example
	 * -5 gives TOP 5; a non-negative one fetches every row with SEQUENCE >= nLimit, for example
	 * 120. A value of -1 also suppresses the title and line numbers. The method returns 0 for a
	 * null or closed connection, no rows, or a SQL error.
	 */
	public static int showRestEvents(Connection sqlConnection, int nLimit) {
		if (sqlConnection == null || isConnectionClosed(sqlConnection)) {
			System.out.print("Cannot display INFORMATION_SCHEMA.SYSTEM_REST_EVENTS: Connection is ");
			System.out.println(sqlConnection == null ? "null" : "closed");
			return 0;
		}
		if (nLimit != -1) ShowPrinter.printTitle(System.out, "SYSTEM REST EVENTS", null);

		PreparedStatement ps = null;
		ResultSet rs = null;
		int sequenceNr = 0;
		try {
			if (nLimit < 0)
				ps = sqlConnection.prepareStatement("SELECT TOP ? * FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY SEQUENCE DESC");
			else
				ps = sqlConnection.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE SEQUENCE >= ?");
			// Both statements take a single parameter, and the absolute value turns a negative
			// limit into the TOP count.
			ps.setInt(1, Math.abs(nLimit));
			rs = ps.executeQuery();
			int nrLine = 1;
			while (rs.next()) {
				if (nLimit != -1) System.out.print(nrLine);
				System.out.print(">> ");
				ShowPrinter.printRow(System.out, rs, false);
				// Overwritten on every row, so the result is the SEQUENCE of the last row printed;
				// with descending order, that is the smallest in the batch.
				sequenceNr = rs.getInt("SEQUENCE");
				nrLine++;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			StringUtils.closeQuietly(rs);
			StringUtils.closeQuietly(ps);
		}
		return sequenceNr;
	}

	/**
	 * A failing isClosed is treated as open, so the caller goes on and any real error surfaces in
	 * its query.
	 */
	private static boolean isConnectionClosed(Connection sqlConnection) {
		try {
			return sqlConnection != null && sqlConnection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	public static void showMetadataGrid(Connection sqlConnection) {
		showMetadata(System.out, sqlConnection, OutputFormat.GRID);
	}

	/**
	 * A null format falls back to LABELS. Unlike showResults, this method passes false to the
	 * formatters and prints no elapsed time. Any SQL error is printed and yields 0 rows.
	 */
	public static int showMetadata(PrintStream out, Connection sqlConnection, OutputFormat outputFormat) {
		int nrRows = 0;
		ResultSet rs = null;
		if (outputFormat == null) outputFormat = OutputFormat.LABELS;
		
		try (PreparedStatement ps = sqlConnection.prepareStatement(columnMetadataQuery)) {
			ShowPrinter.printTitle(out, "METADATA", null);
			rs = ps.executeQuery();
			switch (outputFormat) {
			case GRID:
				nrRows = ColumnTypes.showGrid(out, rs, false);
				break;
			case TABS:
				nrRows = DelimitedFormat.showDelimited(out, rs, false, '\t');
				break;
			case COMMAS:
				nrRows = DelimitedFormat.showDelimited(out, rs, false, ',');
				break;
			case BARS:
				nrRows = DelimitedFormat.showDelimited(out, rs, false, '|');
				break;
			case NONE:
				nrRows = LabeledFormat.showLabeled(null, rs, false);
				break;
			default:
				nrRows = LabeledFormat.showLabeled(out, rs, false);
				break;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		} finally {
			StringUtils.closeQuietly(rs);
		}
		
		return nrRows;
	}

	/**
	 * Prints the CONTENT of the first row of _CONFIGURATION; an empty table prints nothing, and
	 * SQL errors such as a missing table are silently ignored.
	 */
	public static void showConfiguration(Connection sqlConnection) {
		try (Statement statement = sqlConnection.createStatement();
			 ResultSet rs = statement.executeQuery("SELECT TOP 1 CONTENT FROM _CONFIGURATION") ) {
			if (rs.next()) System.out.println(rs.getString(1));
		} catch (SQLException e) {
			;
		}
	}
	
	@Deprecated
	public static void deleteDatabaseFiles(String name, String databaseName) {
		// A null or empty name first cleans up "USER" files through recursion, then continues with
		// an empty name, so bare-suffix files such as ".log" are targeted too.
		if (name == null || name.length() == 0) {
			deleteDatabaseFiles("USER", databaseName);
			name = "";
		}
		String nameCaps = BasePhoenixConnection.normalizeDatabaseName(name);

		File f = new File(BasePhoenixConnection.databasePath(databaseName));
		// Logging is initialised before the logger is fetched; logbuilder stays null unless CONFIG
		// is loggable, which turns off the logging in deleteFile.
		SqlSession.initLogging("ddlogging.properties", "");
		Logger logger = Logger.getLogger("datadirect.cloud.adapter");
		LogBuilder logbuilder = null;
		if (logger.isLoggable(Level.CONFIG))
			logbuilder = new LogBuilder(logger);

		try {
			// File.delete removes only an empty directory, so a non-empty localhost directory
			// stays in place.
			File f2 = new File(f.getCanonicalFile() +"/localhost");
			if (f2.isDirectory()) {
				deleteFile(f2, logbuilder);				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The named files are removed before the directory itself, so that the directory can be
		// deleted once it is empty.
		if (f.isDirectory()) {
			deleteFilesFor(f, name, databaseName, logbuilder);
			deleteFilesFor(f, nameCaps, databaseName, logbuilder);
			deleteFile(f, logbuilder);
		}

		f = new File("debug");
		if (f.isDirectory()) {
			deleteFilesFor(f, name, databaseName, logbuilder);
			deleteFilesFor(f, nameCaps, databaseName, logbuilder);
		}

		f = new File(".");
		if (f.isDirectory()) {
			deleteFilesFor(f, name, databaseName, logbuilder);
			deleteFilesFor(f, nameCaps, databaseName, logbuilder);
		}
	}

	@Deprecated
	private static void deleteFile(File file, LogBuilder logbuilder) {
		// checked before deleting, as a deleted file is no longer a directory
		boolean isDirectory = file.isDirectory();
		// The short-circuit means a message is logged only when the file existed and the delete
		// succeeded.
		if (file.exists() && file.delete() && logbuilder != null) {
			logbuilder.startLogMessage();
			logbuilder.addLogPair(isDirectory ? "rmdir " : "del ", file.getAbsolutePath());
			logbuilder.log(Level.CONFIG, "show.rm");
		}
	}

	@Deprecated
	private static void deleteFilesFor(File directory, String name, String databaseName, LogBuilder logbuilder) {
		deleteFile(new File(directory, name + ".app.log"), logbuilder);
		deleteFile(new File(directory, name + ".config"), logbuilder);
		deleteFile(new File(directory, name + ".log"), logbuilder);
		deleteFile(new File(directory, name + ".properties"), logbuilder);
		deleteFile(new File(directory, name + ".script"), logbuilder);
		deleteFile(new File(directory, name + "." + databaseName.toUpperCase() + ".map"), logbuilder);
		deleteFile(new File(directory, name + "." + databaseName.toUpperCase() + ".native"), logbuilder);
		deleteFile(new File(directory, name + ".rest"), logbuilder);
		deleteFile(new File(directory, name + ".rest.bak"), logbuilder);

		File name_dir = new File(directory, name);
		if (name_dir.isDirectory()) {
			for (File file: name_dir.listFiles()) {
				// Each .tmp subdirectory is emptied of files for both the name and the
				// "<database>_Schema" prefix before the subdirectory itself is removed.
				if (file.isDirectory() && file.getName().endsWith(".tmp")) {
					deleteFilesFor(file, name, databaseName, logbuilder);
					deleteFilesFor(file, databaseName + "_Schema", databaseName, logbuilder);
					deleteFile(file, logbuilder);
				}
			}
			if (name.length() > 0)
				deleteFile(name_dir, logbuilder);
		}
	}
	
	/**
	 * A positive indentSpaces indents with that many spaces per level, a negative one with that
	 * many tabs, and zero writes one compact line. A PrintStream is written directly and gets a
	 * trailing newline when indenting; any other stream is wrapped and flushed but not closed.
	 */
	public static void printJson(OutputStream out, JsonNode jsonNode, int indentSpaces) {
		if (out instanceof PrintStream) {
			writeJsonNode((PrintStream) out, jsonNode, null, indentSpaces, 0);
			if (indentSpaces != 0) ((PrintStream) out).println();			
		} else {
			PrintStream ps = new PrintStream(out);
			writeJsonNode(ps, jsonNode, null, indentSpaces, 0);
			ps.flush();
		}
	}

	public static void printJsonText(OutputStream out, String json, int indentSpaces) throws IOException {
		JsonNode jsonNode = StringUtils.jsonMapper.readTree(json); // throws IOException
		printJson(out, jsonNode, indentSpaces);
	}

	/**
	 * Each nested value starts on a new line indented level*|indentSpaces| characters, and closing
	 * brackets align with their opener. With indentSpaces 2, {"a":[1]} becomes "{", then two
	 * spaces and "a":[, then four spaces and 1, then two spaces and ], then }.
	 */
	private static void writeJsonNode(PrintStream out, JsonNode jsonNode, String name, int indentSpaces, int level) {
		if (level > 0 && indentSpaces != 0) out.println();
		char[] spaces = new char[level * Math.abs(indentSpaces)];
		Arrays.fill(spaces, indentSpaces > 0 ? ' ' : '\t');
		out.print(spaces);
		if (name != null) {
			printQuoted(out, name);
			out.print(':');
		}
		if (jsonNode.isArray()) {
			out.print('[');
			// The flag is cleared after the first element, so commas go only between elements.
			boolean comma = true;
			for (JsonNode arrayElement: jsonNode) {
				if (comma)
					comma = false;
				else
					out.print(',');
				writeJsonNode(out, arrayElement, null, indentSpaces, level + 1);
			}
			if (indentSpaces != 0) out.println();
			out.print(spaces);
			out.print(']');
		} else if (jsonNode.isObject()) {
			out.print('{');
			boolean comma = true;
			for (Iterator<Map.Entry<String, JsonNode>> it = jsonNode.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> field = it.next();
				if (comma)
					comma = false;
				else
					out.print(',');
				writeJsonNode(out, field.getValue(), field.getKey(), indentSpaces, level + 1);
			}
			if (indentSpaces != 0) out.println();
			out.print(spaces);
			out.print('}');
		} else if (jsonNode.isNull()) {
			out.print("null");
		} else if (jsonNode.isTextual()) {
			printQuoted(out, jsonNode.asText());
		} else {
			// Numbers and booleans are printed unquoted through asText; only textual nodes and
			// field names go through printQuoted.
			out.print(jsonNode.asText());
		}
	}
}
