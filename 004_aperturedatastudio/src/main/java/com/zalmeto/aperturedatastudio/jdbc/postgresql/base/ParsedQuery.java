/*
 * Parses one SQL string into a tree, then derives the statement type, the parameter count and
 * clause details from that tree when asked. Each parsing constructor calls parse(). parse() scans
 * the raw text for '?' and '{', sets SqlParser option bits from the flags, rewrites escapes
 * through EscapeRewriter when a session is present, classifies the statement and counts
 * parameters. Most accessors run a helper walker such as TreeWriter, NodeFinder or
 * ColumnListCollector over the tree, and several keep their result in fields like valueNames,
 * columnSets or valueListCache on first use. A batched instance starts with no SQL; addBatch
 * queues entries and nextBatchEntry reparses this same object for each one.
 */
package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.ObjectList;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.RangeKeySet;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.UtilStringStream;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParsedQuery {
    private static String footprint = "$Revision$";
    /**
     * Bit values tested against flags. analyze copies bits 4, 8 and 16 into the parser options
     * unchanged, and bit 2 or 4 turns on escape handling only when the text holds a brace.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_PARAMS = 1;
    public static final int FLAG_ESCAPES = 2;
    public static final int FLAG_BIT_4 = 4;
    public static final int FLAG_BIT_8 = 8;
    public static final int FLAG_BIT_16 = 16;
    /**
     * Values that classify stores in statementType; TYPE_UNKNOWN stays when the leading keyword
     * matches none of its cases.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_SELECT = 1;
    public static final int TYPE_CREATE_TABLE = 2;
    public static final int TYPE_COPY = 3;
    public static final int TYPE_INSERT = 4;
    public static final int TYPE_UPDATE = 5;
    public static final int TYPE_DELETE = 6;
    private String sql;
    /**
     * Set only through setPartial; hasOnlyPlainTargets returns false while it is true.
     */
    private boolean partial = false;
    private boolean scrollable = false;
    private boolean returnsRows = false;
    /**
     * When null, parse skips the escape rewrite even if the text contains braces.
     */
    SessionContext session;
    /**
     * getTableNames replaces this with a new TreeInspector on every call; getParamSizes creates
     * one only if none exists yet.
     */
    TreeInspector typeResolver;
    private int flags;
    private boolean simpleMode = false;
    private boolean cached = false;
    private boolean literal = false;
    private int statementType;
    private ParseNode parseTree;
    /**
     * Filled only by collectParams for CREATE TABLE statements; getBindingGroup and setBinding do
     * nothing until then.
     */
    private ObjectList paramValues;
    /**
     * Holds the collector from the latest getColumnCount call; getColumnAt and setColumnAt build
     * it on demand, and parseResultColumns resets it to null.
     */
    private ColumnListCollector columnSets;

    /**
     * Both stay false unless the object was built through the QueryFlags constructor.
     */
    boolean isCached() {
        return this.cached;
    }

    boolean isLiteral() {
        return this.literal;
    }

    private boolean hasEscapes = false;
    private boolean hasParams = false;
    /**
     * Memo for isSimpleStatement; cacheValid stays false when the check throws, so the next call
     * tries again.
     */
    private boolean cachedValue = false;
    private boolean cacheValid = false;
    /**
     * -1 means not yet computed; getParameterCount fills it once and then returns the stored
     * value.
     */
    private int parameterCount = -1;
    /**
     * True only for objects made by the batch constructor.
     */
    private boolean batched = false;
    /**
     * Created on the first addBatch call and holds BatchEntry items in insertion order.
     */
    private ObjectList batch;

    /**
     * Pairs the SQL and flags queued by addBatch; nextBatchEntry copies both into the outer object
     * before reparsing.
     */
    class BatchEntry {
        String sql;
        int flags;
    }

    /**
     * Position of the next entry nextBatchEntry will parse; clearBatch resets it to 0.
     */
    private int batchIndex = 0;
    private BaseExceptions exceptions;
    /**
     * Subtrees supplied through the package-private setters. headNode feeds getHeadText,
     * columnsNode and valuesNode feed the INSERT helpers, and conditionNode feeds the UPDATE
     * branch of getParamText.
     */
    private ParseNode headNode;
    private ParseNode columnsNode;
    private ParseNode valuesNode;
    private ParseNode conditionNode;
    /**
     * Built lazily by collectNodes. Item 0 of each list is the collector itself, and the int
     * beside it is the group count that collectNodes returned.
     */
    private ObjectList columnNames;
    private int columnCount;
    private ObjectList valueNames;
    private int valueCount;
    /**
     * Built on the first UPDATE call to getParamText from conditionNode and reused afterwards.
     */
    private ColumnListCollector whereParts;
    private int wherePartCount;
    /**
     * Parameter marker nodes in tree order; setParamValue and getParamValue index them from 0.
     */
    private ObjectList paramNodes;
    /**
     * Memo of getValueListText, filled only when the value list is non-empty.
     */
    private String valueListCache;
    /**
     * Taken from the parser. Each item is an Object[] of two nodes: [0] heads a linkHead/linkNext
     * chain of column nodes, and [1] is a table name node or null.
     */
    private ObjectList joinPairs;

    /**
     * Any non-SQLException thrown while parsing, runtime exceptions included, is wrapped in an
     * SQLException; an SQLException is rethrown unchanged.
     */
    public ParsedQuery(String sql, int flags, boolean simpleMode, SessionContext session, BaseExceptions exceptions) throws SQLException {
        try {
            this.sql = sql;
            this.flags = flags;
            this.simpleMode = simpleMode;
            this.session = session;
            this.exceptions = exceptions;
            this.parse();
        } catch (SQLException e) {
            throw e;
        } catch (Throwable e) {
            throw new SQLException(e);
        }
    }

    /**
     * Same as the first constructor, but it also copies cached and literal; a null queryFlags
     * surfaces as a wrapped NullPointerException.
     */
    public ParsedQuery(String sql, int flags, QueryFlags queryFlags, SessionContext session, BaseExceptions exceptions) throws SQLException {
        try {
            this.sql = sql;
            this.flags = flags;
            this.simpleMode = queryFlags.simpleMode;
            this.cached = queryFlags.cached;
            this.literal = queryFlags.literal;
            this.session = session;
            this.exceptions = exceptions;
            this.parse();
        } catch (SQLException e) {
            throw e;
        } catch (Throwable e) {
            throw new SQLException(e);
        }
    }

    /**
     * Parses new text with the other query's flags, mode, session and exceptions. cached and
     * literal are not copied and stay false, and runtime exceptions propagate without wrapping.
     */
    public ParsedQuery(String sql, ParsedQuery other) throws SQLException {
        this.sql = sql;
        this.flags = other.flags;
        this.simpleMode = other.simpleMode;
        this.session = other.session;
        this.exceptions = other.exceptions;
        this.parse();
    }

    /**
     * Reparses the other query's SQL under different flags; getJoinConditions uses this with flags
     * 20 (bits 4 and 16) to obtain join pairs.
     */
    public ParsedQuery(ParsedQuery other, int flags) throws SQLException {
        this.sql = other.sql;
        this.flags = flags;
        this.simpleMode = other.simpleMode;
        this.session = other.session;
        this.exceptions = other.exceptions;
        this.parse();
    }

    /**
     * Does not parse anything, so parseTree stays null; tree-based methods should be used only
     * after nextBatchEntry has returned true.
     */
    public ParsedQuery(boolean simpleMode, SessionContext session, BaseExceptions exceptions) throws SQLException {
        this.simpleMode = simpleMode;
        this.session = session;
        this.exceptions = exceptions;
        this.batched = true;
    }

    public SessionContext getSession() {
        return this.session;
    }

    public void setSession(SessionContext session) {
        this.session = session;
    }

    /**
     * Hands only the current tree to TreeReleaser; trees from earlier batch entries had already
     * been replaced by reparsing.
     */
    public void releaseResources() throws SQLException {
        TreeReleaser gop = new TreeReleaser();
        gop.setExceptions(this.exceptions);
        gop.release(this.parseTree);
    }

    /**
     * analyze must run first because it builds the tree and sets hasEscapes and hasParams. The
     * escape rewrite comes before classify so classification reads the rewritten tree, and the
     * parameter count is computed and stored only when the text held a '?'.
     */
    void parse() throws SQLException {
        this.analyze();
        if (this.session != null && this.hasEscapes) {
            EscapeRewriter mutator = new EscapeRewriter();
            mutator.rewrite(this.parseTree, this.session, this.exceptions);
        }

        this.classify();
        if (this.hasParams) {
            this.getParameterCount();
        }

    }

    /**
     * Loads the next queued entry's SQL and flags into this object and reparses it. With two
     * queued entries, successive calls return true, true, then false, and it returns false at once
     * when nothing was queued.
     */
    public boolean nextBatchEntry() throws SQLException {
        boolean entry = false;
        if (this.batch != null && this.batchIndex < this.batch.size()) {
            BatchEntry batchObj = (BatchEntry)this.batch.itemAt(this.batchIndex);
            this.sql = batchObj.sql;
            this.flags = batchObj.flags;
            this.parse();
            ++this.batchIndex;
            entry = true;
        }

        return entry;
    }

    public boolean isBatched() {
        return this.batched;
    }

    public int getBatchSize() {
        return this.batch.size();
    }

    public void addBatch(String sql, int flags) {
        if (this.batch == null) {
            this.batch = new ObjectList();
        }

        BatchEntry entry = new BatchEntry();
        entry.sql = sql;
        entry.flags = flags;
        this.batch.append(entry);
    }

    /**
     * Empties the queue and rewinds the index so later entries start from the first one; the SQL
     * and tree of the last parsed entry remain in place.
     */
    public void clearBatch() {
        if (this.batch != null) {
            this.batch.truncate(0);
        }
        this.batchIndex = 0;
    }

    public String getSql() {
        return this.sql;
    }

    /**
     * Calls TreeWriter.toText with true; classify compares the lowercase result with keywords such
     * as select or create table.
     */
    public String getNormalizedSql() throws SQLException {
        try {
            TreeWriter de = new TreeWriter();
            return de.toText(this.parseTree, true, this.exceptions);
        } catch (SQLException e) {
            throw e;
        }
    }

    public int getType() {
        return this.statementType;
    }

    /**
     * Requires flag bit 4 and a root of kind 1001. It counts root children of kind 1002 and fails
     * on the second one, or on one whose first child exists and is not kind 1004; a kind-1002
     * child with no children passes. For example, one such child whose first child is kind 1004
     * gives true, and two such children give false.
     */
    public boolean hasSingleTarget() {
        if ((this.flags & 4) != 0 && this.parseTree.kind == 1001) {
            int found = 0;

            for(ParseNode stmt = this.parseTree.firstChild(); stmt != null; stmt = stmt.nextSibling()) {
                if (stmt.kind == 1002) {
                    ++found;
                    if (found > 1) {
                        return false;
                    }

                    if (stmt.firstChild() != null && stmt.firstChild().kind != 1004) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Needs bit 2 or 4 (mask 6) and a kind-1001 root. Each kind-1002 child checked must have a
     * first child of kind 1003. When multiple is false the loop stops after the first kind-1002
     * child, so later ones are not inspected. Even when every check passes, the result is false
     * while partial is set.
     */
    public boolean hasOnlyPlainTargets(boolean multiple) {
        if ((this.flags & 6) != 0 && this.parseTree.kind == 1001) {
            int found = 0;

            for(ParseNode stmt = this.parseTree.firstChild(); stmt != null; stmt = stmt.nextSibling()) {
                if (stmt.kind == 1002) {
                    ++found;
                    if (found > 1 && !multiple) {
                        return false;
                    }

                    if (stmt.firstChild() == null) {
                        return false;
                    }

                    if (stmt.firstChild().kind != 1003) {
                        return false;
                    }

                    if (!multiple) {
                        break;
                    }
                }
            }

            return !this.partial;
        } else {
            return false;
        }
    }

    /**
     * Only the first statement is examined, along the path root 1001, then first child 1002, then
     * its first child 1006, whose own first child must be kind 8210 or 8209.
     */
    private boolean isCopyCommand() {
        if (this.parseTree.kind == 1001) {
            ParseNode stmt = this.parseTree.firstChild();
            if (stmt == null || stmt.kind != 1002) {
                return false;
            } else {
                stmt = stmt.firstChild();
                if (stmt == null || stmt.kind != 1006) {
                    return false;
                } else {
                    stmt = stmt.firstChild();
                    return stmt != null && (stmt.kind == 8210 || stmt.kind == 8209);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Unlike getNormalizedSql this passes false to toText, and a writer failure yields an empty
     * string rather than an exception.
     */
    public String getSqlText() {
        try {
            TreeWriter de = new TreeWriter();
            return de.toText(this.parseTree, false, this.exceptions);
        } catch (SQLException e) {
            return "";
        }
    }

    /**
     * On failure it returns an immutable empty list, so callers must not add to the result.
     */
    public List<String> getTableNames() {
        try {
            this.typeResolver = new TreeInspector();
            return this.typeResolver.getTableNames(this.parseTree, false, this.exceptions);
        } catch (SQLException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Writes the tree into the caller's stream with the given range keys; writer errors propagate.
     */
    public void writeTo(UtilStringStream expression, RangeKeySet rangeKeys) throws SQLException {
        TreeWriter writer = new TreeWriter();
        writer.write(this.parseTree, expression, rangeKeys, this.exceptions);
    }

    /**
     * Only TYPE_SELECT statements are searched; every other type gets null without walking the
     * tree.
     */
    public String getFirstTableName() throws SQLException {
        if (this.getType() == 1) {
            TreeWriter de2 = new TreeWriter();
            return de2.getFirstTableName(this.parseTree, this.exceptions);
        } else {
            return null;
        }
    }

    /**
     * The collector is discarded right after processing, so a later getColumnAt rebuilds
     * columnSets through getColumnCount.
     */
    void parseResultColumns(String sql) throws SQLException {
        this.columnSets = new ColumnListCollector();
        this.columnSets.process(this.parseTree, sql, this.exceptions);
        this.columnSets = null;
    }

    void setHeadNode(ParseNode node) {
        this.headNode = node;
    }

    /**
     * setHeadNode must have been called first, because headNode is dereferenced directly.
     */
    void appendToHead(ParseNode node) {
        this.headNode.addChild(node);
    }

    void setValuesNode(ParseNode node) {
        this.valuesNode = node;
    }

    void setColumnsNode(ParseNode node) {
        this.columnsNode = node;
    }

    void setConditionNode(ParseNode node) {
        this.conditionNode = node;
    }

    /**
     * Returns null when no head node was set or when writing fails; otherwise the written text
     * with surrounding whitespace trimmed.
     */
    public String getHeadText() {
        String result = null;

        try {
            if (this.headNode != null) {
                TreeWriter de = new TreeWriter();
                result = de.toText(this.headNode, false, this.exceptions);
            }
        } catch (SQLException e) {
        }

        if (result != null) {
            result = result.trim();
        }

        return result;
    }

    /**
     * Works only for an INSERT that has a values node. Column nodes are collected once, and zero
     * columns gives "*". Each column's node texts are concatenated with no stop marker and joined
     * by bare commas, so columns a and b give "a,b".
     */
    public String getColumnList() {
        try {
            if (this.statementType == 4 && this.valuesNode != null) {
                if (this.columnNames == null) {
                    this.columnNames = new ObjectList();
                    this.columnCount = this.collectNodes(this.columnsNode, this.columnNames);
                }

                if (this.columnCount == 0) {
                    return "*";
                } else {
                    Object names = null;
                    StringBuilder text = new StringBuilder();

                    for(int i = 0; i < this.columnCount; ++i) {
                        text.append(this.joinTexts(this.getFieldValues(this.columnNames, i), (String)names));
                        if (i != this.columnCount - 1) {
                            text.append(',');
                        }
                    }

                    return text.toString();
                }
            } else {
                return null;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * index is 1-based and is shifted down by one before reading the group, so index 2 reads group
     * 1. An index above the collected value count gives null.
     */
    public String getValueText(int index) {
        try {
            if (this.statementType == 4 && this.valuesNode != null) {
                if (this.valueNames == null) {
                    this.valueNames = new ObjectList();
                    this.valueCount = this.collectNodes(this.valuesNode, this.valueNames);
                }

                if (index > this.valueCount) {
                    return null;
                } else {
                    return this.joinTexts(this.getFieldValues(this.valueNames, index - 1), (String)null);
                }
            } else {
                return null;
            }
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Builds "(v1,v2,...,vn)" from getValueText, trimming each value, and keeps the string for
     * later calls. With three values it appends v1 and v2 each followed by a comma, then v3
     * followed by ')'. A count of 0 returns null and stores nothing.
     */
    public String getValueListText() {
        if (this.statementType == 4) {
            if (this.valueListCache != null) {
                return this.valueListCache;
            }

            if (this.valuesNode != null) {
                int count = this.getValueCount();
                if (count > 0) {
                    int i = 1;

                    StringBuilder text;
                    for(text = new StringBuilder("("); i < count; ++i) {
                        String freeText = this.getValueText(i).trim();
                        text.append(freeText + ',');
                    }

                    text.append(this.getValueText(count).trim() + ')');
                    this.valueListCache = text.toString();
                    return this.valueListCache;
                }
            }
        }

        return null;
    }

    /**
     * index counts parameter markers (nodes of kind 1018) from 1. For UPDATE it scans the
     * condition groups and returns the text of the index-th group that holds a marker, up to its
     * '=' token. Given groups a=?, b=5, c=? and index 2, the first group counts 1, the second is
     * skipped and the third counts 2, giving "c". For INSERT it returns the column at the position
     * of the index-th value group that holds a marker.
     */
    public String getParamText(int index) {
        ObjectList fields = null;

        try {
            int i;
            if (this.statementType == 5) {
                if (this.conditionNode != null && this.whereParts == null) {
                    this.whereParts = new ColumnListCollector();
                    this.wherePartCount = this.whereParts.collect(this.conditionNode, this.exceptions);
                }

                if (index <= this.wherePartCount) {
                    i = 0;
                    int valueIndex = 0;

                    // Walk the SET assignments until the requested parameter marker is reached
                    while (i < index && valueIndex < this.wherePartCount) {
                        fields = this.whereParts.getNodes(valueIndex);
                        if (this.containsType(fields, 1018)) {
                            ++i;
                        }

                        ++valueIndex;
                        if (i < index) {
                            fields = null;
                        }
                    }

                    // fields is still null here when the loop ran out of groups before reaching
                    // the requested marker.
                    if (fields != null) {
                        return this.joinTexts(fields, "=");
                    }
                }

                return null;
            } else if (this.statementType != 4 || this.valuesNode == null) {
                return null;
            } else {
                if (this.columnNames == null) {
                    this.columnNames = new ObjectList();
                    this.columnCount = this.collectNodes(this.columnsNode, this.columnNames);
                }

                if (this.valueNames == null) {
                    this.valueNames = new ObjectList();
                    this.valueCount = this.collectNodes(this.valuesNode, this.valueNames);
                }

                fields = null;
                i = 0;
                int paramIndex = 0;

                // When index exceeds the value count the loop is skipped and i stays 0, which
                // yields null below.
                if (index <= this.valueCount) {
                    while (paramIndex < index) {
                        fields = this.getFieldValues(this.valueNames, i++);
                        if (fields == null) {
                            return null;
                        }

                        if (this.containsType(fields, 1018)) {
                            ++paramIndex;
                        }
                    }
                }

                if (i == 0) {
                    return null;
                } else {
                    // i is the 1-based position of the matching value group. With columns (x, y),
                    // values (1, ?) and index 1, i ends at 2 and the result is "y"; with no column
                    // list, columnCount is 0 and the same query gives "2".
                    return i > this.columnCount ? Integer.toString(i) : this.joinTexts(this.getFieldValues(this.columnNames, i - 1), (String)null);
                }
            }
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Builds the parser options from the text and the flags: bits 4, 8 and 16 are copied, bit 1 is
     * added when '?' occurs, and bit 2 is added when '{' occurs and flags has bit 2 or 4. For
     * flags 4 and text containing both characters, encodeFlags becomes 4|1|2 = 7. The parser is
     * attached to this object and given the double quote character. Escapes it reports but that
     * the brace scan missed still set hasEscapes, so parse will run the rewrite.
     */
    private void analyze() throws SQLException {
        Object encoder = null;
        int encodeFlags = 0;
        this.hasParams = this.containsPlaceholder();
        this.hasEscapes = this.containsEscape();
        if ((this.flags & 4) != 0) {
            encodeFlags |= 4;
        }

        if ((this.flags & 8) != 0) {
            encodeFlags |= 8;
        }

        if ((this.flags & 16) != 0) {
            encodeFlags |= 16;
        }

        if (this.hasParams) {
            encodeFlags |= 1;
            this.paramNodes = new ObjectList();
        }

        // Without a brace in the text the escape bit is never set, even when FLAG_ESCAPES is
        // passed.
        if (this.hasEscapes && ((this.flags & 4) != 0 || (this.flags & 2) != 0)) {
            encodeFlags |= 2;
        }

        SqlParser parser = new SqlParser(this.session, encodeFlags, this.simpleMode);
        parser.attach(this, this.exceptions);
        this.parseTree = parser.parse(this.sql, '"');
        if (parser.escapesFound) {
            this.hasEscapes = true;
        }

        this.joinPairs = parser.joinPairs;
    }

    /**
     * On a check failure it returns the previously stored value, false at first, and the check is
     * retried on the next call.
     */
    public boolean isSimpleStatement() {
        if (!this.cacheValid) {
            try {
                SimpleStatementChecker de = new SimpleStatementChecker();
                this.cachedValue = de.check(this.parseTree, this.exceptions);
                this.cacheValid = true;
            } catch (SQLException e) {
            }
        }

        return this.cachedValue;
    }

    /**
     * Text with no '?' gives 0 without walking the tree, and a null collector result also counts
     * as 0. An SQLException returns 0 without storing it, so a later call retries.
     */
    public int getParameterCount() {
        try {
            if (this.parameterCount == -1) {
                if (this.hasParams) {
                    this.paramNodes = new ObjectList();
                    ParameterCollector pe = new ParameterCollector();
                    this.paramNodes = pe.collect(this.parseTree, this.exceptions);
                    this.parameterCount = this.paramNodes == null ? 0 : this.paramNodes.size();
                } else {
                    this.parameterCount = 0;
                }
            }

            return this.parameterCount;
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Returns one count per parameter group as reported by TreeInspector; the list is empty when
     * the text has no '?' or the inspection fails.
     */
    public List<Integer> getParamSizes() {
        try {
            if (this.hasParams) {
                if (this.typeResolver == null) {
                    this.typeResolver = new TreeInspector();
                }

                return this.typeResolver.getParamGroupSizes(this.parseTree, this.exceptions);
            }
        } catch (SQLException e) {
        }

        return Collections.emptyList();
    }

    /**
     * Splits the flat input descriptor into one ParameterSet per group, consuming input slots in
     * order through a running counter that starts at 1. Sizes [2, 0, 1] give a first set with
     * inputs 1 and 2, a null entry for the empty group so positions line up, and a last set with
     * input 3. Errors give an empty list.
     */
    public List<ObjectList> buildParamBatches(ParameterSet inputDesc) {
        try {
            if (this.hasParams) {
                List<ObjectList> outputList = new ArrayList<>();
                List<Integer> paramSizes = this.getParamSizes();
                int paramNumber = 1;

                for(int rowIndex = 0; rowIndex < paramSizes.size(); ++rowIndex) {
                    ObjectList typeList = null;
                    if (paramSizes.get(rowIndex) > 0) {
                        typeList = new ObjectList();
                        ParameterSet desc = new ParameterSet(paramSizes.get(rowIndex), this.exceptions, inputDesc.owner);

                        for(int j = 1; j <= paramSizes.get(rowIndex); ++j) {
                            desc.set(j, 1, inputDesc.get(paramNumber++, 1));
                        }

                        typeList.add(desc);
                    }

                    outputList.add(typeList);
                }

                return outputList;
            }
        } catch (SQLException e) {
        }

        return Collections.emptyList();
    }

    /**
     * Only for an INSERT with a values node; it shares the valueNames cache with getValueText and
     * getParamText and returns 0 otherwise or on error.
     */
    public int getValueCount() {
        try {
            if (this.statementType == 4 && this.valuesNode != null) {
                if (this.valueNames == null) {
                    this.valueNames = new ObjectList();
                    this.valueCount = this.collectNodes(this.valuesNode, this.valueNames);
                }

                return this.valueCount;
            } else {
                return 0;
            }
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Counts direct children of the root with kind 1002 without checking the root's kind, unlike
     * hasSingleTarget.
     */
    public int getTargetCount() {
        int parmCount = 0;

        for(ParseNode stmt = this.parseTree.firstChild(); stmt != null; stmt = stmt.nextSibling()) {
            if (stmt.kind == 1002) {
                ++parmCount;
            }
        }

        return parmCount;
    }

    /**
     * Overwrites the text of the 0-based index-th marker node, so the tree itself changes; it does
     * nothing while paramNodes is null.
     */
    public void setParamValue(int index, String value) {
        if (this.paramNodes != null) {
            ParseNode targetStatement = (ParseNode)this.paramNodes.itemAt(index);
            targetStatement.text = value;
        }

    }

    /**
     * Walks backwards from the index-th marker to the first earlier node not of kind 1020 and
     * returns its text. For a chain col, 1020-node, ? it returns col's text. It returns null when
     * no parameters were counted or no such node exists.
     */
    public String getParamValue(int index) {
        String val = null;
        if (this.parameterCount > 0) {
            ParseNode param = (ParseNode)this.paramNodes.itemAt(index);

            // Skip over wrapping nodes of kind 1020
            ParseNode testParam;
            for(testParam = param.previous(); testParam != null && testParam.kind == 1020; testParam = testParam.previous()) {
            }

            if (testParam != null) {
                val = testParam.text;
            }
        }

        return val;
    }

    /**
     * COPY is recognised from the tree shape before any text is compared. Otherwise the lowercase
     * normalized text decides: select, with, xquery or values give TYPE_SELECT, "insert" or "from"
     * give TYPE_INSERT, and so on. The return value is true only for COPY and the select group,
     * and it is not stored in returnsRows.
     */
    public boolean classify() throws SQLException {
        boolean returnsResult = false;
        this.statementType = 0;
        if (this.isCopyCommand()) {
            returnsResult = true;
            this.statementType = 3;
        } else {
            String stmtType = this.getNormalizedSql().toLowerCase();
            if (!stmtType.equals("select") && !stmtType.equals("with") && !stmtType.equals("xquery") && !stmtType.equals("values")) {
                if (stmtType.equals("create table")) {
                    this.statementType = 2;
                } else if (stmtType.equals("insert") || stmtType.equals("from")) {
                    this.statementType = 4;
                } else if (stmtType.equals("update")) {
                    this.statementType = 5;
                } else if (stmtType.equals("delete")) {
                    this.statementType = 6;
                }
            } else {
                this.statementType = 1;
                returnsResult = true;
            }
        }

        return returnsResult;
    }

    /**
     * Only CREATE TABLE statements collect; other types get -1. Each call replaces paramValues
     * with a fresh collection over the whole tree and returns its group count, or 0 on error.
     */
    public int collectParams() {
        if (this.getType() != 2) {
            return -1;
        } else {
            try {
                this.paramValues = new ObjectList();
                return this.collectNodes(this.parseTree, this.paramValues);
            } catch (SQLException e) {
                return 0;
            }
        }
    }

    /**
     * Null before collectParams has run or when the lookup fails.
     */
    public ObjectList getBindingGroup(int index) {
        ObjectList list = null;

        try {
            if (this.paramValues != null) {
                list = this.getFieldGroup(this.paramValues, index);
            }
        } catch (SQLException e) {
        }

        return list;
    }

    /**
     * Silently ignored before collectParams; the stored value gains a trailing space through
     * setFieldValue.
     */
    public void setBinding(int index, String value) {
        try {
            if (this.paramValues != null) {
                this.setFieldValue(this.paramValues, index, value);
            }
        } catch (SQLException e) {
        }

    }

    /**
     * The collector is appended before it runs so that it becomes item 0 of an empty store, which
     * getFieldGroup, getFieldValues and setFieldValue read back. The store must therefore be empty
     * when passed in. Returns the number of groups found.
     */
    public int collectNodes(ParseNode root, ObjectList store) throws SQLException {
        NodeGroupCollector queue = new NodeGroupCollector();
        store.append(queue);
        return queue.collect(root, this.exceptions);
    }

    public int collectRootNodes(ObjectList store) throws SQLException {
        return this.collectNodes(this.parseTree, store);
    }

    /**
     * Reads item 0 of a list filled by collectNodes as a NodeGroupBank.
     */
    public ObjectList getFieldGroup(ObjectList source, int index) throws SQLException {
        NodeGroupBank bank = (NodeGroupBank)source.itemAt(0);
        return bank.getGroup(index);
    }

    public ObjectList getFieldValues(ObjectList source, int index) throws SQLException {
        NodeGroupBank bank = (NodeGroupBank)source.itemAt(0);
        return bank.getNodes(index);
    }

    /**
     * A single space is appended before storing, so "42" is stored as "42 ".
     */
    public void setFieldValue(ObjectList source, int index, String value) throws SQLException {
        NodeGroupBank bank = (NodeGroupBank)source.itemAt(0);
        bank.setGroup(index, value + " ", this.exceptions);
    }

    /**
     * Each column group's strings are concatenated with nothing between them, and columns are
     * separated by ", ". Groups [a] and [b, c] give "a, bc". A non-SELECT statement has count -1,
     * so the loop never runs and the result is "".
     */
    public String joinColumns() {
        StringBuilder result = new StringBuilder();

        try {
            int maxCols = this.getColumnCount();

            for(int i = 0; i < maxCols; ++i) {
                ObjectList cells = this.getColumnAt(i);
                int size = cells.size();

                for(int j = 0; j < size; ++j) {
                    result.append((String)cells.itemAt(j));
                }

                if (i < maxCols - 1) {
                    result.append(", ");
                }
            }

            return result.toString();
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Only SELECT statements are searched, for a node of kind 1050; any exception while finding or
     * writing gives null.
     */
    protected String getFromClause() {
        String content = null;
        Object node = null;
        if (this.getType() == 1) {
            NodeFinder seek = new NodeFinder();

            try {
                ParseNode foundNode = seek.find(this.parseTree, 1050, this.exceptions);
                if (foundNode != null) {
                    TreeWriter de = new TreeWriter();
                    content = de.toText(foundNode, false, this.exceptions);
                }
            } catch (Exception e) {
            }
        }

        return content;
    }

    /**
     * Builds a new collector on every call and replaces columnSets with it; a non-SELECT statement
     * returns -1 and leaves columnSets untouched.
     */
    public int getColumnCount() throws SQLException {
        if (this.getType() != 1) {
            return -1;
        } else {
            this.columnSets = new ColumnListCollector();
            return this.columnSets.collect(this.parseTree, this.exceptions);
        }
    }

    /**
     * Collects columns on first use; a non-SELECT statement gives null.
     */
    public ObjectList getColumnAt(int index) throws SQLException {
        if (this.columnSets == null) {
            int count = this.getColumnCount();
            if (count == -1) {
                return null;
            }
        }

        return this.columnSets.getGroup(index);
    }

    /**
     * The stored value gains a trailing space; a non-SELECT statement with nothing collected is
     * ignored.
     */
    public void setColumnAt(int index, String value) throws SQLException {
        if (this.columnSets == null) {
            int count = this.getColumnCount();
            if (count == -1) {
                return;
            }
        }

        this.columnSets.setGroup(index, value + " ", this.exceptions);
    }

    /**
     * Items in source must be Strings and value must be non-null, since value's equalsIgnoreCase
     * is called.
     */
    public boolean containsIgnoreCase(ObjectList source, String value) {
        int len = source.size();

        for(int i = 0; i < len; ++i) {
            String composite = (String)source.itemAt(i);
            if (value.equalsIgnoreCase(composite)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Items in source must be ParseNodes, because each one is cast before its kind is compared.
     */
    public boolean containsType(ObjectList source, int kind) {
        int len = source.size();

        for(int i = 0; i < len; ++i) {
            ParseNode composite = (ParseNode)source.itemAt(i);
            if (kind == composite.kind) {
                return true;
            }
        }

        return false;
    }

    /**
     * Concatenates non-null node texts without separators and stops before the first text equal to
     * marker; a null marker takes everything. For nodes a, =, ? with marker "=" the result is "a".
     */
    public String joinTexts(ObjectList source, String marker) {
        StringBuilder result = new StringBuilder();
        int len = source.size();
        Object node = null;

        for(int i = 0; i < len; ++i) {
            ParseNode composite = (ParseNode)source.itemAt(i);
            if (composite.text != null) {
                if (marker != null && marker.equals(composite.text)) {
                    break;
                }

                result.append(composite.text);
            }
        }

        return result.toString();
    }

    /**
     * Only SELECT statements build text, from the collected tokens. A top-level comma aborts with
     * null, while commas inside parentheses are kept. A space is inserted between tokens unless
     * the previous character is one of ". :(," or the token starts with one of ". :),". Tokens t,
     * ., c give "t" then "t." then "t.c". At the first odd-positioned token that is not '.' or
     * ':', withSpaces adds a space, or else token appending stops for good.
     */
    public String buildText(boolean withSpaces, BaseConnection conn) throws SQLException {
        String result = null;
        if (this.getType() == 1) {
            TokenCollector comp = new TokenCollector();
            TokenCollector composite = comp;
            comp.collect(this.parseTree, this.exceptions);
            int len = composite.getTokenCount();
            if (len > 0) {
                result = "";
                boolean addToken = true;
                boolean allowNode = true;
                int exactSpaces = 0;

                for(int i = 0; i < len; ++i) {
                    String token = composite.getToken(i);
                    char kind = token.charAt(0);
                    // Once an even-positioned token starts with '.' or ':', allowNode stays false
                    // and the parity test below switches to even positions.
                    if (i % 2 == 0 && (kind == '.' || kind == ':')) {
                        allowNode = false;
                    }

                    if (i % 2 == (allowNode ? 1 : 0) && kind != '.' && kind != ':') {
                        if (withSpaces) {
                            result = result + " ";
                        } else {
                            addToken = false;
                        }
                    }

                    if (i > 0 && kind == '(') {
                        exactSpaces = 1;
                    } else if (kind == ')') {
                        exactSpaces = 0;
                    }

                    // A top-level comma means more than one item; no single text can be built
                    if (exactSpaces == 0 && kind == ',') {
                        result = null;
                        break;
                    }

                    if (addToken) {
                        if (result.length() > 0 && ".: (,".indexOf(result.charAt(result.length() - 1)) < 0 && ".: ),".indexOf(kind) < 0) {
                            result = result + " ";
                        }

                        result = result + token;
                    }
                }
            }
        }

        // Identifier mode 1 passes the result through JoinCondition.convert, so conn must be
        // non-null even for non-SELECT statements.
        if (conn.identifierMode == 1) {
            result = JoinCondition.convert(result, conn);
        }

        return result;
    }

    public String getText(BaseConnection conn) throws SQLException {
        return this.buildText(false, conn);
    }

    /**
     * Only SELECT statements are searched; anything else, or a search failure, gives false.
     */
    protected boolean hasKeyword(int kind) {
        boolean result = false;
        if (this.getType() == 1) {
            NodeFinder seek = new NodeFinder();

            try {
                ParseNode foundNode = seek.find(this.parseTree, kind, this.exceptions);
                if (foundNode != null) {
                    result = true;
                }
            } catch (SQLException e) {
            }
        }

        return result;
    }

    public boolean isReturnsRows() {
        return this.returnsRows;
    }

    void setReturnsRows(boolean returnsRows) {
        this.returnsRows = returnsRows;
    }

    public boolean isPartial() {
        return this.partial;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public boolean isScrollable() {
        return this.scrollable;
    }

    void setPartial(boolean inputStr) {
        this.partial = inputStr;
    }

    /**
     * These helpers pass node kinds 1010, 1013, 1011 and 1012 to hasKeyword, so each returns false
     * for every non-SELECT statement.
     */
    public boolean hasOrderBy() {
        return this.hasKeyword(1010);
    }

    /**
     * Unknown and INSERT statements use a case-insensitive substring search of the raw text rather
     * than the tree. SELECT, UPDATE and DELETE need a node of kind 1009 whose linkHead is
     * non-null. CREATE TABLE and COPY are always false.
     */
    public boolean hasWhereClause() {
        boolean result = false;
        switch(this.getType()) {
            case 0:
            case 4:
                if (this.sql.toLowerCase().indexOf("where") != -1) {
                    result = true;
                }
                break;
            case 1:
            case 5:
            case 6:
                NodeFinder seek = new NodeFinder();

                try {
                    ParseNode where = seek.find(this.parseTree, 1009, this.exceptions);
                    if (where != null && where.linkHead != null) {
                        result = true;
                    }
                } catch (SQLException e) {
                }

                return result;
            case 2:
            case 3:
                result = false;
        }

        return result;
    }

    public boolean hasLimit() {
        return this.hasKeyword(1013);
    }

    public boolean hasOffset() {
        return this.hasKeyword(1011);
    }

    public boolean hasGroupBy() {
        return this.hasKeyword(1012);
    }

    /**
     * True when any column group contains one of the given names, or a "?" token, ignoring case.
     * The "?" test runs only inside the name loop, so an empty array gives false. A null array, or
     * a non-SELECT statement (count -1), also gives false.
     */
    public boolean hasAnyColumn(String[] columnNames) throws SQLException {
        if (columnNames == null) {
            return false;
        } else {
            int count = this.getColumnCount();

            for(int i = 0; i < count; ++i) {
                ObjectList fields = this.getColumnAt(i);

                for(int j = 0; j < columnNames.length; ++j) {
                    if (this.containsIgnoreCase(fields, columnNames[j]) || this.containsIgnoreCase(fields, "?")) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Looks only in the first column group for a DISTINCT token.
     */
    public boolean isDistinct() throws SQLException {
        int cols = this.getColumnCount();
        if (cols > 0) {
            ObjectList colSets = this.getColumnAt(0);
            return this.containsIgnoreCase(colSets, "DISTINCT");
        } else {
            return false;
        }
    }

    // 63 is '?', the parameter marker
    private boolean containsPlaceholder() {
        return this.sql.indexOf(63) == -1 ? false : true;
    }

    // 123 is '{', which opens a JDBC escape
    private boolean containsEscape() {
        return this.sql.indexOf(123) == -1 ? false : true;
    }

    /**
     * Runs the locator whatever the statement type.
     */
    public ObjectList getSelectList() {
        SelectListLocator locator = new SelectListLocator();
        return locator.locate(this.parseTree, this.exceptions);
    }

    /**
     * SELECT only. When the parser left no join pairs, the same SQL is reparsed with flags 20 to
     * obtain them and the result is kept. Each pair becomes a JoinCondition whose columns come
     * from the linkHead/linkNext chain of element 0 and whose table name comes from element 1 when
     * present. Null when there are no pairs or on error.
     */
    public ObjectList getJoinConditions() {
        try {
            if (this.getType() != 1) {
                return null;
            } else {
                if (this.joinPairs == null) {
                    ParsedQuery query = new ParsedQuery(this, 20);
                    this.joinPairs = query.joinPairs;
                }

                if (this.joinPairs != null && this.joinPairs.size() > 0) {
                    ObjectList joinList = new ObjectList();
                    int len = this.joinPairs.size();

                    for(int i = 0; i < len; ++i) {
                        Object targetList = null;
                        JoinCondition cond = new JoinCondition();

                        for(ParseNode node = ((ParseNode)((Object[])this.joinPairs.itemAt(i))[0]).linkHead; node != null; node = node.linkNext) {
                            cond.addColumn(node.text);
                        }

                        ParseNode tablename = (ParseNode)((Object[])this.joinPairs.itemAt(i))[1];
                        if (tablename != null) {
                            cond.setTableName(tablename.text);
                        }

                        joinList.add(cond);
                    }

                    return joinList;
                } else {
                    return null;
                }
            }
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Builds one ColumnDescription per column group; the result is null for a non-SELECT
     * statement, zero columns, or a collection failure.
     */
    public ColumnDescription[] getColumnMetadata() {
        try {
            if (this.getType() != 1) {
                return null;
            } else {
                int count = this.getColumnCount();
                if (count <= 0) {
                    return null;
                } else {
                    ColumnDescription[] descriptions = new ColumnDescription[count];

                    for(int i = 0; i < count; ++i) {
                        descriptions[i] = new ColumnDescription(this.getColumnAt(i));
                    }

                    return descriptions;
                }
            }
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * True for SELECT, COPY, INSERT, UPDATE and DELETE; CREATE TABLE and unknown statements give
     * false.
     */
    public boolean isDml() {
        boolean result = false;
        switch(this.statementType) {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
                result = true;
            case 2:
        }

        return result;
    }

    /**
     * Carries the three booleans read by the QueryFlags constructor of the outer class.
     */
    public static class QueryFlags {
        boolean simpleMode;
        boolean cached;
        boolean literal;

        public QueryFlags(boolean simpleMode, boolean cached, boolean literal) {
            this.simpleMode = simpleMode;
            this.cached = cached;
            this.literal = literal;
        }
    }
}
