/*
 * Parses one SQL text into a SqlNode tree with SqlParser, binds brace escapes through Binder when
 * a connection context is present, sets a statement type and counts '?' parameters, all during
 * construction. The remaining methods walk the root tree through helper visitors to render text,
 * list INSERT columns and values, read UPDATE SET rows, read SELECT fields and test for clauses.
 * Some results are cached in fields (parameterCount, columnNodes, valueNodes, valuesCache,
 * setClauses, literalOnly). The parser receives this object through setStatement, and
 * package-private setters such as setWhereClause and setValuesTree hold subtrees that the getters
 * later read. In batch mode no text is parsed at construction: addBatch queues texts and nextBatch
 * reparses each one in turn.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.Transliterator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilStringStream;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SqlStatement
{
	private static String footprint = "$Revision$";
									  
    /**
     * Caller option bits, combined with '|'. initFlags passes bits 4, 8 and 16 to the parser
     * unchanged, while parser bits 1 and 2 are derived from the text itself.
     */
    public final static int FLAG_NONE = 0;
    public final static int FLAG_PARAMS = 1;
    public final static int FLAG_BRACES = 2;
    public final static int FLAG_OPT_4 = 4;
    public final static int FLAG_OPT_8 = 8;
    public final static int FLAG_OPT_16 = 16;
	/**
	 * Statement kinds assigned by detectType; TYPE_OTHER is the default when no keyword matches.
	 */
	public final static int TYPE_OTHER = 0;
    public final static int TYPE_SELECT = 1;
    public final static int TYPE_CREATE = 2;
    public final static int TYPE_CALL =	3;
    public final static int TYPE_INSERT = 4;
    public final static int TYPE_UPDATE = 5;
    public final static int TYPE_DELETE = 6;
    
    private String		sql;
    private boolean		grouped = false;
    private boolean 	ordered = false;
    private boolean		aggregated = false;
    /**
     * When non-null and the text has braces, parse runs Binder over the tree with this context.
     */
    ConnectionContext	connectionContext;
    ColumnNameCollector columnCollector;
    private int			flags;
    private boolean		quoteIdentifiers = false;
    private boolean		useCache = false;
	private boolean		strictMode = false;
	private int			type;

	boolean getUseCache() {
		return useCache;
	}

	boolean getStrictMode() {
		return strictMode;
	}

	private SqlNode		root;
	private ParseNodeList whereNodes;
	private FieldListParser fieldList;
	private boolean		hasBraces = false;
	private boolean		hasParams = false;
	/**
	 * Cached result of hasAggregate, valid only while literalChecked is true; nextBatch clears
	 * that flag.
	 */
	private boolean		literalOnly = false;
	private boolean		literalChecked = false;
	/**
	 * -1 means not yet computed; getParameterCount fills it in and nextBatch resets it.
	 */
	private int			parameterCount = -1;
	private boolean		batchMode = false;
	/**
	 * Holds BatchEntry objects queued by addBatch; batchIndex is the next entry nextBatch will
	 * parse.
	 */
	private ParseNodeList batch;

	/**
	 * One queued statement text and the flags it is parsed with.
	 */
	class BatchEntry
	{
		String sql;
		int flags;
	}

	private int			batchIndex = 0;
	private BaseExceptions exceptions;
	private SqlNode		whereClause;
	private SqlNode		selectList;
	private SqlNode		valuesTree;
	private SqlNode		setTree;
	private ParseNodeList columnNodes;
	private int			columnCount;
	private ParseNodeList valueNodes;
	private int			valueCount;
	private FieldListParser setClauses;
	private int			setCount;
	private ParseNodeList paramNodes;
	/**
	 * Text built by getValuesClause, returned as is on later calls until nextBatch clears it.
	 */
	private String		valuesCache;
	/**
	 * Set from the parser; getAssignments reads each entry as an Object[] with a field node at [0]
	 * and an alias node (or null) at [1].
	 */
	private ParseNodeList parseResults;
	
    public SqlStatement(String sql, int flags, boolean quoteIdentifiers,
	  ConnectionContext connectionContext, BaseExceptions exceptions)
		throws SQLException
    {
		// Any failure that is not already an SQLException is wrapped in one, so callers only have
		// to handle SQLException.
		try {
			this.sql = sql;
			this.flags = flags;
			this.quoteIdentifiers = quoteIdentifiers;
			this.connectionContext = connectionContext;
			this.exceptions = exceptions;
			parse();
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new SQLException(e);
		}
    }

    public SqlStatement(String sql, int flags, Options options,
	  ConnectionContext connectionContext, BaseExceptions exceptions)
		throws SQLException
    {
		try {
			this.sql = sql;
			this.flags = flags;
			// Unlike the boolean constructor, this one also takes useCache and strictMode, which
			// otherwise stay false.
			quoteIdentifiers = options.quoteIdentifiers;
			useCache = options.useCache;
			strictMode = options.strictMode;
			this.connectionContext = connectionContext;
			this.exceptions = exceptions;
			parse();
		}
		catch (SQLException e) {
			throw e;
		}
		catch (Throwable e) {
			throw new SQLException(e);
		}
	}

    /**
     * Reuses flags, quoting, context and exception helper from another statement to parse new
     * text. useCache and strictMode stay false, and exceptions other than SQLException are not
     * wrapped here.
     */
    public SqlStatement(String sql, SqlStatement other)
		throws SQLException
	{
 		this.sql = sql;
		flags = other.flags;
		quoteIdentifiers = other.quoteIdentifiers;
		connectionContext = other.connectionContext;
		exceptions = other.exceptions;
		parse();
    }

    /**
     * Reparses the same text under different flags; getAssignments uses this to get parseResults
     * with FLAG_OPT_4 and FLAG_OPT_16 set.
     */
    public SqlStatement(SqlStatement other, int flags)
		throws SQLException
	{
 		sql = other.sql;
		this.flags = flags;
		quoteIdentifiers = other.quoteIdentifiers;
		connectionContext = other.connectionContext;
		exceptions = other.exceptions;
		parse();
    }

    /**
     * Batch constructor: no text is parsed, so root stays null until nextBatch loads the first
     * queued entry. Tree-reading methods must wait until then.
     */
    public SqlStatement(boolean quoteIdentifiers, ConnectionContext connectionContext,
	  BaseExceptions exceptions)
		throws SQLException
	{
		this.quoteIdentifiers = quoteIdentifiers;
		this.connectionContext = connectionContext;
		this.exceptions = exceptions;
		batchMode = true;
    }
    
    public ConnectionContext getConnectionContext()
    {
    	return connectionContext;
    }
    
    public void setConnectionContext(ConnectionContext connectionContext)
    {
    	this.connectionContext = connectionContext;
    }

	public void renderTree()
		throws SQLException
	{
		IterativeTraverser traverser = new IterativeTraverser();
		traverser.setExceptions(exceptions);
		traverser.traverseIterative(root);
	}

    /**
     * Order matters: initFlags builds the tree and may set hasBraces from the parser, Binder needs
     * that tree, and detectType renders the tree to classify it.
     */
    void parse()
		throws SQLException
    {
		initFlags();
		if (connectionContext != null && hasBraces) {
			Binder binder = new Binder();
			binder.bind(root, connectionContext, exceptions);
		}
		detectType();
    	if (hasParams) {
	    	// Computed eagerly so that paramNodes is filled before setParameter or
	    	// getParameterValue are called.
	    	getParameterCount();
    	}
    }

	/**
	 * Loads and parses the next queued entry; returns false when nothing was queued or every entry
	 * has already been used. clearBatch restarts from the first entry.
	 */
	public boolean nextBatch()
		throws SQLException
	{
		boolean result = false;

		// parse() rebuilds the tree but does not clear values cached by the getters, such as
		// parameterCount, valueNodes, columnNodes and valuesCache, so they are reset here.
		if (batch != null && batchIndex < batch.size()) {
			BatchEntry entry = (BatchEntry)batch.get(batchIndex);
			sql = entry.sql;
			flags = entry.flags;
			parameterCount = -1;
			valuesCache = null;
			columnNodes = null;
			valueNodes = null;
			setClauses = null;
			literalChecked = false;
			parse();
			batchIndex++;
			result = true;
		}
		return result;
	}

	public boolean getBatchMode()
	{
		return batchMode;
	}

	public int getBatchSize()
	{
		return batch.size();
	}

	/**
	 * Entries are stored as text only; they are parsed when nextBatch reaches them, so a parse
	 * error shows up then.
	 */
	public void addBatch(String sql, int flags)
	{
		if (batch == null) {
			batch = new ParseNodeList();
		}
		BatchEntry entry = new BatchEntry();
		entry.sql = sql;
		entry.flags = flags;
		batch.addItem(entry);
	}

	/**
	 * Empties the queue and rewinds the index so that the next addBatch starts a new batch.
	 */
	public void clearBatch()
	{
		if (batch != null) {
			batch.truncate(0);
		}
		batchIndex = 0;
	}

    public String getSql()
    {
		return sql;
    }
    
    /**
     * Renders with the second argument true; detectType lower-cases this result and compares it
     * with keywords such as "select".
     */
    public String buildSql()
		throws SQLException
    {
        try {
			SqlTextBuilder builder = new SqlTextBuilder();
			return builder.toSql(root, true, exceptions);
        }
        catch (SQLException e) {
			throw e;
        }
    }
    
	public int getType()
	{
		return type;
	}
	
	/**
	 * True only under FLAG_OPT_4 and when root is type 1001. Among root's children, at most one
	 * may be type 1002, and if that child has a first child it must be type 1004. A root with no
	 * type 1002 children also returns true.
	 */
	public boolean isSingleItemSelect()
    {
		if ((flags & SqlStatement.FLAG_OPT_4) != 0) {
			if (root.type == 1001) {
				SqlNode child = root.getFirstChild();
				int itemCount = 0;
				while (child != null) {
					if (child.type == 1002) {
						if (++itemCount > 1) {
							return false;
						}
						if (child.getFirstChild() != null &&
							child.getFirstChild().type != 1004)
						{
							return false;
						}
					}
					child = child.getNextSibling();
				}
				return true;
			}
		}

		return false;
    }

	/**
	 * Under FLAG_BRACES or FLAG_OPT_4 with a type 1001 root, each checked type 1002 child needs a
	 * first child of type 1003. With allowMultiples false only the first such child is checked;
	 * with it true, a second one returns false. A grouped statement always returns false.
	 */
	public boolean isSingleTableRef(boolean allowMultiples)
	{
		if ((flags & (SqlStatement.FLAG_BRACES | SqlStatement.FLAG_OPT_4)) != 0) {
			if (root.type == 1001) {
				SqlNode child = root.getFirstChild();
				int itemCount = 0;
				while (child != null) {
					if (child.type == 1002) {
						if (++itemCount > 1) {
							if (allowMultiples) {
								return false;
							}
						}
						if (child.getFirstChild() == null) {
							return false;
						}
						if (child.getFirstChild().type != 1003) {
							return false;
						}
						if (!allowMultiples) {
							break;
						}
					}
					child = child.getNextSibling();
				}
				if (grouped) {
					return false;
				}
				return true;
			}
		}

		return false;
	}

    /**
     * Follows the first-child chain 1001, 1002, 1006 and matches 8210 or 8209 at the next level;
     * detectType then sets TYPE_CALL.
     */
    private boolean isSpecialStatement()
	{
		if (root.type == 1001) {
			SqlNode child = root.getFirstChild();
			if (child.type == 1002) {
				SqlNode child2 = child.getFirstChild();
				if (child2.type == 1006) {
					SqlNode child3 = child2.getFirstChild();
					if (child3.type == 8210 ||
						child3.type == 8209)
					{
						return true;
					}
				}
			}
		}
		return false;
    }

	/**
	 * A rendering failure yields an empty string rather than an exception.
	 */
	public String getSqlText()
	{
		try {
	        SqlTextBuilder builder = new SqlTextBuilder();
            return builder.toSql(root, false, exceptions);
		} catch (SQLException ignored) {};
		return "";
	}

 	/**
 	 * Replaces columnCollector on each call; getParameterTypes reuses whichever instance exists.
 	 * Failure gives an empty list.
 	 */
 	public List<String> getColumnNames()
	{
		try {
			columnCollector = new ColumnNameCollector();
			return columnCollector.collectColumnNames(root, false, exceptions);
		} catch (SQLException ignored) {};
		return Collections.emptyList();
	}

    public void writeSql(UtilStringStream stream, Transliterator transliterator)
		throws SQLException
    {
		SqlTextBuilder builder = new SqlTextBuilder();
		builder.renderToStream(root, stream, transliterator, exceptions);
    }

	/**
	 * Returns null for anything other than TYPE_SELECT.
	 */
	public String getTableName()
		throws SQLException
	{
		if (getType() == TYPE_SELECT) {
			SqlTextBuilder builder = new SqlTextBuilder();			
            return builder.toEmptyWhereSql(root, exceptions);
		}
		return null;
	}

	void parseFieldList(String expr)
		throws SQLException
	{
		// fieldList is cleared afterwards, so the next getFieldNodes or setFieldValue call
		// recounts through getFieldCount.
		fieldList = new FieldListParser();
		fieldList.parse(root, expr, exceptions);
		fieldList = null;
	}

	void setWhereClause(SqlNode node)
	{
		whereClause = node;
	}

	/**
	 * Expects setWhereClause to have been called first, since it appends to that node.
	 */
	void addWhereCondition(SqlNode node)
	{
		whereClause.appendChild(node);
	}

	void setValuesTree(SqlNode tree)
	{
		valuesTree = tree;
	}

	void setSelectList(SqlNode tree)
	{
		selectList = tree;
	}

	void setSetTree(SqlNode tree)
	{
		setTree = tree;
	}

	/**
	 * Null when no WHERE node was recorded or rendering fails; otherwise the rendered text,
	 * trimmed.
	 */
	public String getWhereText()
	{
		String result = null;
	
		try {
			if (whereClause != null) {
				SqlTextBuilder builder = new SqlTextBuilder();
				result = builder.toSql(whereClause, false, exceptions);
			}
		}
		catch (SQLException e) {
		}

		if (result != null) {
			result = result.trim();
		}
		
		return result;
	}

	/**
	 * INSERT only. Column nodes from selectList are collected once and cached. No columns gives
	 * "*"; otherwise each column's joined values are separated by commas with no spaces, e.g.
	 * columns a and b give "a,b".
	 */
	public String getColumnList()
	{
		try {
			if (type != TYPE_INSERT || valuesTree == null) {
				return null;
			}
			if (columnNodes == null) {
				columnNodes = new ParseNodeList();
				columnCount = collectNodes(selectList, columnNodes);
			}
			if (columnCount == 0) {
				return "*";
			}
			String separator = null;
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < columnCount; i++) {
				result.append(joinValues(getChildValues(columnNodes, i), separator));
				if (i != (columnCount - 1)) {
					result.append(',');
				}
			}
			return result.toString();
		}
		catch (SQLException e) {
		}
		
		return null;
	}

	/**
	 * index is 1-based and becomes 0-based for getChildValues; the value list is collected once
	 * and cached.
	 */
	public String getValueText(int index)
	{
		try {
			if (type != TYPE_INSERT || valuesTree == null) {
				return null;
			}
			if (valueNodes == null) {
				valueNodes = new ParseNodeList();
				valueCount = collectNodes(valuesTree, valueNodes);
			}
			if (index > valueCount) {
				return null;
			}
			return joinValues(getChildValues(valueNodes, index - 1), null);
		}
		catch (SQLException e) {
		}
		
		return null;
	}

	/**
	 * Builds "(v1,v2,...)" from trimmed value texts for positions 1 to getColumnCount. For
	 * example, values " 1 " and "x" give "(1,x)". Null when not an INSERT or there are no values.
	 */
	public String getValuesClause()
	{
		if (type == SqlStatement.TYPE_INSERT) {
			if (valuesCache != null) {
				return valuesCache;
			}
			if (valuesTree != null) {
				int count = getColumnCount();
				if (count > 0) {
					StringBuilder sb = new StringBuilder("(");
					for (int i = 1; i < count; i++) {
						String value = getValueText(i).trim();
						sb.append(value + ',');
					}
					sb.append(getValueText(count).trim() + ')');
					valuesCache = sb.toString();
					return valuesCache;
				}
			}
		}
		return null;
	}

	/**
	 * For UPDATE, returns the text before "=" in the index-th (1-based) SET row that holds a type
	 * 1018 node. For INSERT, it finds the value position holding the index-th such node and maps
	 * it to a column.
	 */
	public String getValueAt(int index)
	{
		try {
			if (type == SqlStatement.TYPE_UPDATE) {
				if (setTree != null && setClauses == null) {
					setClauses = new FieldListParser();
					setCount = setClauses.count(setTree, exceptions);
				}
				if (index <= setCount) {
					int count = 0;
					int i = 0;
					ParseNodeList row = null;
					// Example: rows r0 (no 1018), r1, r2 (both with 1018) and index 2. r0 is
					// skipped, r1 makes count 1 and is dropped, r2 makes count 2 and ends the
					// loop, so r2 is joined.
					while (count < index && i < setCount) {
						row = setClauses.getValueRow(i);
						if (containsType(row, 1018)) {
							count++;
						}
						i++;
						if (count < index) {
							row = null;
						}
					}
					if (row != null) {
						return joinValues(row, "=");
					}
				}
				return null;
			}
			else if (type != SqlStatement.TYPE_INSERT || valuesTree == null) {
				return null;
			}
			if (columnNodes == null) {
				columnNodes = new ParseNodeList();
				columnCount = collectNodes(selectList, columnNodes);
			}
			if (valueNodes == null) {
				valueNodes = new ParseNodeList();
				valueCount = collectNodes(valuesTree, valueNodes);
			}
			// count ends as the 1-based position of the matching value. For example, values (1, X,
			// Y) with X and Y holding 1018 and index 2 give count 3; with only two columns the
			// result is "3", otherwise the third column's text.
			int count = 0;
			int matched = 0;
			if (index <= valueCount) {
				while (matched < index) {
					ParseNodeList nodes = getChildValues(valueNodes, count++);
					if (nodes == null) {
						return null;
					}
					if (containsType(nodes, 1018)) {
						matched++;
					}
				}
			}
			if (count == 0) {
				return null;
			}
			if (count > columnCount) {
				return Integer.toString(count);
			}
			return joinValues(getChildValues(columnNodes, count - 1), null);
		}
		catch (SQLException e) {
		}
		return null;
	}

	private void initFlags()
		throws SQLException
	{
		// Scanner bit 1 is set when the text contains '?', and bit 2 when it contains '{' and
		// FLAG_OPT_4 or FLAG_BRACES is set. Bits 4, 8 and 16 copy the caller's flags.
		int scannerFlags = 0;
		
		hasParams = hasParamMarker();
		hasBraces = hasBraceEscape();
		if ((flags & SqlStatement.FLAG_OPT_4) != 0) {
			scannerFlags |= 4;
		}
		if ((flags & SqlStatement.FLAG_OPT_8) != 0) {
			scannerFlags |= 8;
		}
		if ((flags & SqlStatement.FLAG_OPT_16) != 0) {
			scannerFlags |= 16;
		}
		if (hasParams) {
			scannerFlags |= 1;
			paramNodes = new ParseNodeList();
		}
		if (hasBraces && ((flags & SqlStatement.FLAG_OPT_4) != 0 || (flags & SqlStatement.FLAG_BRACES) != 0)) {
			scannerFlags |= 2;
		}

		SqlParser parser = new SqlParser(connectionContext, scannerFlags, quoteIdentifiers);
		parser.setStatement(this, exceptions);
		root = parser.parse(sql, '"');
		// The parser can find brace escapes the plain text scan missed, so hasBraces is widened
		// here so that parse runs Binder.
		if (parser.bracesFound) {
			hasBraces = true;
		}
		parseResults = parser.parseResults;
	}

	public boolean hasAggregate()
	{
		// On failure the cache stays invalid, so the previous literalOnly (false at first) is
		// returned and the next call tries again.
		if (!literalChecked) {
			try {
				TrailingTermDetector detector = new TrailingTermDetector();
				literalOnly = detector.hasTrailingTerms(root, exceptions);
				literalChecked = true;
			} catch (SQLException ignored) {}
		}
		return literalOnly;
	}
	
    /**
     * Cached after the first success. With no '?' in the text the count is 0 without a traversal;
     * an SQLException returns 0 and leaves the cache at -1.
     */
    public int getParameterCount()
    {
		try {
			if (parameterCount == -1) {
				if (hasParams) {
					paramNodes = new ParseNodeList();
					ParameterCollector counter = new ParameterCollector();
					paramNodes = counter.collect(root, exceptions);
					// A null list from the collector counts as zero parameters.
					parameterCount = paramNodes == null ? 0 : paramNodes.size();
				}
				else {
					parameterCount = 0;
				}
			}
			return parameterCount;
		}
		catch (SQLException e) {
		}
		
		return 0;
    }
    
    public List<Integer> getParameterTypes()
	{
		try {
			if (hasParams) {
				if (columnCollector == null) {
					columnCollector = new ColumnNameCollector();
				}
				return columnCollector.collectParameterCounts(root, exceptions);
			}
		} catch (SQLException ignored) {}
		return Collections.emptyList();
    }

	/**
	 * Splits one flat binding into per-entry bindings, using the counts from getParameterTypes.
	 * Values are taken in order through paramIndex, and entries with a count of 0 get null so list
	 * positions match type positions. For example, counts [2,0,1] yield a binding of values 1-2,
	 * null, then a binding of value 3.
	 */
	public List<ParseNodeList> getParameterBindings(ParameterBinding binding)
	{
		try {
			if (hasParams) {
				List<ParseNodeList> list = new ArrayList<>();
				List<Integer> types = getParameterTypes();
				int paramIndex = 1;
				for (int i = 0; i < types.size(); i++) {
					ParseNodeList entry = null;
					if (types.get(i) > 0) {
						entry = new ParseNodeList();
						ParameterBinding wrapper =
							new ParameterBinding(types.get(i), exceptions,
							binding.connection);
						for (int j = 1; j <= types.get(i); j++) {
							wrapper.setValue(j, 1, binding.getValue(paramIndex++, 1));
						}
						entry.add(wrapper);
					}
					list.add(entry);
				}
				return list;
			}
		} catch (SQLException ignored) {}
		return Collections.emptyList();
	}

	/**
	 * Counts collected VALUES positions from valuesTree, not selectList; 0 when not an INSERT or
	 * on failure.
	 */
	public int getColumnCount()
	{
		try {
			if (type != TYPE_INSERT || valuesTree == null) {
				return 0;
			}
			if (valueNodes == null) {
				valueNodes = new ParseNodeList();
				valueCount = collectNodes(valuesTree, valueNodes);
			}
			return valueCount;
		}
		catch (SQLException e) {
		}
		
		return 0;
	}

	/**
	 * Counts root's direct type 1002 children, with no flag or type check.
	 */
	public int getSelectItemCount()
	{
		int result = 0;
		SqlNode child = root.getFirstChild();
		while (child != null) {
			if (child.type == 1002) {
				result++;
			}
			child = child.getNextSibling();
		}
		return result;
	}

    /**
     * index is 0-based into paramNodes; the value is written onto that parameter node in the tree.
     */
    public void setParameter(int index,	String value)
    {
    	if (paramNodes != null) {
			((SqlNode)paramNodes.get(index)).value = value;
    	}
    }

    public String getParameterValue(int index)
    {
		String result = null;
		
		// Reads the nearest earlier sibling of the parameter node that is not type 1020, or null
		// if none exists.
		if (parameterCount > 0) {
			SqlNode node = ((SqlNode)paramNodes.get(index)).getPreviousSibling();
			while (node != null && node.type == 1020) {
				node = node.getPreviousSibling();
			}
			if (node != null) {
 				result = node.value;
			}
		}
		
		return result;
    }
    
    /**
     * Returns true for SELECT-like and call statements. Note that "from" maps to TYPE_INSERT, and
     * any unmatched keyword stays TYPE_OTHER.
     */
    public boolean detectType()
    	throws SQLException
    {
    	boolean result = false;
    	
    	type = TYPE_OTHER;
		
		if (isSpecialStatement()) {
			result = true;
			type = TYPE_CALL;
		}
    	else {
			String keyword = buildSql().toLowerCase();
			if (keyword.equals("select") ||
				keyword.equals("with") ||
				keyword.equals("xquery") ||
				keyword.equals("values"))
			{
		    	result = true;
				type = TYPE_SELECT;
			}
			else if (keyword.equals("create table")) {
				type = TYPE_CREATE;
			}
			else if (keyword.equals("insert") ||
				keyword.equals("from"))
			{
				type = TYPE_INSERT;
			}
			else if (keyword.equals("update")) {
				type = TYPE_UPDATE;
			}
			else if (keyword.equals("delete")) {
				type = TYPE_DELETE;
			}
		}
    	return result;
    }

	/**
	 * CREATE only: collects nodes into whereNodes for getWhereNodes and setWhereValue. Returns -1
	 * for other types and 0 when collection fails.
	 */
	public int countWhereColumns()
	{
		int result = -1;
		if (getType() == TYPE_CREATE) {
			try {
				whereNodes = new ParseNodeList();
				result = collectNodes(root, whereNodes);
			} catch (SQLException ignored) {result = 0;}
		}
		return result;
	}

	public ParseNodeList getWhereNodes(int column)
	{
		try {
			if (whereNodes == null) {
				return null;
			}
			return getChildNodes(whereNodes, column);
		}
		catch (SQLException e) {
		}
		return null;
	}

	public void setWhereValue(int index, String value)
	{
		try {
			if (whereNodes != null) {
				setChildValue(whereNodes, index, value);
			}
		}
		catch (SQLException e) {
		}
	}

	/**
	 * Appends a new collector to list and returns its count. The accessors below read element 0
	 * only, so the list passed in should start empty.
	 */
	public int collectNodes(SqlNode node, ParseNodeList list)
		throws SQLException
	{
		WhereNodeCollector results = new WhereNodeCollector();
		list.addItem(results);
		return results.count(node, exceptions);
	}

	public int collectAllNodes(ParseNodeList nodes)
		throws SQLException
	{
		return collectNodes(root, nodes);
	}

	public ParseNodeList getChildNodes(ParseNodeList list, int column)
		throws SQLException
	{
		return ((NodeListWrapper)(list.get(0))).getNodes(column);
	}

	public ParseNodeList getChildValues(ParseNodeList list, int column)
		throws SQLException
	{
		return ((NodeListWrapper)(list.get(0))).getValues(column);
	}

	/**
	 * A space is appended after the value, the same as in setFieldValue.
	 */
	public void setChildValue(ParseNodeList list, int index, String value)
		throws SQLException
	{
		((NodeListWrapper)list.get(0)).setValue(index, value + ' ', exceptions);
	}

	/**
	 * Joins each SELECT field's string tokens, with fields separated by ", ", e.g. fields [a] and
	 * [b, c] give "a, bc". Non-SELECT gives a count of -1 and therefore "".
	 */
	public String getColumnsAsText()
	{
		ParseNodeList nodes;

		int count;
		StringBuilder result = new StringBuilder();

		try {
			count = getFieldCount();
			for (int i = 0; i < count; i++) {
				nodes = getFieldNodes(i);
				int size = nodes.size();
				for (int j = 0; j < size; j++) {
					result.append((String)nodes.get(j));
				}
				if (i < (count - 1)) {
					result.append(", ");
				}
			}
		}
		catch (SQLException e) {
			return null;
		}

		return result.toString();
	}

	/**
	 * Renders the first type 1050 node under a SELECT; null otherwise, including on any failure.
	 */
	protected String getAliasText()
	{
		String result = null;
		SqlNode root = null;
		if (getType() == SqlStatement.TYPE_SELECT) {
			NodeFinder finder = new NodeFinder();
			try {
				root = finder.findFirst(this.root, 1050, exceptions);
				if (root != null) {
					result = new SqlTextBuilder().toSql(root, false, exceptions);
				}
			} catch (Exception ignored) {}
		}

		return result;
	}

	/**
	 * Replaces fieldList on every call, so rows from getFieldNodes always come from the most
	 * recent count.
	 */
	public int getFieldCount()
		throws SQLException
	{
		if (getType() != SqlStatement.TYPE_SELECT) {
			return -1;
		}
		fieldList = new FieldListParser();
		return fieldList.count(root, exceptions);
	}

	public ParseNodeList getFieldNodes(int field)
		throws SQLException
	{
		if (fieldList == null) {
			if (getFieldCount() == -1) {
				return null;
			}
		}
		return fieldList.getFieldRow(field);
	}

	public void setFieldValue(int index, String value)
		throws SQLException
	{
		if (fieldList == null) {
			if (getFieldCount() == -1) {
				return;
			}
		}
		fieldList.setValue(index, value + ' ', exceptions);
	}

	public boolean containsIgnoreCase(ParseNodeList list, String value)
	{
		int size = list.size();
		for (int i = 0; i < size; i++) {
			if (value.equalsIgnoreCase((String)list.get(i))) {
				return true;
			}
		}
		return false;
	}

	public boolean containsType(ParseNodeList list, int type)
	{
		int size = list.size();
		for (int i = 0; i < size; i++) {
			if (type == ((SqlNode)list.get(i)).type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Skips null values and stops at the first node equal to separator. For example, [a, =, 1]
	 * with "=" gives "a", and a null separator joins everything.
	 */
	public String joinValues(ParseNodeList list, String separator)
	{
		StringBuilder result = new StringBuilder();
		int size = list.size();
		SqlNode node = null;
		for (int i = 0; i < size; i++) {
			node = (SqlNode)list.get(i);
			if (node.value != null) {
				if (separator != null && separator.equals(node.value)) {
					break;
				}
				result.append(node.value);
			}
		}
		return result.toString();
	}

	/**
	 * Rebuilds a single-item SELECT clause from tokens. A comma outside parentheses returns null.
	 * Only one level of parentheses is tracked.
	 */
	public String buildClause(boolean insertSpaces, BaseConnection context)
		throws SQLException
	{
		String result = null;
		if (getType() == SqlStatement.TYPE_SELECT) {
			ClauseTokenizer tokenizer = new ClauseTokenizer();
			tokenizer.tokenize(root, exceptions);
			int count = tokenizer.getTokenCount();
			if (count > 0) {
				result = "";
				boolean appending = true;
				boolean even = true;
				boolean parens = false;
				for (int i = 0; i < count; i++) {
					String token = tokenizer.getToken(i);
					char ch = token.charAt(0);
					// A '.' or ':' token at an even index flips parity, so later separator
					// positions fall on even indices instead of odd ones.
					if ((i % 2) == 0) {
						if (ch == '.' || ch == ':') {
							even = false;
						}
					}
					// At a separator position, insertSpaces adds a space; otherwise appending
					// stops, keeping only the leading tokens. For example, tokens a, b give "a".
					if (i % 2 == (even == true ? 1 : 0) && (ch != '.') && (ch != ':')) {
						if (insertSpaces) {
							result += " ";
						}
						else {
							appending = false;
						}
					}
					if (i > 0 && ch == '(') {
						parens = true;
					}
					else if (ch == ')') {
						parens = false;
					}
					if (!parens && ch == ',') {
						result = null;
						break;
					}
					if (appending) {
						// A space goes between tokens unless the text ends in one of ". : ( ," or
						// the token starts with one of ". : ) ,". For example, tokens a, ., b give
						// "a.b".
						if (result.length() > 0 && ".: (,".indexOf(result.charAt(result.length() - 1)) < 0 &&
							".: ),".indexOf(ch) < 0)
						{
							result += " ";
						}
						result += token;
					}
				}
			}
		}
		// When identifierCaseMode is 1 the result's case is normalized, even when it is null.
		if (context.identifierCaseMode == 1) {
			result =  QualifiedName.normalizeCase(result, context);
		}
		return result;
	}
	
	public String getClause(BaseConnection context)
		throws SQLException
	{
		return buildClause(false, context);
	}

	/**
	 * Searches only SELECT trees; a search failure counts as not found.
	 */
	protected boolean hasNode(int type)
	{
 		boolean result = false;
		if (getType() == SqlStatement.TYPE_SELECT) {
 			NodeFinder finder = new NodeFinder();
			try {
				if (finder.findFirst(root, type, exceptions) != null) {
					result = true;
				}
			} catch (SQLException ignored) {}
		}
		return result;
	}

	public boolean isAggregated()
	{
		return aggregated;
	}

	void setAggregated(boolean aggregated)
	{
		this.aggregated = aggregated;
	}

	public boolean isGrouped()
	{
		return grouped;
	}

	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	public boolean isOrdered()
	{
		return ordered;
	}

	void setGrouped(boolean grouped)
	{
		this.grouped = grouped;
	}

	public boolean hasLimitClause()
	{
		return  hasNode(1010);
	}

	public boolean hasWhereClause()
	{
		boolean result = false;
		
		switch (getType()) {
			case TYPE_OTHER:
			case TYPE_INSERT:
				// For these types the raw text is searched, so "where" anywhere, including inside
				// literals or identifiers, counts.
				result = sql.toLowerCase().indexOf("where")!= -1;
				break;
			case TYPE_SELECT:
			case TYPE_UPDATE:
			case TYPE_DELETE:
				// SELECT, UPDATE and DELETE need a type 1009 node with at least one child.
				NodeFinder finder = new NodeFinder();
				try {
					SqlNode whereTree =
						finder.findFirst(root, 1009, exceptions);
					if (whereTree != null) {
						if (whereTree.firstChild != null) {
							result = true;
						}
					}
				} catch (SQLException ignored) {}
				break;
			case TYPE_CREATE:
			case TYPE_CALL:
				break;
		}
		
		return result;
	}
	
	public boolean hasOffset()
	{
		return hasNode(1013);
	}
	
	public boolean hasOrderByClause()
	{
		return hasNode(1011);
	}
	
	public boolean hasGroupByClause()
	{
		return hasNode(1012);
	}
	
	/**
	 * A field holding a "?" token also counts as a match when targets is non-empty. For a
	 * non-SELECT the field count is -1, so the result is false.
	 */
	public boolean hasAnyField(String[] targets)
		throws SQLException
	{
		if (targets == null) {
			return false;
		}
		ParseNodeList list;
		int fieldCount = getFieldCount();
		for (int i = 0; i < fieldCount; i++) {
			list = getFieldNodes(i);
			for (int j = 0; j < targets.length; j++) {
				if (containsIgnoreCase(list, targets[j]) ||
					containsIgnoreCase(list, "?"))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks only the first field's tokens for DISTINCT.
	 */
	public boolean isDistinct()
		throws SQLException
	{
		if (getFieldCount() > 0) {
			if (containsIgnoreCase(getFieldNodes(0), "DISTINCT")) {
				return true;
			}
		}
		return false;
	}

	private boolean hasParamMarker()
	{
		// A raw text scan, so a '?' inside a string literal also sets hasParams.
		if (sql.indexOf('?') == -1) {
			return false;
		}
		return true;
	}

	private boolean hasBraceEscape()
	{
		if (sql.indexOf('{') == -1) {
			return false;
		}
		return true;
	}

	public ParseNodeList getAllNodes()
	{
		NodeTreeCollector collector = new NodeTreeCollector();
		return collector.collectAll(root, exceptions);
	}

	/**
	 * SELECT only. When the parser produced no parseResults, the text is reparsed with FLAG_OPT_4
	 * and FLAG_OPT_16 and that copy's results are kept. Each entry becomes a QualifiedName built
	 * from the field node's child values, plus the alias when one is present.
	 */
	public ParseNodeList getAssignments()
	{
		try {
			if (getType() != SqlStatement.TYPE_SELECT) {
				return null;
			}
			if (parseResults == null) {
				SqlStatement statement = new SqlStatement(this, SqlStatement.FLAG_OPT_4 | SqlStatement.FLAG_OPT_16);
				parseResults = statement.parseResults;
			}
			if (parseResults == null || parseResults.size() <= 0) {
				return null;
			}
			ParseNodeList result = new ParseNodeList();
			int count = parseResults.size();
			for (int i = 0; i < count; i++) {
				QualifiedName name = null;
				name = new QualifiedName();
				SqlNode field = ((SqlNode)((Object [])parseResults.get(i))[0]).firstChild;
				while (field != null) {
					name.addPart(field.value);
					field = field.nextSibling;
				}
				SqlNode alias = (SqlNode)(((Object [])parseResults.get(i))[1]);
				if (alias != null) {
					name.setAlias(alias.value);
				}
				result.add(name);
			}
			return result;
		}
		catch (SQLException e) {
		}
		return null;
	}

	/**
	 * Null for a non-SELECT, no fields or a failure; otherwise one FieldInfo for each field row.
	 */
	public FieldInfo[] getFields()
	{
		try {
			if (getType() != SqlStatement.TYPE_SELECT) {
				return null;
			}
			int count = getFieldCount();
			if (count <= 0) {
				return null;
			}
			FieldInfo[] result = new FieldInfo[count];
			for (int i = 0; i < count; i++) {
				result[i] = new FieldInfo(getFieldNodes(i));
			}
			return result;
		}
		catch (SQLException e) {
		}
		return null;
	}

	/**
	 * Every type except TYPE_OTHER and TYPE_CREATE is treated as DML.
	 */
	public boolean isDmlStatement()
	{
		boolean result = false;
		switch (type) {
			case SqlStatement.TYPE_SELECT:
			case SqlStatement.TYPE_CALL:
			case SqlStatement.TYPE_INSERT:
			case SqlStatement.TYPE_UPDATE:
			case SqlStatement.TYPE_DELETE:
				result = true;
				break;
		}
		return result;
	}

	/**
	 * Settings bundle read by the Options constructor.
	 */
	public static class Options
	{
		boolean quoteIdentifiers;
		boolean useCache;
		boolean strictMode;

		public Options(boolean quoteIdentifiers, boolean useCache, boolean strictMode)
    	{
    		this.quoteIdentifiers = quoteIdentifiers;
    		this.useCache = useCache;
			this.strictMode = strictMode;
    	}
	}
}
