/*
 * Parses one SQL text into a tree of ParseNode objects when it is constructed, sorts it into a
 * numeric statement type, and answers questions about its clauses, parameters and tokens by
 * handing that tree to small helper walkers. The parse runs parseFlags, then the placeholder
 * fixer, then determineType, and every accessor below reads the tree this leaves behind. Derived
 * lists and counts are built on first use and cached in fields; nextBatch clears those caches
 * before parsing the next queued text. In batch mode nothing is parsed until nextBatch is called.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.CharsetInfo;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ObjectList;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.UtilStringStream;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Most accessors read parseTree without a null check, so they need a completed parse; the batch
 * constructor leaves the tree null until the first nextBatch.
 */
public final class SqlStatement {

	private static String footprint = "$Revision$";
	/**
	 * Bits of statementFlags: bits 4, 8 and 16 are passed straight into the parser options, and
	 * bit 2 matters only together with a '{' in the text.
	 */
	public static final int FLAG_NONE = 0;
	public static final int FLAG_ONE = 1;
	public static final int FLAG_TWO = 2;
	public static final int FLAG_FOUR = 4;
	public static final int FLAG_EIGHT = 8;
	public static final int FLAG_SIXTEEN = 16;
	/**
	 * Codes stored by determineType; the methods below compare against the raw numbers rather than
	 * these names.
	 */
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_QUERY = 1;
	public static final int TYPE_CREATE_TABLE = 2;
	public static final int TYPE_CALL = 3;
	public static final int TYPE_INSERT = 4;
	public static final int TYPE_UPDATE = 5;
	public static final int TYPE_DELETE = 6;
	private String sqlText;
	private int statementFlags;
	private boolean restricted = false;
	private boolean explicitFlag = false;
	private boolean cachedFlag = false;
	DbSession session;
	ColumnReader columnReader;
	private boolean mayCache = false;
	private boolean lazyFlag = false;
	private boolean readOnlyFlag = false;
	private int type;
	private ParseNode parseTree;
	private ObjectList createTableColumns;
	private TokenListReader tokenList;
	private boolean hasPlaceholders = false;
	private boolean hasParameters = false;
	private boolean referencesTable = false;
	private boolean referenceChecked = false;
	/**
	 * -1 means not yet counted; nextBatch puts it back to -1 so the next entry is counted again.
	 */
	private int parameterCount = -1;
	private boolean batchMode = false;
	/**
	 * Null until the first addBatchEntry.
	 */
	private ObjectList batchEntries;
	/**
	 * Index of the entry the next nextBatch call will parse.
	 */
	private int batchPosition = 0;
	private BaseExceptions exceptions;
	private ParseNode whereNode;
	private ParseNode selectListNode;
	private ParseNode groupNode;
	private ParseNode valuesNode;
	/**
	 * Filled by collectNodes, which puts its counter at element 0; the holder accessors read that
	 * element.
	 */
	private ObjectList selectItems;
	private int selectItemCount;
	private ObjectList groupItems;
	private int groupItemCount;
	private TokenListReader valuesReader;
	private int valuesCount;
	private ObjectList parameterNodes;
	/**
	 * Holds the text built by getGroupClause; only nextBatch clears it.
	 */
	private String groupClauseCache;
	/**
	 * Each element is an Object[] whose [0] node has the name parts as children and whose [1]
	 * node, when not null, carries the alias (see getJoinInfo).
	 */
	private ObjectList joinInfo;

	boolean isMayCache() { return this.mayCache; }
	boolean isLazy() { return this.lazyFlag; }

	/**
	 * One queued text and its flags, kept in batchEntries in the order they were added.
	 */
	class BatchEntry {
		String sqlText;
		int statementFlags;
	}

	/**
	 * A SQLException from parsing passes through unchanged; any other Throwable is wrapped in a
	 * SQLException, so callers only see that type.
	 */
	public SqlStatement(String sqlText, int statementFlags, boolean mayCache, DbSession session, BaseExceptions exceptions)
		throws SQLException {
		try {
			this.sqlText = sqlText;
			this.statementFlags = statementFlags;
			this.mayCache = mayCache;
			this.session = session;
			this.exceptions = exceptions;
			this.parse();
		} catch(SQLException e) {
			throw e;
		} catch(Throwable e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Same as the first constructor, but takes the cache, lazy and read-only settings from a
	 * StatementFlags bundle.
	 */
	public SqlStatement(String sqlText, int statementFlags, StatementFlags flags, DbSession session, BaseExceptions exceptions)
		throws SQLException {
		try {
			this.sqlText = sqlText;
			this.statementFlags = statementFlags;
			this.mayCache = flags.mayCache;
			this.lazyFlag = flags.lazyFlag;
			this.readOnlyFlag = flags.readOnlyFlag;
			this.session = session;
			this.exceptions = exceptions;
			this.parse();
		} catch(SQLException e) {
			throw e;
		} catch(Throwable e) {
			throw new SQLException(e);
		}
	}

	/**
	 * Parses new text with another statement's flags, cache setting, session and exceptions;
	 * lazyFlag and readOnlyFlag are not copied, and parse errors are not wrapped.
	 */
	public SqlStatement(String sqlText, SqlStatement other) throws SQLException {
		this.sqlText = sqlText;
		this.statementFlags = other.statementFlags;
		this.mayCache = other.mayCache;
		this.session = other.session;
		this.exceptions = other.exceptions;
		this.parse();
	}

	/**
	 * Parses another statement's text again under different flags; getJoinInfo uses this with
	 * flags 20.
	 */
	public SqlStatement(SqlStatement other, int statementFlags) throws SQLException {
		this.sqlText = other.sqlText;
		this.statementFlags = statementFlags;
		this.mayCache = other.mayCache;
		this.session = other.session;
		this.exceptions = other.exceptions;
		this.parse();
	}

	/**
	 * Batch form: no text is parsed here, so the parse tree stays null until nextBatch loads the
	 * first queued entry.
	 */
	public SqlStatement(boolean mayCache, DbSession session, BaseExceptions exceptions)
		throws SQLException {
		this.mayCache = mayCache;
		this.session = session;
		this.exceptions = exceptions;
		this.batchMode = true;
	}

	public DbSession getSession() { return this.session;
	}

	public void setSession(DbSession session) {
		this.session = session;
	}

	public void closeStatement() throws SQLException {
		StatementCloser closer = new StatementCloser();
		closer.setExceptions(this.exceptions);
		closer.release(this.parseTree);
	}

	/**
	 * The order matters: parseFlags builds the tree and may turn hasPlaceholders on, so the fixer
	 * has to run after it, and determineType needs the fixed tree. The fixer is skipped when there
	 * is no session.
	 */
	void parse()
		throws SQLException {
		this.parseFlags();
		if(this.session != null && this.hasPlaceholders) {
			PreparedQueryFixer parser = new PreparedQueryFixer();
			parser.fix(this.parseTree, this.session, this.exceptions);
		}

		this.determineType();
		// Parameters are counted eagerly so that getParameterNodeValue, which reads parameterCount
		// directly, works straight after construction.
		if(this.hasParameters) {
			this.getParameterCount();
		}
	}

	/**
	 * Returns false when nothing was queued or every entry has been used. Every lazy cache is
	 * reset before parse so that accessors do not return results for the previous entry.
	 * batchPosition moves forward only after parse returns, so an entry whose parse throws is
	 * tried again on the next call.
	 */
	public boolean nextBatch() throws SQLException {
		boolean result = false;
		if(this.batchEntries != null && this.batchPosition < this.batchEntries.size()) {
			BatchEntry entry = (BatchEntry)this.batchEntries.elementAt(this.batchPosition);
			this.sqlText = entry.sqlText;
			this.statementFlags = entry.statementFlags;
			this.parameterCount = -1;
			this.referenceChecked = false;
			this.selectItems = null;
			this.groupItems = null;
			this.valuesReader = null;
			this.groupClauseCache = null;
			this.whereNode = null;
			this.selectListNode = null;
			this.groupNode = null;
			this.valuesNode = null;
			this.parse();
			++this.batchPosition;
			result = true;
		}

		return result;
	}

	public boolean isBatchMode() { return this.batchMode;
	}

	/**
	 * batchEntries is created by the first addBatchEntry; this method needs that call first.
	 */
	public int batchSize() { return this.batchEntries.size();
	}

	/**
	 * Entries are appended in call order, and duplicates are kept.
	 */
	public void addBatchEntry(String sqlText, int statementFlags) {
		if(this.batchEntries == null) {
			this.batchEntries = new ObjectList();
		}

		BatchEntry entry = new BatchEntry();
		entry.sqlText = sqlText;
		entry.statementFlags = statementFlags;
		this.batchEntries.addElement(entry);
	}

	/**
	 * Empties the queue but keeps the list, and rewinds batchPosition so the next nextBatch starts
	 * at the first entry added afterwards.
	 */
	public void clearBatch() {
		if(this.batchEntries != null) {
			this.batchEntries.setSize(0);
		}
		this.batchPosition = 0;
	}

	public String getSqlText() { return this.sqlText;
	}

	/**
	 * Builds text from the tree with the builder's flag set to true; determineType lowercases this
	 * result and matches it against keywords such as "select".
	 */
	public String getNormalizedType() throws SQLException {
		try {
			SqlTextBuilder builder = new SqlTextBuilder();
			return builder.buildText(this.parseTree, true, this.exceptions);
		} catch(SQLException e) {
			throw e;
		}
	}

	public int getType() { return this.type;
	}

	/**
	 * Needs flag bit 4 and a root of type 1001. The root may have at most one direct child of type
	 * 1002, and that child's first child must be missing or of type 1004. A root with no 1002
	 * children returns true; a second 1002 child returns false at once.
	 */
	public boolean isSimpleCount() {
		if((this.statementFlags & 4) != 0) {
			ParseNode tree = this.parseTree;
			if(tree.type == 1001) {
				ParseNode node = tree.getFirstChild();
				int count = 0;

				while(node != null) {
					if(node.type == 1002) {
						++count;
						if(count > 1) {
							return false;
						}

						if(node.getFirstChild() != null && node.getFirstChild().type != 1004) {
							return false;
						}
					}

					node = node.getNextSibling();
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Needs flag bit 2 or 4 (6 = 2 | 4) and a root of type 1001. When b is true, every 1002 child
	 * must start with a 1003 node and at most one 1002 child may exist. When b is false, the first
	 * 1002 child decides: a 1003 first child stops the scan, anything else returns false. A
	 * restricted statement returns false even when these checks pass.
	 */
	public boolean isSimpleStatement(boolean b) {
		if((this.statementFlags & 6) != 0) {
			ParseNode tree = this.parseTree;
			if(tree.type == 1001) {
				ParseNode node = tree.getFirstChild();
				int count = 0;

				while(node != null) {
					if(node.type == 1002) {
						++count;
						if(count > 1 && b) {
							return false;
						}

						if(node.getFirstChild() == null) {
							return false;
						}

						if(node.getFirstChild().type == 1003) {
							if(!b) {
								break;
							}
						} else {
							return false;
						}
					}

					node = node.getNextSibling();
				}

				if(this.restricted) {
					return false;
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Follows only first children: root 1001, then 1002, then 1006, then 8210 or 8209. A match
	 * makes determineType set type 3.
	 */
	private boolean isCreateTableForm() {
		ParseNode tree = this.parseTree;
		if(tree.type == 1001) {
			ParseNode node = tree.getFirstChild();
			if(node.type == 1002) {
				node = node.getFirstChild();
				if(node.type == 1006) {
					node = node.getFirstChild();
					if(node.type == 8210 || node.type == 8209) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Any build failure is turned into an empty string.
	 */
	public String getTextWithoutDefaults() {
		String statementText;
		try {
			statementText = (new SqlTextBuilder()).buildText(this.parseTree, false, this.exceptions);
		} catch(SQLException e) {
			statementText = "";
		}

		return statementText;
	}

	/**
	 * Replaces columnReader on each call; getParameterPositions then reuses that reader. A failure
	 * gives an empty list.
	 */
	public List<String> getColumnNames() {
		try {
			this.columnReader = new ColumnReader();
			return columnReader.readColumnNames(this.parseTree, false, this.exceptions);
		} catch(SQLException e) {
			return Collections.emptyList();
		}
	}

	public void writeSqlText(UtilStringStream stream, CharsetInfo charsetInfo)
		throws SQLException {
		SqlTextBuilder builder = new SqlTextBuilder();
		builder.write(this.parseTree, stream, charsetInfo, this.exceptions);
	}

	/**
	 * Only type 1 statements have a table name here; every other type returns null.
	 */
	public String getTableName()
		throws SQLException {
		return this.getType() == 1 ? (new SqlTextBuilder()).extractTableName(this.parseTree, this.exceptions) : null;
	}

	/**
	 * tokenList is cleared afterwards, so a later getTokenList reads the tokens fresh.
	 */
	void parseTokens(String sqlText) throws SQLException {
		this.tokenList = new TokenListReader();
		this.tokenList.applyTokens(this.parseTree, sqlText, this.exceptions);
		this.tokenList = null;
	}

	/**
	 * Package-private setters: whereNode, groupNode, selectListNode and valuesNode feed
	 * getWhereClause, the group and select accessors, and getParameterValueAt.
	 */
	void setSelectNode(ParseNode where) { this.whereNode = where;
	}

	void addWhereNode(ParseNode node) {
		this.whereNode.addChild(node);
	}

	/**
	 * Stores the node that getGroupClause, getSelectItemAt and getGroupItemCount read.
	 */
	void setCreateTableColumn(ParseNode groupNode) { this.groupNode = groupNode;
	}

	void setSelectListNode(ParseNode selectItems) { this.selectListNode = selectItems;
	}

	void setValuesNode(ParseNode valuesNode) { this.valuesNode = valuesNode;
	}

	/**
	 * Returns null when no node was set or the build fails; otherwise the text is trimmed.
	 */
	public String getWhereClause() {
		String clause = null;

		try {
			if(this.whereNode != null) {
				SqlTextBuilder builder = new SqlTextBuilder();
				clause = builder.buildText(this.whereNode, false, this.exceptions);
			}
		} catch(SQLException e) {
			;
		}

		if(clause != null) {
			clause = clause.trim();
		}

		return clause;
	}

	/**
	 * Only for type 4 with a group node. Zero counted items gives "*". Otherwise the rows are
	 * joined with bare commas, so items a and b give "a,b".
	 */
	public String getSelectItemList() {
		try {
			if(this.type != 4 || this.groupNode == null) {
				return null;
			} else {
				if(this.selectItems == null) {
					this.selectItems = new ObjectList();
					this.selectItemCount = this.collectNodes(this.selectListNode, this.selectItems);
				}

				if(this.selectItemCount == 0) {
					return "*";
				} else {
					ObjectList nodes = null;
					StringBuilder builder = new StringBuilder();

					for(int i = 0; i < this.selectItemCount; ++i) {
						nodes = this.getHolderTokens(this.selectItems, i);
						builder.append(this.joinValues(nodes, null));
						if(i != this.selectItemCount - 1) {
							builder.append(',');
						}
					}

					return builder.toString();
				}
			}
		} catch(SQLException e) {
			return null;
		}
	}

	/**
	 * position is 1-based (row position - 1 is read). A position above the counted items gives
	 * null.
	 */
	public String getSelectItemAt(int position) {
		try {
			if(this.type != 4 || this.groupNode == null) {
				return null;
			} else {
				if(this.groupItems == null) {
					this.groupItems = new ObjectList();
					this.groupItemCount = this.collectNodes(this.groupNode, this.groupItems);
				}

				return position > this.groupItemCount ? null : this.joinValues(this.getHolderTokens(this.groupItems, position - 1), null);
			}
		} catch(SQLException e) {
			return null;
		}
	}

	/**
	 * Wraps the trimmed items in parentheses; three items a, b, c give "(a,b,c)". The result is
	 * cached until nextBatch, and zero items gives null.
	 */
	public String getGroupClause() {
		if(this.type == 4) {
			if(this.groupClauseCache != null) {
				return this.groupClauseCache;
			}

			if(this.groupNode != null) {
				int count = this.getGroupItemCount();
				if(count > 0) {
					StringBuilder sb = new StringBuilder("(");

					String item;
					for(int i = 1; i < count; ++i) {
						item = this.getSelectItemAt(i).trim();
						sb.append(item + ',');
					}

					item = this.getSelectItemAt(count);
					sb.append(item.trim() + ')');
					this.groupClauseCache = sb.toString();
					return this.groupClauseCache;
				}
			}
		}

		return null;
	}

	/**
	 * Type 5 reads token rows from valuesNode and returns the position-th row that holds a 1018
	 * node, cut off at the first "=" value. Example with position 2: row 0 has 1018 (count 1, row
	 * dropped), row 1 has none, row 2 has 1018 (count 2), so row 2 is joined. Too few matching
	 * rows gives null.
	 */
	public String getParameterValueAt(int position) {
		try {
			if(this.type == 5) {
				if(this.valuesNode != null && this.valuesReader == null) {
					this.valuesReader = new TokenListReader();
					this.valuesCount = this.valuesReader.readTokens(this.valuesNode, this.exceptions);
				}

				if(position <= this.valuesCount) {
					int count = 0;
					ObjectList nodes = null;

					for(int index = 0; count < position && index < this.valuesCount; ++index) {
						nodes = this.valuesReader.getNodes(index);
						if(this.hasNodeType(nodes, 1018)) {
							++count;
						}

						if(count < position) {
							nodes = null;
						}
					}

					if(nodes != null) {
						return this.joinValues(nodes, "=");
					}
				}

				return null;
			} else if(this.type != 4 || this.groupNode == null) {
				// Type 4 with a group node: scans group rows until position of them hold a 1018
				// node.
				return null;
			} else {
				int matched;
				if(this.selectItems == null) {
					this.selectItems = new ObjectList();
					this.selectItemCount = this.collectNodes(this.selectListNode, this.selectItems);
				}

				if(this.groupItems == null) {
					this.groupItems = new ObjectList();
					this.groupItemCount = this.collectNodes(this.groupNode, this.groupItems);
				}

				ObjectList nodes = null;
				int index = 0;

				for(matched = 0; position <= this.groupItemCount && matched < position; ++index) {
					nodes = this.getHolderTokens(this.groupItems, index);
					if(nodes == null) {
						return null;
					}

					if(this.hasNodeType(nodes, 1018)) {
						++matched;
					}
				}

				// index is one past the last group row scanned. It is 0 when position is 0 or
				// above the group count, which gives null. When it exceeds the number of select
				// items, the number itself is returned as text; otherwise the matching select item
				// is joined.
				if(index == 0) {
					return null;
				} else if(index > this.selectItemCount) {
					return Integer.toString(index);
				} else {
					nodes = this.getHolderTokens(this.selectItems, index - 1);
					return this.joinValues(nodes, null);
				}
			}
		} catch(SQLException e) {
			return null;
		}
	}

	/**
	 * Turns statementFlags and simple text checks into parser options. Example: flags 6 with both
	 * '?' and '{' in the text gives 4 | 1 | 2 = 7.
	 */
	private void parseFlags() throws SQLException {
		Object unused = null;
		int options = 0;
		// Both are plain character searches over the raw text.
		this.hasParameters = this.containsQuestionMark();
		this.hasPlaceholders = this.containsBrace();
		if((this.statementFlags & 4) != 0) {
			options |= 4;
		}

		if((this.statementFlags & 8) != 0) {
			options |= 8;
		}

		if((this.statementFlags & 16) != 0) {
			options |= 16;
		}

		if(this.hasParameters) {
			options |= 1;
			this.parameterNodes = new ObjectList();
		}

		if(this.hasPlaceholders && ((this.statementFlags & 4) != 0 || (this.statementFlags & 2) != 0)) {
			options |= 2;
		}

		SqlParser parser = new SqlParser(this.session, options, this.mayCache);
		parser.bind(this, this.exceptions);
		this.parseTree = parser.parse(this.sqlText, '"');
		// The parser can report an escape even without a '{'; setting hasPlaceholders here makes
		// parse run the fixer.
		if(parser.escapeFound) {
			this.hasPlaceholders = true;
		}

		this.joinInfo = parser.joinInfo;
	}

	/**
	 * Computed once and cached; if the checker throws, referenceChecked stays false, so the next
	 * call tries again.
	 */
	public boolean isReferencingTable() {
		if(!this.referenceChecked) {
			try {
				DistinctChecker checker = new DistinctChecker();
				this.referencesTable = checker.check(this.parseTree, this.exceptions);
				this.referenceChecked = true;
			} catch(SQLException e) {
				;
			}
		}

		return this.referencesTable;
	}

	/**
	 * -1 is the "not counted" marker. A null result from the collector counts as 0. A failure
	 * returns 0 without caching, so a later call retries. parameterNodes is replaced by the
	 * collected list, and setParameterValue indexes into it.
	 */
	public int getParameterCount() {
		try {
			if(this.parameterCount == -1) {
				if(this.hasParameters) {
					this.parameterNodes = new ObjectList();
					ParameterCollector collector = new ParameterCollector();
					this.parameterNodes = collector.collect(this.parseTree, this.exceptions);
					this.parameterCount = this.parameterNodes == null ? 0 : this.parameterNodes.size();
				} else {
					this.parameterCount = 0;
				}
			}

			return this.parameterCount;
		} catch(SQLException e) {
			return 0;
		}
	}

	/**
	 * An empty list is returned when the text has no '?' or reading fails.
	 */
	public List<Integer> getParameterPositions() {
		try {
			if(this.hasParameters) {
				if(this.columnReader == null) {
					this.columnReader = new ColumnReader();
				}

				return this.columnReader.readParameterPositions(this.parseTree, this.exceptions);
			}
		} catch(SQLException e) {
			;
		}

		return Collections.emptyList();
	}

	/**
	 * For each slot with n > 0, copies the next n values from psh, numbered on from 1 across all
	 * slots. Example positions [2,0,1]: slot 0 gets values 1 and 2, slot 1 adds a null entry, and
	 * slot 2 gets value 3.
	 */
	public List<ObjectList> buildParameterSets(ParameterSetHolder psh) {
		try {
			if(this.hasParameters) {
				int batch = 1;
				ArrayList batchList = new ArrayList();
				List positions = this.getParameterPositions();

				for(int slot = 0; slot < positions.size(); ++slot) {
					ObjectList parameterSet = null;
					if(((Integer)positions.get(slot)).intValue() > 0) {
						parameterSet = new ObjectList();
						ParameterSetHolder ps = new ParameterSetHolder(((Integer)positions.get(slot)).intValue(), this.exceptions, psh.connection);

						for(int i = 1; i <= ((Integer)positions.get(slot)).intValue(); ++i) {
							ps.setValue(i, 1, psh.getValue(batch++, 1));
						}

						parameterSet.add(ps);
					}

					batchList.add(parameterSet);
				}

				return batchList;
			}
		} catch(SQLException e) {
			;
		}

		return Collections.emptyList();
	}

	/**
	 * Returns 0 for anything other than type 4 with a group node, or when counting fails.
	 */
	public int getGroupItemCount() {
		try {
			if(this.type != 4 || this.groupNode == null) {
				return 0;
			} else {
				if(this.groupItems == null) {
					this.groupItems = new ObjectList();
					this.groupItemCount = this.collectNodes(this.groupNode, this.groupItems);
				}

				return this.groupItemCount;
			}
		} catch(SQLException e) {
			return 0;
		}
	}

	/**
	 * Counts only direct children of the root that have type 1002.
	 */
	public int countPlaceholders() {
		int count = 0;
		ParseNode node = this.parseTree.getFirstChild();

		while(node != null) {
			if(node.type == 1002) {
				++count;
			}

			node = node.getNextSibling();
		}

		return count;
	}

	/**
	 * position is a 0-based index into parameterNodes, and the value is written onto that node.
	 * Nothing happens when the text has no '?'.
	 */
	public void setParameterValue(int position, String value) {
		if(this.parameterNodes != null) {
			ParseNode slot = (ParseNode)this.parameterNodes.elementAt(position);
			slot.value = value;
		}

	}

	/**
	 * Starts at the parent of the parameter node, climbs past every 1020 node, and returns the
	 * value of the first ancestor of another type. Returns null when nothing has been counted.
	 */
	public String getParameterNodeValue(int position) {
		String value = null;
		if(this.parameterCount > 0) {
			ParseNode slot;
			// skip wrapper nodes of type 1020
			for(slot = ((ParseNode)this.parameterNodes.elementAt(position)).getParent(); slot != null && slot.type == 1020; slot = slot.getParent()) {
				;
			}

			if(slot != null) {
				value = slot.value;
			}
		}

		return value;
	}

	/**
	 * Example: normalized "SELECT" becomes "select", which gives type 1. Text that matches nothing
	 * keeps type 0. The result is true only for types 1 and 3.
	 */
	public boolean determineType() throws SQLException {
		String normalized = null;
		boolean parse = false;
		this.type = 0;
		if(this.isCreateTableForm()) {
			parse = true;
			this.type = 3;
		} else {
			normalized = this.getNormalizedType().toLowerCase();
			if(normalized.equals("select") || normalized.equals("with") || normalized.equals("xquery") || normalized.equals("values")) {
				parse = true;
				this.type = 1;
			} else if(normalized.equals("create table")) {
				this.type = 2;
			} else if(normalized.equals("insert") || normalized.equals("from")) {
				this.type = 4;
			} else if(normalized.equals("update")) {
				this.type = 5;
			} else if(normalized.equals("delete")) {
				this.type = 6;
			}
		}

		return parse;
	}

	/**
	 * Rebuilds createTableColumns on every call, and returns -1 for non-type-2 statements. It must
	 * run before getCreateTableColumns or setCreateTableColumnValue, which otherwise return null
	 * or do nothing.
	 */
	public int getCreateTableColumnCount() {
		if(this.getType() != 2) {
			return -1;
		} else {
			try {
				this.createTableColumns = new ObjectList();
				return this.collectNodes(this.parseTree, this.createTableColumns);
			} catch(SQLException e) {
				return 0;
			}
		}
	}

	public ObjectList getCreateTableColumns(int position) {
		try {
			return this.createTableColumns == null ? null : this.getHolderSublist(this.createTableColumns, position);
		} catch(SQLException e) {
			return null;
		}
	}

	public void setCreateTableColumnValue(int position, String value) {
		try {
			if(this.createTableColumns != null) {
				this.setHolderToken(this.createTableColumns, position, value);
			}
		} catch(SQLException e) {
			;
		}

	}

	/**
	 * The counter is appended, so on a fresh list it sits at element 0, where the holder accessors
	 * look; a second call on the same list adds a counter they ignore.
	 */
	public int collectNodes(ParseNode tree, ObjectList list)
		throws SQLException {
		NodeCounter counter = new NodeCounter();
		list.addElement(counter);
		return counter.count(tree, this.exceptions);
	}

	public int countParseNodes(ObjectList list)
		throws SQLException {
		return this.collectNodes(this.parseTree, list);
	}

	/**
	 * These three accessors rely on element 0 having been placed by collectNodes.
	 */
	public ObjectList getHolderSublist(ObjectList list, int position)
		throws SQLException {
		TokenListHolder holder = (TokenListHolder)list.elementAt(0);
		return holder.getTokens(position);
	}

	public ObjectList getHolderTokens(ObjectList list, int position)
		throws SQLException {
		TokenListHolder holder = (TokenListHolder)list.elementAt(0);
		return holder.getNodes(position);
	}

	public void setHolderToken(ObjectList list, int position, String value)
		throws SQLException {
		TokenListHolder holder = (TokenListHolder)list.elementAt(0);
		// A trailing space is appended to the stored token.
		holder.setToken(position, value + " ", this.exceptions);
	}

	/**
	 * Items inside a row are concatenated with nothing between them, and rows are separated by ",
	 * ". A non-query reports -1 rows and so yields an empty string; a failure yields null.
	 */
	public String getFullText() {
		StringBuilder sb = new StringBuilder();

		try {
			int tokens = this.getTokenCount();

			for(int i = 0; i < tokens; ++i) {
				ObjectList row = this.getTokenList(i);
				int singleRowSize = row.size();

				for(int item = 0; item < singleRowSize; ++item) {
					String rowItem = (String)row.elementAt(item);
					sb.append(rowItem);
				}

				if(i < tokens - 1) {
					sb.append(", ");
				}
			}
		} catch(SQLException e) {
			return null;
		}

		return sb.toString();
	}

	/**
	 * Renders the first node of type 1050 in a query. Any exception leaves the result null.
	 */
	protected String getTextOfFirstFrom() {
		NodeFinder finder = null;
		String sqlText = null;
		if(this.getType() == 1) {
			finder = new NodeFinder();

			try {
				ParseNode node = finder.find(this.parseTree, 1050, this.exceptions);
				if(node != null) {
					sqlText = new SqlTextBuilder().buildText(node, false, this.exceptions);
				}
			} catch(Exception e) {
				;
			}
		}

		return sqlText;
	}

	/**
	 * Builds a new reader on every call, replacing tokenList, so earlier setTokenValue changes
	 * held in the old reader are lost.
	 */
	public int getTokenCount() throws SQLException {
		if(this.getType() != 1) {
			return -1;
		} else {
			this.tokenList = new TokenListReader();
			return this.tokenList.readTokens(this.parseTree, this.exceptions);
		}
	}

	/**
	 * Reads the tokens only when no reader is held; for a non-query it returns null.
	 */
	public ObjectList getTokenList(int position) throws SQLException {
		return this.tokenList == null && this.getTokenCount() == -1 ? null : this.tokenList.getTokens(position);
	}

	/**
	 * Stores the value with a trailing space; for a non-query with no reader held it does nothing.
	 */
	public void setTokenValue(int position, String value)
		throws SQLException {
		if(this.tokenList != null || this.getTokenCount() != -1) {
			this.tokenList.setToken(position, value + " ", this.exceptions);
		}
	}

	/**
	 * The list items must be Strings; the comparison ignores case.
	 */
	public boolean containsIgnoreCase(ObjectList list, String keyword) {
		int rowSize = list.size();

		for(int i = 0; i < rowSize; ++i) {
			String token = (String)list.elementAt(i);
			if(keyword.equalsIgnoreCase(token)) {
				return true;
			}
		}

		return false;
	}

	public boolean hasNodeType(ObjectList list, int type) {
		int rowSize = list.size();

		for(int i = 0; i < rowSize; ++i) {
			ParseNode node = (ParseNode)list.elementAt(i);
			if(type == node.type) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Appends each non-null value, stopping at the first value equal to terminator. Example:
	 * values "a", "=", "1" with "=" give "a"; a null terminator joins them all.
	 */
	public String joinValues(ObjectList list, String terminator) {
		StringBuilder sb = new StringBuilder();
		int rowSize = list.size();
		ParseNode node = null;

		for(int i = 0; i < rowSize; ++i) {
			node = (ParseNode)list.elementAt(i);
			if(node.value != null) {
				if(terminator != null && terminator.equals(node.value)) {
					break;
				}

				sb.append(node.value);
			}
		}

		return sb.toString();
	}

	/**
	 * For a query only. Slots whose index has parity nameParity and that do not start with '.' or
	 * ':' either add a space (addSpace) or stop any further appending. A comma outside parentheses
	 * means more than one expression and gives null. Example with addSpace false and tokens t . c:
	 * no name-slot token comes up, so the result is "t.c". With tokens t c, slot 1 stops
	 * appending, so the result is "t".
	 */
	public String buildText(boolean addSpace, BaseConnection connection) throws SQLException {
		String r = null;
		if(this.getType() == 1) {
			ExpressionTokenizer tokenizer = new ExpressionTokenizer();
			tokenizer.tokenize(this.parseTree, this.exceptions);
			int numSlots = tokenizer.tokenCount();
			if(numSlots > 0) {
				r = "";
				boolean appendTokens = true;
				// parity of the slots that hold names; switches when a separator comes first
				int nameParity = 1;
				boolean inParens = false;

				for(int s = 0; s < numSlots; ++s) {
					String token = tokenizer.getToken(s);
					char first = token.charAt(0);
					// 46 is '.' and 58 is ':'.
					if(s % 2 == 0 && (first == 46 || first == 58)) {
						nameParity = 0;
					}

					if(s % 2 == nameParity && first != 46 && first != 58) {
						if(addSpace) {
							r = r + " ";
						} else {
							appendTokens = false;
						}
					}

					// 40 is '(' and 41 is ')'; a '(' in slot 0 does not open a group.
					if(s > 0 && first == 40) {
						inParens = true;
					} else if(first == 41) {
						inParens = false;
					}

					// a top-level comma means more than one expression
					if(inParens == false && first == 44) {
						r = null;
						break;
					}

					if(appendTokens) {
						// A space goes between tokens unless the text so far ends in one of ". : (
						// ," or a space, or the token starts with one of ". : ) ," or a space.
						if(r.length() > 0 && ".: (,".indexOf(r.charAt(r.length() - 1)) < 0 && ".: ),".indexOf(first) < 0) {
							r = r + " ";
						}

						r = r + token;
					}
				}
			}
		}

		// With quoteMode 1 the text is normalized by ClauseBuilder before it is returned.
		return connection.quoteMode == 1 ? ClauseBuilder.normalize(r, connection) : r;
	}

	public String getNormalizedText(BaseConnection connection) throws SQLException {
		return this.buildText(false, connection);
	}

	/**
	 * Looks only inside queries; a failed search counts as not found.
	 */
	protected boolean hasNodeOfType(int type) {
		boolean uses = false;
		if(this.getType() == 1) {
			NodeFinder finder = new NodeFinder();

			try {
				ParseNode node = finder.find(this.parseTree, type, this.exceptions);
				if(node != null) {
					uses = true;
				}
			} catch(SQLException e) {
				;
			}
		}

		return uses;
	}

	public boolean isCachedFlag() {
		return this.cachedFlag;
	}

	void setCachedFlag(boolean cachedFlag) {
		this.cachedFlag = cachedFlag;
	}

	public boolean isRestricted() { return this.restricted;
	}

	public void setExplicit(boolean explicitFlag) {
		this.explicitFlag = explicitFlag;
	}

	public boolean isExplicit() { return this.explicitFlag;
	}

	void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	public boolean hasDistinctClause() {
		return this.hasNodeOfType(1010);
	}

	/**
	 * Types 0 and 4 use a case-insensitive substring search of the raw text, so any occurrence of
	 * "where" counts. Types 1, 5 and 6 need a 1009 node with a child. Any other type gives false.
	 */
	public boolean hasWhereClause() {
		boolean hasWhereClause = false;
		switch(this.getType()) {
			case 0:
			case 4:
				hasWhereClause = this.sqlText.toLowerCase().indexOf("where") != -1;
				break;
			case 1:
			case 5:
			case 6:
				NodeFinder finder = new NodeFinder();

				try {
					ParseNode node = finder.find(this.parseTree, 1009, this.exceptions);
					if(node != null && node.child != null) {
						hasWhereClause = true;
					}
				} catch(SQLException e) {
					;
				}
				break;
			case 2:
			case 3:
				hasWhereClause = false;
				break;
		}

		return hasWhereClause;
	}

	public boolean hasOrderClause() {
		return this.hasNodeOfType(1013);
	}

	public boolean hasHavingClause() {
		return this.hasNodeOfType(1011);
	}

	public boolean hasJoinClause() {
		return this.hasNodeOfType(1012);
	}

	/**
	 * Returns true on the first row holding any keyword or a "?" token. A null or empty keyword
	 * array gives false, and so does a non-query, which reports -1 rows.
	 */
	public boolean containsAny(String[] keywords) throws SQLException {
		if(keywords == null) {
			return false;
		} else {
			int tokens = this.getTokenCount();

			for(int i = 0; i < tokens; ++i) {
				ObjectList row = this.getTokenList(i);

				for(int j = 0; j < keywords.length; ++j) {
					if(this.containsIgnoreCase(row, keywords[j]) || this.containsIgnoreCase(row, "?")) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Only the first token row is checked.
	 */
	public boolean hasDistinct() throws SQLException {
		return this.getTokenCount() > 0?this.containsIgnoreCase(this.getTokenList(0), "DISTINCT"):false;
	}

	/**
	 * 63 is '?' and 123 is '{'.
	 */
	private boolean containsQuestionMark() {
		return this.sqlText.indexOf(63) == -1?false:true;
	}

	private boolean containsBrace() {
		return this.sqlText.indexOf(123) == -1?false:true;
	}

	public ObjectList getReferencedColumns() {
		ColumnReferenceCollector collector = new ColumnReferenceCollector();
		return collector.collect(this.parseTree, this.exceptions);
	}

	/**
	 * For queries only. Each entry becomes a ClauseBuilder built from the child values of its [0]
	 * node, with the alias from the [1] node when present. No entries gives null.
	 */
	public ObjectList getJoinInfo() {
		try {
			if(this.getType() != 1) {
				return null;
			} else {
				if(this.joinInfo == null) {
					// When the first parse produced no join info, the text is parsed again with
					// flags 20 (16 | 4) and the copy's result is cached here.
					this.joinInfo = (new SqlStatement(this, 20)).joinInfo;
				}

				if(this.joinInfo != null && this.joinInfo.size() > 0) {
					ObjectList result = new ObjectList();
					int size = this.joinInfo.size();

					for(int i = 0; i < size; ++i) {
						ClauseBuilder builder = null;
						builder = new ClauseBuilder();

						for(ParseNode joinNode = ((ParseNode)((Object[])this.joinInfo.elementAt(i))[0]).child; joinNode != null; joinNode = joinNode.next) {
							builder.addPart(joinNode.value);
						}

						ParseNode sourceNode = (ParseNode)((Object[])this.joinInfo.elementAt(i))[1];
						if(sourceNode != null) {
							builder.setAlias(sourceNode.value);
						}

						result.add(builder);
					}

					return result;
				} else {
					return null;
				}
			}
		} catch(SQLException e) {
			return null;
		}
	}

	/**
	 * One ColumnMeta per token row; a non-query, zero rows or a failure gives null.
	 */
	public ColumnMeta[] getColumnMetas() {
		try {
			if(this.getType() != 1) {
				return null;
			} else {
				int count = this.getTokenCount();
				if(count <= 0) {
					return null;
				} else {
					ColumnMeta[] returner = new ColumnMeta[count];

					for(int t = 0; t < count; ++t) {
						returner[t] = new ColumnMeta(this.getTokenList(t));
					}

					return returner;
				}
			}
		} catch(SQLException e) {
			return null;
		}
	}

	/**
	 * Types 3 to 6 count as modifying; 0, 1 and 2 do not.
	 */
	public boolean isModifying() {
		boolean isModifying = false;
		switch(this.type) {
			case 3:
			case 4:
			case 5:
			case 6:
				isModifying = true;
		}

		return isModifying;
	}

	/**
	 * Carries the three booleans the second constructor copies.
	 */
	public static class StatementFlags {
		boolean mayCache;
		boolean lazyFlag;
		boolean readOnlyFlag;

		public StatementFlags(boolean mayCache, boolean lazyFlag, boolean readOnlyFlag) {
			this.mayCache = mayCache;
			this.lazyFlag = lazyFlag;
			this.readOnlyFlag = readOnlyFlag;
		}
	}
}
