package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilStringStream;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ParameterList;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a parsed SQL statement.
 * This class provides top-level information about an SQL instruction,
 * bundling up parser stages and exposing the results.  Mostly this is
 * a wrapper for a parse tree.
 */

public final class SqlStatement
{
	private static String footprint = "$Revision$";

	public static final int FLAG_NONE = 0x00;										// set none of the parse flags
	/**
	 * Flags can be combined; FLAG_FOUR | FLAG_SIXTEEN is 20.
	 */
	public static final int FLAG_ONE = 0x01;
	public static final int FLAG_TWO = 0x02;
	public static final int FLAG_FOUR = 0x04;
	public static final int FLAG_EIGHT = 0x08;
	public static final int FLAG_SIXTEEN = 0x10;

	// recognised statement types
	public static final int TYPE_UNKNOWN = 0;		// initial state of this field
	public static final int TYPE_SELECT = 1;
	public static final int TYPE_CREATE = 2;
	public static final int TYPE_CALL = 3;
	public static final int TYPE_INSERT = 4;
	public static final int TYPE_UPDATE = 5;
	public static final int TYPE_DELETE = 6;

	// inputs
	private String sqlText;
	private int parseFlags;
	private boolean useEscape = false;
	private boolean forwardOnly = false;
	private boolean scrollable = false;


	// statement type
	private int type;

	// top-level node in the parse tree
	private SqlNode parseTree;

	// do we have a "WHERE" clause
	private boolean hasWhere = false;

	private boolean hasOutput = false;
	private ParameterList describeList;
	private SelectListParser selectList;

	private boolean isDistinct = false;

	ConnectionContext connectionContext;;

	boolean isForwardOnly() {
		return forwardOnly;
	}

	boolean isScrollable() {
		return scrollable;
	}

	// tokens in the source text
	private boolean hasMarkers = false;			// '{' found
	private boolean hasParameters = false;		// '?' found
	private boolean isReadOnly = false;
	private boolean readOnlyChecked = false;
	private int parameterCount = -1;
	// mark statement as having parts for batching
	private boolean fromParts = false;
	// batch data
	private ParameterList batchList;
	private int batchIndex = 0;
	class BatchEntry
	{
		String sqlText;
		int parseFlags;
	}
	// some exception instances for reuse
	private BaseExceptions exceptions;

	// tokens in the statement for INSERT and UPDATE
	private SqlNode whereNode;
	private SqlNode valuesNode;
	private SqlNode columnsNode;
	private SqlNode setNode;
	private ParameterList valueList;
	private int valueCount;
	private ParameterList columnList;
	private int columnCount;
	private SelectListParser setParser;
	private int setCount;
	private ParameterList paramNodes;
	private String columnsText;
	// names and aliases
	private ParameterList paramTable;

	/**
	 * Constructor for SqlStatement.
	 * Create and parse a statement from user-supplied text.  The objects provided include
	 * the ConnectionContext representing the connection-specific session state and the
	 * exception template.  Parsing is performed by this constructor.
	 * @param	sql					The source SQL text.
	 * @param	flags				Integer holding bit flags.
	 * @param	useEscape			Escape processing flag passed to the parser.
	 * @param	connectionContext	The session context information.
	 * @param	exceptions			The exception object containing pre-allocated instances.
	 * @throws	SQLException		On any parsing or syntax errors.
	 */
	public SqlStatement(String sql, int flags, boolean useEscape, ConnectionContext connectionContext, BaseExceptions exceptions) throws SQLException
	{
		// Any non-SQLException from parsing is wrapped, so callers only ever see SQLException.
		try
		{
			this.sqlText = sql;
			this.parseFlags = flags;
			this.useEscape = useEscape;
			this.connectionContext = connectionContext;
			this.exceptions = exceptions;
			parse();
		}
		catch (SQLException e)
		{
			throw e;
		}
		catch (Throwable t)
		{
			throw new SQLException(t);
		}
	}

	/**
	 * Constructor for SqlStatement which takes the new holder to hold the flags
	 */
	public SqlStatement(String sql, int flags, StatementFlags sf, ConnectionContext connectionContext, BaseExceptions exceptions) throws SQLException
	{
		try
		{
			this.sqlText = sql;
			this.parseFlags = flags;
			this.useEscape = sf.useEscape;
			this.forwardOnly = sf.forwardOnly;
			this.scrollable = sf.scrollable;
			this.connectionContext = connectionContext;
			this.exceptions = exceptions;
			parse();
		}
		catch (SQLException e)
		{
			throw e;
		}
		catch (Throwable t)
		{
			throw new SQLException(t);
		}
	}

	/**
	 * Used for creating a new statement from an existing one but with modified text
	 * @param	sql			Source SQL text
	 * @param	s			Parent statement
	 * @throws	SQLException
	 */
	public SqlStatement(String sql, SqlStatement s) throws SQLException
	{
		// Only the flags, escape setting, context and exceptions are taken from s. forwardOnly and
		// scrollable stay false. Unlike the first two constructors, non-SQL throwables are not
		// wrapped.
		this.sqlText = sql;
		this.parseFlags = s.parseFlags;
		this.useEscape = s.useEscape;
		this.connectionContext = s.connectionContext;
		this.exceptions = s.exceptions;
		parse();
	}

	/**
	 * Constructor for SqlStatement.
	 * Re-parses the previously supplied SQL text with new parseFlags.
	 * @param	s		Base statement
	 * @param	flags	New flags value
	 * @throws	SQLException
	 */
	public SqlStatement(SqlStatement s, int flags) throws SQLException
	{
		this.sqlText = s.sqlText;
		this.parseFlags = flags;
		this.useEscape = s.useEscape;
		this.connectionContext = s.connectionContext;
		this.exceptions = s.exceptions;
		parse();
	}

	/**
	 * Constructor used for new empty statements for use with batching.
	 * @param	exceptions			The exception object containing pre-allocated instances.
	 */
	public SqlStatement(boolean useEscape, ConnectionContext connectionContext, BaseExceptions exceptions) throws SQLException
	{
		// No text or tree is set here. Methods that read the tree need nextBatch to parse an entry
		// first.
		this.useEscape = useEscape;
		this.connectionContext = connectionContext;
		this.exceptions = exceptions;
		fromParts = true;
	}

	/**
	 * getConnectionContext - returns current session state
	 * @return ConnectionContext
	 */
	public ConnectionContext getConnectionContext() {
		return connectionContext;
	}

	/**
	 * setConnectionContext - set session state and bind to statement
	 * @param connectionContext ConnectionContext
	 */
	public void setConnectionContext(ConnectionContext connectionContext) {
		this.connectionContext = connectionContext;
	}

	/**
	 * Walk the parsed statement.
	 * @throws	SQLException				Passes any SQLExceptions found on to the caller
	 */
	public void execute() throws SQLException
	{
		IterativeTreeWalker tw = new IterativeTreeWalker();
		tw.setExceptions(exceptions);
		tw.walk(parseTree);
	}

	/**
	 * Parse the supplied OR created/modified SQL text.
	 * @throws SQLException
	 */
	void parse() throws SQLException
	{
		// Order matters here. parseMarkers builds the tree and sets hasMarkers and hasParameters.
		// Binding needs both the tree and hasMarkers. determineType reads the first keyword from
		// the tree.
		parseMarkers();
		if (connectionContext != null && hasMarkers)
		{
			ContextBinder cb = new ContextBinder();
			cb.bind(parseTree, connectionContext, exceptions);
		}
		// find if this is a select, create etc
		determineType();
		// parameterCount is only computed while it is still -1, so a later parse of the same
		// object keeps the earlier count.
		if (hasParameters)
		{
			// collect the parameter nodes
			getParameterCount();
		}
	}

	/**
	 * Move to next statement in batch after creating a parsed tree for that SQL
	 * @return	True when an entry was loaded.
	 */
	public boolean nextBatch() throws SQLException
	{
		// Each call parses and moves past one entry; once the list is used up, the call does
		// nothing and returns false.
		boolean flag = false;
		if (batchList != null && batchIndex < batchList.size())
		{
			BatchEntry be = (BatchEntry)batchList.get(batchIndex);
			sqlText = be.sqlText;
			parseFlags = be.parseFlags;
			parse();
			batchIndex++;
			flag = true;
		}
		return flag;
	}

	/**
	 * Does this Statement hold multiple parts?
	 * @return	Flag true if partial batch exists
	 */
	public boolean hasBatch()
	{
		return fromParts;
	}

	/**
	 * Return current size of statement's batch list
	 */
	public int batchSize()
	{
		return batchList.size();
	}

	/**
	 * Add a statement with parameters to the end of the statement batch list
	 * @param sql		SQL text to be added
	 * @param flags		Flags for the statement
	 */
	public void addBatch(String sql, int flags)
	{
		// The list is created on first use, and entries run in the order they were added.
		if (batchList == null)
			batchList = new ParameterList();
		BatchEntry be = new BatchEntry();
		be.sqlText = sql;
		be.parseFlags = flags;
		batchList.addItem(be);
	}

	/**
	 * Clear batch statements and reset to start of list
	 */
	public void clearBatch()
	{
		// Keeps the list object and empties it, so the next nextBatch starts again from index 0.
		if (batchList != null)
			batchList.truncate(0);
		batchIndex = 0;
	}


	public String getSql()
	{
		return sqlText;
	}

	/**
	 * Retrieve first keyword only - used for identifying statement type
	 * @return	First keyword
	 */
	public String getFirstKeyword() throws SQLException
	{
		try
		{
			SqlTextBuilder sb = new SqlTextBuilder();
			return sb.toSql(parseTree, true, exceptions);
		}
		catch (SQLException e)
		{
			throw e;
		}
	}

	/**
	 * Return the statement type [Select, Insert etc]
	 */
	public int getType()
	{
		return type;
	}
	// true if the tree holds a single command of type 1004 (or a command without children)
	public boolean isSimpleInsert()
	{
		// Requires FLAG_FOUR and a root of type 1001. More than one 1002 command returns false, as
		// does a command whose first child is not 1004. A command with no children passes.
		if ((parseFlags & SqlStatement.FLAG_FOUR) != 0)
		{
			if (parseTree.type == 1001)
			{
				SqlNode node = parseTree.getFirstChild();
				int numCommands = 0;
				while (node != null)
				{
					if (node.type == 1002)
					{
						numCommands++;
						if (numCommands > 1)
							return false;
						if (node.getFirstChild() != null && node.getFirstChild().type != 1004)
							return false;
					}
					node = node.getNextSibling();
				}
				return true;
			}
		}
		return false;
	}

	// true if the commands are of type 1003 and there is no WHERE clause
	public boolean isSimpleUpdate(boolean setOnly)
	{
		// With setOnly false, only the first 1002 command is checked. With setOnly true, every
		// command is checked and a second one returns false. Unlike isSimpleInsert, a command
		// without children fails. hasWhere is set only through setWhere.
		if ((parseFlags & SqlStatement.FLAG_TWO) != 0 || (parseFlags & SqlStatement.FLAG_FOUR) != 0)
		{
			if (parseTree.type == 1001)
			{
				SqlNode node = parseTree.getFirstChild();
				int numCommands = 0;
				while (node != null)
				{
					if (node.type == 1002)
					{
						numCommands++;
						if (numCommands > 1 && setOnly)
							return false;
						if (node.getFirstChild() == null)
							return false;
						if (node.getFirstChild().type != 1003)
							return false;
						if (!setOnly)
							break;
					}
					node = node.getNextSibling();
				}
				if (hasWhere)
					return false;
				return true;
			}
		}
		return false;
	}
	/**
	 * Check if statement is a call
	 * @return	True for a function or procedure call
	 */
	private boolean isCallStatement()
	{
		// A CALL needs exactly the chain 1001, then 1002, then 1006, then a first child of 8210 or
		// 8209; anything else is not a call.
		SqlNode node1 = parseTree;
		if (node1.type == 1001)
		{
			node1 = node1.getFirstChild();
			if (node1.type == 1002)
			{
				node1 = node1.getFirstChild();
				if (node1.type == 1006)
				{
					node1 = node1.getFirstChild();
					if (node1.type == 8210 || node1.type == 8209)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	// return SQL text built from the parse tree
	public String getTextWithoutMarkers()
	{
		try
		{
			SqlTextBuilder sb = new SqlTextBuilder();
			return sb.toSql(parseTree, false, exceptions);
		}
		catch (SQLException e)
		{
			// An error yields an empty string, not null.
			return "";
		}
	}

	// list for collecting parameter names
	ParameterNameCollector metaParser;

	// return a list of parameter names from the parse tree
	public List<String> getParameterNames()
	{
		try
		{
			// This collector is kept in metaParser, and getParameterTypes reuses it.
			metaParser = new ParameterNameCollector();
			return metaParser.collectNames(parseTree, false, exceptions);
		}
		catch (SQLException e)
		{
			return Collections.<String>emptyList();
		}
	}
	/**
	 * Write the SQL text to a StringStream.
	 * @param stream	StringStream destination
	 * @param enc		The character encoding in use
	 * @throws SQLException
	 */
	public void writeSql(UtilStringStream stream, CharConverter enc) throws SQLException
	{
		SqlTextBuilder sb = new SqlTextBuilder();
		sb.streamTo(parseTree, stream, enc, exceptions);
	}
	/**
	 * Build text for a SELECT statement
	 * @return	text or null if this is not a SELECT
	 * @throws	SQLException
	 */
	public String getCallName() throws SQLException
	{
		if (getType() != SqlStatement.TYPE_SELECT)
			return null;
		SqlTextBuilder sb = new SqlTextBuilder();
		return sb.toZeroRowSql(parseTree, exceptions);
	}

	/**
	 * Parse the given text into the statement's parse tree.
	 * @param sql				Fragment to be parsed
	 */
	void parseFrom(String sql) throws SQLException
	{
		selectList = new SelectListParser();
		selectList.parseInto(parseTree, sql, exceptions);
		// Cleared so that the next select-list access splits the changed tree again.
		selectList = null;
	}

	/**
	 * Set the pointer to the node storing the WHERE conditions
	 * @param	node
	 */
	void setWhereNode(SqlNode node)
	{
		whereNode = node;
	}

	/**
	 * Append parsed node to an existing WHERE clause
	 * @param	node	node to be added
	 */
	void appendWhereNode(SqlNode node)
	{
		whereNode.appendSibling(node);
	}

	void setValuesNode(SqlNode node)
	{
		columnsNode = node;
	}

	void setColumnsNode(SqlNode node)
	{
		valuesNode = node;
	}

	/**
	 * Set the pointer to the node storing the SET clause of UPDATE
	 * @param	node
	 */
	void setSetNode(SqlNode node)
	{
		setNode = node;
	}

	/**
	 * Return current direct text for WHERE clause
	 * @return	WHERE clause trimmed text or null
	 */
	public String getWhereClause()
	{
		String whereValue = null;
		try
		{
			if (whereNode != null)
			{
				SqlTextBuilder sb = new SqlTextBuilder();
				// null when there is no WHERE node or building the text fails; otherwise the text
				// is trimmed.
				whereValue = sb.toSql(whereNode, false, exceptions);
			}
		}
		catch (SQLException e)
		{
		}
		if (whereValue != null)
			whereValue = whereValue.trim();
		return whereValue;
	}

	/**
	 * Return the current direct text for the values, comma separated
	 * @return	Value text, "*" when there are no values, or null
	 */
	public String getValuesText()
	{
		try
		{
			// The lists and counts are built once and cached. Later edits to the tree are not seen
			// by this method, getColumnAt, getColumnCount or getSetValueAt.
			if (type != TYPE_INSERT || columnsNode == null)
			{
				return null;
			}
			if (valueList == null)
			{
				valueList = new ParameterList();
				valueCount = countNodes(valuesNode, valueList);
			}
			// A values node that yields no items returns "*" instead of an empty string.
			if (valueCount == 0)
			{
				return "*";
			}
			ParameterList plist = null;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < valueCount; i++)
			{
				sb.append(joinValues(getSubListEntry(valueList, i), null));
				if (i != valueCount-1)
					sb.append(',');
			}
			return sb.toString();
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	/**
	 * Return text from a specific column of an INSERT
	 * @param	column		One-based column number
	 * @return	Column name or null
	 */
	public String getColumnAt(int column)
	{
		try
		{
			if (type != TYPE_INSERT || columnsNode == null)
			{
				return null;
			}
			if (columnList == null)
			{
				columnList = new ParameterList();
				columnCount = countNodes(columnsNode, columnList);
			}
			if (column > columnCount)
			{
				return null;
			}
			return joinValues(getSubListEntry(columnList, column-1), null);
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	/**
	 * Return re-formated text for the column part of an INSERT
	 * This is in the form: "(" <ColumnName> [, <ColumnName>]... ")"
	 * @return	String or null
	 */
	public String getColumnsText()
	{
		if (type == SqlStatement.TYPE_INSERT)
		{
			if (columnsText != null)
			{
				return columnsText;
			}
			if (columnsNode != null)
			{
				int columns = getColumnCount();
				if (columns > 0)
				{
					StringBuilder colTxt = new StringBuilder("(");
					// Columns are one-based. Every column but the last ends with ',' and the last
					// gets ')', so three columns give "(A,B,C)". The result is cached in
					// columnsText.
					for (int i = 1; i < columns; i++)
					{
						String str = getColumnAt(i).trim();
						colTxt.append(str + ',');
					}
					colTxt.append(getColumnAt(columns).trim() + ')');
					columnsText = colTxt.toString();
					return columnsText;
				}
			}
		}
		return null;
	}

	/**
	 * Return the value for the item at the specified one-based position
	 * in the SET clause of an UPDATE, or in the values of an INSERT.
	 * @param	setPosition		One-based position
	 * @return					Value text or null
	 */
	public String getSetValueAt(int setPosition)
	{
		try
		{
			// check if we have an update statement
			if (type == TYPE_UPDATE)
			{
				// only do this once
				if (setNode != null && setParser == null)
				{
					setParser = new SelectListParser();
					setCount = setParser.countItems(setNode, exceptions);
				}
				// check if the user is out of range?
				if (setPosition <= setCount)
				{
					// count the items holding a node of type 1018 to locate the value position
					int equals = 0;
					int item = 0;
					ParameterList plist = null;
					// Only items containing a node of type 1018 are counted toward setPosition.
					// plist is cleared while the target is not yet reached, so running out of
					// items returns null instead of the last item. For example, with items "a=1"
					// and "b=2", position 2 returns "b".
					while (equals < setPosition && item < setCount)
					{
						plist = setParser.getItemAt(item);
						if (containsNodeType(plist, 1018))
						{
							equals++;
						}
						item++;
						// save it if we found it
						if (equals < setPosition)
							plist = null;
					}
					if (plist != null)
						return joinValues(plist, "=");
				}
				// assume we had an out of range error
				return null;
			}
			if (type != SqlStatement.TYPE_INSERT || columnsNode == null)
			{
				return null;
			}
			if (valueList == null)
			{
				valueList = new ParameterList();
				valueCount = countNodes(valuesNode, valueList);
			}
			if (columnList == null)
			{
				columnList = new ParameterList();
				columnCount = countNodes(columnsNode, columnList);
			}
			// walk the columns until we reach the requested offset
			int equals = 0;
			int column = 0;
			// check we are not out of range
			if (setPosition <= columnCount)
			{
				while (equals < setPosition)
				{
					ParameterList plist = getSubListEntry(columnList, column++);
					// are we beyond the end of columns
					if (plist == null)
						return null;
					if (containsNodeType(plist, 1018))
					{
						equals++;
					}
				}
			}
			// count is now corresponding offset into valuesNode
			if (column == 0)
			{
				return null;
			}
			else
			{
				// beyond the values: return the position as text
				if (column > valueCount)
					return Integer.toString(column);
				else
					return joinValues(getSubListEntry(valueList, column-1), null);
			}
		}
		catch (SQLException e)
		{
			return null;
		}
	}
	/**
	 * Scan for markers (curly braces) and JDBC parameters (question marks),
	 * then parse the SQL text into a tree.
	 * @throws	SQLException
	 */
	private void parseMarkers() throws SQLException
	{
		ParameterList paramList = null;

		int flags = 0;
		// tokens?
		hasParameters = hasQuestionMark();
		hasMarkers = hasBraceMarker();

		// Only FLAG_FOUR, FLAG_EIGHT and FLAG_SIXTEEN pass straight through as the same bits. 0x01
		// is set only when the text holds '?'. 0x02 is set only when it holds '{' and FLAG_FOUR or
		// FLAG_TWO is set.
		if ((parseFlags & SqlStatement.FLAG_FOUR) != 0)
		{
			flags |= 0x04;
		}
		if ((parseFlags & SqlStatement.FLAG_EIGHT) != 0)
		{
			flags |= 0x08;
		}
		if ((parseFlags & SqlStatement.FLAG_SIXTEEN) != 0)
		{
			flags |= 0x10;
		}

		if (hasParameters)
		{
			flags |= 0x01;
			paramNodes = new ParameterList();
		}

		if (hasMarkers)
		{
			if ((parseFlags & SqlStatement.FLAG_FOUR) != 0 || (parseFlags & SqlStatement.FLAG_TWO) != 0)
			{
				flags |= 0x02;
			}
		}
		SqlParser sp = new SqlParser(connectionContext, flags, useEscape);
		sp.bindStatement(this, exceptions);		// bind back to allow callbacks for values
		// produce an SQL parse tree
		parseTree = sp.parseText(sqlText, '"');
		// in case new markers were created by the above
		if (sp.markersFound)
		{
			hasMarkers = true;
		}
		paramTable = sp.paramTable;
	}
	/**
	 * Check the parse tree for disallowed nodes.  The check is done once and the result kept.
	 * @return	result of the check, false if it could not be done
	 */
	public boolean isReadOnlyStatement()
	{
		// The result is cached only when the check completes. After a failure, false is returned
		// and the next call retries.
		if (!readOnlyChecked)
		{
			try
			{
				DisallowedNodeChecker dnc = new DisallowedNodeChecker();
				isReadOnly = dnc.hasDisallowedNode(parseTree, exceptions);
				readOnlyChecked = true;
			}
			catch (SQLException e)
			{
			}
		}
		return isReadOnly;
	}
	/**
	 * Return the number of JDBC parameters.
	 * Scans JDBC parameters and builds a collection of parameter nodes if needed.  Each of the objects in
	 * this collection refers to an element in the parse tree.
	 * @return	number of parameters, minimum 0
	 */
	public int getParameterCount()
	{
		try
		{
			// -1 means not yet counted. On error 0 is returned and nothing is cached, so the next
			// call tries again.
			if (parameterCount == -1)
			{
				if (hasParameters)
				{
					paramNodes = new ParameterList();
					// use walker to scan for parameters and copy to list
					paramNodes = new ParameterNodeCollector().collect(parseTree, exceptions);
					parameterCount = (paramNodes == null) ? 0 : paramNodes.size();
				}
				else
					parameterCount = 0;
			}
			return parameterCount;
		}
		catch (SQLException e)
		{
			return 0;
		}
	}

	/**
	 * Get a list of the parameter types stored in a list of integers.  Arrays in the SQL are represented
	 * as an integer value larger than zero.
	 */
	public List<Integer> getParameterTypes()
	{
		try
		{
			if (hasParameters)
			{
				if (metaParser == null)
				{
					metaParser = new ParameterNameCollector();
				}
				return metaParser.collectTypes(parseTree, exceptions);
			}
		}
		catch (SQLException e) {}
		return Collections.<Integer>emptyList();
	}

	public List<ParameterList> getParameterArrays(ParameterRow pr)
	{
		try
		{
			if (hasParameters)
			{
				// prepare new list of arrays
				List<ParameterList> paramArrays = new ArrayList<ParameterList>();
				List<Integer> types = getParameterTypes();
				// create a list for each of the input parameters
				int position = 1;
				// Only positive type entries consume values from pr, taken in order from position
				// 1. For example, types [0, 3, 2] give a null entry, then a row holding pr values
				// 1 to 3, then a row holding values 4 and 5.
				for (int i = 0; i < types.size(); i++)
				{
					ParameterList arrayList = null;
					// is this entry an array type?
					if (types.get(i) > 0)
					{
						arrayList = new ParameterList();
						ParameterRow paramRow = new ParameterRow(types.get(i), exceptions, pr.connection);
						for (int j = 1; j <= types.get(i); j++)
						{
							paramRow.setValue(j, 1, pr.getValue(position++, 1));
						}
						// add single row to the list
						arrayList.add(paramRow);
					}
					// non array type: null entry
					paramArrays.add(arrayList);
				}
				return paramArrays;
			}
		}
		catch (SQLException e) {}
		return Collections.<ParameterList>emptyList();
	}
	/**
	 * Return count for a list of columns
	 * @return	Column count or zero
	 */
	public int getColumnCount()
	{
		try
		{
			if (type != TYPE_INSERT || columnsNode == null)
			{
				return 0;
			}
			if (columnList == null)
			{
				columnList = new ParameterList();
				columnCount = countNodes(columnsNode, columnList);
			}
			return columnCount;
		}
		catch (SQLException e)
		{
			return 0;
		}
	}

	/**
	 * Count number of top-level command nodes in a statement.
	 * @return					Count, minimum of 0
	 */
	public int countTopLevelNodes()
	{
		SqlNode node = parseTree.getFirstChild();
		int commands = 0;
		while (node != null)
		{
			if (node.type == 1002)
			{
				commands++;
			}
			node = node.getNextSibling();
		}
		return commands;
	}
	/**
	 * Assign a value to a parameter.
	 * @param	index	Zero-based index of parameter
	 * @param	value	Value text
	 */
	public void setParameterValue(int index, String value)
	{
		// paramNodes is non-null only when the text holds '?'. The index is zero-based into the
		// nodes collected by getParameterCount.
		if (paramNodes != null)
		{
			SqlNode node = (SqlNode)paramNodes.get(index);
			node.value = value;
		}
	}

	/**
	 * Return the value of the node preceding the parameter at the requested position
	 * @param index	Zero-based position of parameter
	 * @return Direct text value or null
	 */
	public String getParameterValue(int index)
	{
		String value = null;
		// parameterCount is still -1 until getParameterCount has run, so before that this always
		// returns null. Preceding siblings of type 1020 are skipped. null is returned when only
		// 1020 nodes precede the parameter.
		if (parameterCount > 0)
		{
			SqlNode node = (SqlNode)paramNodes.get(index);
			// advance to previous node not of type 1020
			node = node.getPreviousSibling();
			while (node != null)
			{
				if (node.type != 1020)
				{
					break;
				}
				node = node.getPreviousSibling();
			}
			if (node != null)
			{
				value = node.value;
			}
		}
		return value;
	}

	/**
	 * Determine what sort of statement has been received
	 * @return	true for SELECT-like and call statements
	 * @throws SQLException
	 */
	public boolean determineType() throws SQLException
	{
		boolean result = false;
		this.type = SqlStatement.TYPE_UNKNOWN;
		if (isCallStatement())
		{
			result = true;
			this.type = SqlStatement.TYPE_CALL;

		}
		else // do something else to determine type
		{
			// Matched in lower case against the first keyword text. "create table" is compared as
			// two words, and "from" is treated as an INSERT. Only select-like and call statements
			// return true.
			String otherValue = getFirstKeyword().toLowerCase();
			if (otherValue.equals("select") || otherValue.equals("with") || otherValue.equals("xquery") || otherValue.equals("values"))
			{
				result = true;
				type = TYPE_SELECT;
			}
			else if (otherValue.equals("create table"))
			{
				type = TYPE_CREATE;
			}
			else if (otherValue.equals("insert") || otherValue.equals("from"))
			{
				type = TYPE_INSERT;
			}
			else if (otherValue.equals("update"))
			{
				type = TYPE_UPDATE;
			}
			else if (otherValue.equals("delete"))
			{
				type = TYPE_DELETE;
			}
			else
				type = TYPE_UNKNOWN;
		}
		return result;
	}

	/**
	 * Count the parts for a create table statement.
	 * @return	-1 if this is not a create statement, 0 on error, else the count
	 */
	public int describeParameters()
	{
		// check we are some kind of create statement
		if (getType() != SqlStatement.TYPE_CREATE)
		{
			// -1 means not a CREATE and 0 means the count failed. describeList is rebuilt on every
			// call.
			return -1;
		}
		int count = 0;
		try
		{
			describeList = new ParameterList();
			count = countNodes(parseTree, describeList);
		}
		catch (SQLException e)
		{
			count = 0;
		}
		return count;
	}

	public ParameterList getDescribeList(int i)
	{
		try
		{
			if (describeList == null)
			{
				return null;
			}
			return getSubList(describeList, i);
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	public void setDescribeValue(int i, String s)
	{
		try
		{
			if (describeList != null)
			{
				setSubListValue(describeList, i, s);
			}
		}
		catch (SQLException e) {}
	}

	/**
	 * Collect nodes below the given node into the list
	 * @param node	Parse-tree node to be searched
	 * @param list	List object to collect the node references
	 * @return		Number of items collected
	 * @throws SQLException
	 */
	public int countNodes(SqlNode node, ParameterList list) throws SQLException
	{
		NodeCollector nc = new NodeCollector();
		// The collector is stored at index 0 of the list. getSubList, getSubListEntry and
		// setSubListValue read it back from there, so any list given to them must first have gone
		// through countNodes. A second call on the same list leaves the first collector at index
		// 0.
		list.addItem(nc);
		return nc.collect(node, exceptions);
	}

	/**
	 * Collect the nodes of the whole parse tree into the list
	 * @return	Number of items collected
	 */
	public int countParams(ParameterList list) throws SQLException
	{
		return countNodes(parseTree, list);
	}
	/**
	 * Retrieve a sub list.
	 * Sublists start at zero.
	 * @param	item			Position of the sub-list required
	 * @return	ParameterList	Requested collection or null
	 */
	public ParameterList getSubList(ParameterList list, int item) throws SQLException
	{
		ItemCollector nc = (ItemCollector)list.get(0);
		return nc.getItemList(item);
	}
	/**
	 * Retrieve the item at the given position
	 * @param	item	Position of the item required
	 * @return	ParameterList	Nodes of the item
	 */
	public ParameterList getSubListEntry(ParameterList list, int item) throws SQLException
	{
		ItemCollector nc = (ItemCollector)list.get(0);
		return nc.getItemAt(item);
	}
	/**
	 * Set a sub-list (single node) to a new value.
	 * Puts the supplied source SQL into the parse tree as a new set of nodes.
	 * @param list		Collection holding the parsed tree
	 * @param item		Item position to be modified
	 * @param value		New value for the data
	 */
	public void setSubListValue(ParameterList list, int item, String value) throws SQLException
	{
		ItemCollector nc = (ItemCollector)list.get(0);
		nc.setItemAt(item, value + " ", exceptions);
	}
	/**
	 * Get select list value in element format.
	 * @return	String holding re-formatted output
	 */
	public String getSelectListText()
	{
		StringBuilder sb = new StringBuilder();
		int count = 0;
		try
		{
			// A non-SELECT gives -1 and so an empty string; an error gives null. Element texts are
			// joined directly, and items are separated by ", ".
			count = countSelectItems();
			for (int i = 0; i < count; i++)
			{
				ParameterList item = getSelectItem(i);
				int elementCount = item.size();
				for (int j = 0; j < elementCount; j++)
				{
					sb.append((String)item.get(j));
				}
				if (i < count-1)
				{
					sb.append(", ");
				}
			}

		}
		catch (SQLException e)
		{
			return null;
		}
		return sb.toString();
	}
	/**
	 * Search the parse tree of a SELECT for the first node of type 1050
	 * @return	the node text or null
	 */
	protected String getFirstStringValue()
	{
		String name = null;
		SqlNode node = null;
		// only queries are searched
		if (getType() == SqlStatement.TYPE_SELECT)
		{
			NodeFinder pnc = new NodeFinder();
			try
			{
				node = pnc.findFirstOfType(parseTree, 1050, exceptions);
				if (node != null)
				{
					SqlTextBuilder sb = new SqlTextBuilder();
					name = sb.toSql(node, false, exceptions);
				}
			}
			catch (Exception e) {}
		}
		return name;
	}
	/**
	 * Split the SELECT list and return count of items found.
	 * @return	count of items, or -1 if this is not a SELECT
	 */
	public int countSelectItems() throws SQLException
	{
		if (getType() != SqlStatement.TYPE_SELECT)
		{
			return -1;
		}
		// split the select list
		selectList = new SelectListParser();
		return selectList.countItems(parseTree, exceptions);
	}
	/**
	 * Retrieve an item of the select list, splitting the list first if needed.
	 * @param	element		List element number
	 * @return	ParameterList of the requested select item
	 */
	public ParameterList getSelectItem(int element) throws SQLException
	{
		if (selectList == null)
		{
			if (countSelectItems() == -1)
				return null;
		}
		return selectList.getItemList(element);
	}
	/**
	 * Set a sub-list (single element) to a new value.
	 * Puts the supplied source SQL into the parse tree as a new set of elements.
	 * @param element		Item position to be modified
	 * @param value			New value for the data
	 */
	public void setSelectItem(int element, String value) throws SQLException
	{
		if (selectList == null)
		{
			if (countSelectItems() == -1)
				return;
		}
		selectList.setItemAt(element, value + " ", exceptions);
	}

	/**
	 * Check if the list holds the given string, ignoring case
	 */
	public boolean containsString(ParameterList list, String value)
	{
		int size = list.size();
		for (int i = 0; i < size; i++)
		{
			if (value.equalsIgnoreCase((String)list.get(i)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if the list holds a node of the given type
	 */
	public boolean containsNodeType(ParameterList list, int nodeType)
	{
		int size = list.size();
		for (int i = 0; i < size; i++)
		{
			if (nodeType == ((SqlNode)list.get(i)).type)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Join the values of the nodes in the list, stopping at a node with the given value
	 * @param list			Nodes to be joined
	 * @param stopValue		Value that ends the text, or null
	 * @return				Joined text
	 */
	public String joinValues(ParameterList list, String stopValue)
	{
		StringBuilder sb = new StringBuilder();
		int size = list.size();
		for (int i = 0; i < size; i++)
		{
			SqlNode node = (SqlNode)list.get(i);
			if (node.value != null)
			{
				if (stopValue != null && stopValue.equals(node.value))
				{
					break;
				}
				sb.append(node.value);
			}
		}
		return sb.toString();
	}

	/**
	 * Build the table name of a SELECT from its tokens.
	 * @param addSpaces		Add spaces between name parts instead of stopping
	 * @param connection	Connection used for name conversion
	 * @return	Table name, or null if there is none or more than one table
	 */
	public String getTableName(boolean addSpaces, BaseConnection connection) throws SQLException
	{
		String name = null;
		if (getType() == SqlStatement.TYPE_SELECT)
		{
			TableTokenCollector collector = new TableTokenCollector();
			collector.collect(parseTree, exceptions);
			int tokenCount = collector.getTokenCount();
			if (tokenCount > 0)
			{
				name = "";
				boolean append = true;
				int parity = 1;
				boolean inParens = false;
				// Name parts sit at even positions and separators ('.' or ':') at odd ones. If a
				// separator shows up at an even position, the parity flips to 0. A non-separator
				// token at the parity position ends the name, or gets a space if addSpaces is set.
				// For example, tokens SCHEMA . TAB T give "SCHEMA.TAB", or "SCHEMA.TAB T" with
				// addSpaces.
				for (int i = 0; i < tokenCount; i++)
				{
					String token = collector.getToken(i);
					char first = token.charAt(0);
					if (i % 2 == 0 && (first == '.' || first == ':'))
					{
						parity = 0;
					}
					if (i % 2 == parity && first != '.' && first != ':')
					{
						if (addSpaces)
							name = name + " ";
						else
							append = false;
					}
					// An opening parenthesis as the very first token does not set inParens.
					if (i > 0 && first == '(')
						inParens = true;
					else if (first == ')')
						inParens = false;
					// a comma outside parentheses means more than one table
					if (!inParens && first == ',')
					{
						name = null;
						break;
					}
					// Once append turns false it stays false for the rest of the loop. The comma
					// check above still runs, so a later top-level comma still yields null.
					if (append)
					{
						if (name.length() > 0 && ".: (,".indexOf(name.charAt(name.length() - 1)) < 0
								&& ".: ),".indexOf(first) < 0)
						{
							name = name + " ";
						}
						name = name + token;
					}
				}
			}
		}
		// This conversion also runs for non-SELECT statements, and whenever the loop left name
		// null.
		if (connection.nameMappingMode == 1)
			return QualifiedName.normalizeCase(name, connection);
		return name;
	}

	public String getTableName(BaseConnection connection) throws SQLException
	{
		return getTableName(false, connection);
	}

	/**
	 * Check if a SELECT holds a node of the given type
	 */
	protected boolean hasSelectNode(int nodeType)
	{
		boolean found = false;
		if (getType() == SqlStatement.TYPE_SELECT)
		{
			NodeFinder finder = new NodeFinder();
			try
			{
				if (finder.findFirstOfType(parseTree, nodeType, exceptions) != null)
					found = true;
			}
			catch (SQLException e) {}
		}
		return found;
	}

	public boolean isDistinctQuery()
	{
		return isDistinct;
	}

	void setDistinct(boolean distinct)
	{
		isDistinct = distinct;
	}

	public boolean hasWhereClause()
	{
		return hasWhere;
	}

	public void setOutput(boolean output)
	{
		hasOutput = output;
	}

	public boolean hasOutput()
	{
		return hasOutput;
	}

	void setWhere(boolean where)
	{
		hasWhere = where;
	}

	public boolean hasClause1010()
	{
		return hasSelectNode(1010);
	}

	/**
	 * Check for a WHERE condition, by text for unknown and INSERT statements,
	 * else by a node of type 1009 with children
	 */
	public boolean hasWhereCondition()
	{
		boolean found = false;
		switch (getType())
		{
			case TYPE_UNKNOWN:
			case TYPE_INSERT:
				// Matches "where" anywhere in the text, ignoring case. For the parsed types, a
				// 1009 node must exist and have at least one child.
				found = sqlText.toLowerCase().indexOf("where") != -1;
				break;
			case TYPE_SELECT:
			case TYPE_UPDATE:
			case TYPE_DELETE:
			{
				NodeFinder finder = new NodeFinder();
				try
				{
					SqlNode node = finder.findFirstOfType(parseTree, 1009, exceptions);
					if (node != null && node.firstChild != null)
						found = true;
				}
				catch (SQLException e) {}
				break;
			}
			case TYPE_CREATE:
			case TYPE_CALL:
				found = false;
				break;
			default:
				break;
		}
		return found;
	}

	public boolean hasClause1013()
	{
		return hasSelectNode(1013);
	}

	public boolean hasClause1011()
	{
		return hasSelectNode(1011);
	}

	public boolean hasClause1012()
	{
		return hasSelectNode(1012);
	}

	/**
	 * Return a flag if one of the arguments, or "?", matches in the Select list
	 * @param	strings		Array of names to be checked
	 * @return	true if found, false if not
	 */
	public boolean hasMatchingParameter(String[] strings) throws SQLException
	{
		if (strings == null)
			return false;
		// For a non-SELECT the count is -1 and the loop does not run. Any "?" item matches as long
		// as strings is non-empty; an empty array gives false.
		int count = countSelectItems();
		for (int i = 0; i < count; i++)
		{
			ParameterList plist = getSelectItem(i);
			// search for name or ?
			for (int j = 0; j < strings.length; j++)
			{
				if (containsString(plist, strings[j]) || containsString(plist, "?"))
				{
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Use this to determine if the SELECT is a SELECT DISTINCT.
	 * @return	true if the first select item contains "DISTINCT"
	 * @throws	SQLException
	 */
	public boolean isDistinctSelect() throws SQLException
	{
		// countSelectItems returns -1 for a non-SELECT, so this is false.
		if (countSelectItems() > 0 && containsString(getSelectItem(0), "DISTINCT"))
			return true;
		return false;
	}

	/**
	 * Scan text for a question mark
	 * @return	Flag - true is '?' found
	 */
	private boolean hasQuestionMark()
	{
		if (sqlText.indexOf('?') == -1)
			return false;
		return true;
	}

	/**
	 * Scan for a curly brace
	 * @return	Flag - true if '{' found
	 */
	private boolean hasBraceMarker()
	{
		if (sqlText.indexOf('{') == -1)
			return false;
		return true;
	}

	/**
	 * Retrieve the columns described by the parse tree.
	 * @return	ParameterList describing the columns
	 */
	public ParameterList getSelectColumns()
	{
		return new DescribeColumnCollector().getDescribeColumns(parseTree, exceptions);
	}

	/**
	 * Retrieve name and alias for each of the tables referenced in the SELECT.
	 * @return	List of QualifiedName or null if no tables found
	 */
	public ParameterList getParameterDetails()
	{
		try
		{
			// check we are some kind of select statement
			if (getType() != SqlStatement.TYPE_SELECT)
			{
				return null;
			}
			if (paramTable == null)
			{
				// re-parse with other flags to collect the tables
				SqlStatement s = new SqlStatement(this, 20);
				paramTable = s.paramTable;
			}
			if (paramTable == null || paramTable.size() <= 0)
			{
				return null;
			}
			ParameterList resultArray = new ParameterList();
			int tableCount = paramTable.size();
			for (int i = 0; i < tableCount; i++)
			{
				QualifiedName tableName = new QualifiedName();
				// Each paramTable entry is an Object[]. Index 0 is the name node, whose children
				// are the name parts. Index 1 is the alias node, or null.
				SqlNode node = (SqlNode)((Object[])paramTable.get(i))[0];
				SqlNode child = node.firstChild;
				while (child != null)
				{
					tableName.addPart(child.value);
					child = child.nextSibling;
				}
				SqlNode aliasNode = (SqlNode)((Object[])paramTable.get(i))[1];
				if (aliasNode != null)
					tableName.setAlias(aliasNode.value);
				resultArray.add(tableName);
			}
			return resultArray;
		}
		catch (SQLException e)
		{
			return null;
		}
	}
	/**
	 * Get column tokens for each of the columns in a simple SELECT
	 */
	public SelectTokens[] getColumnDescriptors()
	{
		// check we are some kind of select statement
		if (getType() != SqlStatement.TYPE_SELECT)
		{
			return null;
		}
		try
		{
			int size = countSelectItems();
			// null for a non-SELECT or an empty select list.
			if (size <= 0)
			{
				return null;
			}
			SelectTokens[] tokenList = new SelectTokens[size];
			for (int i = 0; i < size; i++)
			{
				tokenList[i] = new SelectTokens(getSelectItem(i));
			}
			return tokenList;
		}
		catch (SQLException e)
		{
			return null;
		}
	}

	/**
	 * Find if this is a SELECT, CALL, INSERT, UPDATE or DELETE statement.
	 * @return flag
	 */
	public boolean isDataStatement()
	{
		boolean flag = false;
		switch (type)
		{
			case TYPE_SELECT:
			case TYPE_DELETE:
			case TYPE_INSERT:
			case TYPE_UPDATE:
			case TYPE_CALL:
				flag = true;
				break;
		}
		return flag;
	}
	/**
	 * Helper class to group one or more booleans fields together
	 */
	public static class StatementFlags
	{
		boolean useEscape;
		boolean forwardOnly;
		boolean scrollable;

		/**
		 * Arguments are in the order useEscape, forwardOnly, scrollable.
		 */
		public StatementFlags(boolean ue, boolean fo, boolean sc)
		{
			useEscape = ue;
			forwardOnly = fo;
			scrollable = sc;
		}
	}
}
