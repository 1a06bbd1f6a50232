/*
 * Builds and runs a tree of table reads: each block wraps one MaterializedTable, keeps child
 * blocks reached through foreign-key join relations, and shares one metadata index with the blocks
 * made from it. resolve chooses each block's columns and predicate and then recurses, so children
 * must be attached first. Column positions across the tree are laid out as a block's own columns
 * followed by each child's whole subtree in order; findColumnIndex, getColumnType and countColumns
 * all follow that layout. Rows come from RowCursor readers opened through the session's adapter:
 * fillFromReader loads every row, fillNextRow and advance step one row at a time, and fillAll
 * loads a child's rows under one parent key.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ReopenableReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.RowWindow;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.FieldReference;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.JoinRelation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetadataField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ForeignKeyLink;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.MaterializedTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryBlock extends SourceTableNode
{
    static String footprint = "$Revision$";

    /**
     * Child blocks in the order they were added; child i is paired with the sub-reader
     * getReader(i) in the fill, advance and flush methods.
     */
    private final ArrayList<QueryBlock> children = new ArrayList();

    /**
     * Join to the parent block, or null for a root block; its to-column is the column of this
     * table that receives the parent's key value.
     */
    private final JoinRelation parentRef;

    public ArrayList<Column> sourceColumns = null;

    public QueryNode[] filters;
    public String[] aliases;
    public ColumnType[] types;
    public QueryNode[] conditions;
    public QueryNode condition;
    public boolean distinct;
    public boolean grouped;
    public boolean sorted;
    public boolean limited;

    /**
     * Query options attached to this block; setOptions replaces them, and the copy constructor
     * copies each one.
     */
    private List<QueryOptions> references2 = new ArrayList();
    public boolean outer;
    /**
     * Cursor opened by fillNextRow when it is called without one, and kept for later advance and
     * flushReaders calls; readerOpen stays true until that cursor runs out of rows.
     */
    private RowCursor reader;
    boolean readerOpen;
    /**
     * One map serves the whole tree: the root creates it, and child blocks and copies take the
     * same instance, so each block's buildMetadataIndex adds to what its ancestors registered.
     */
    private final Map<MetaPath, MetaNode> metadataByKey;

    public QueryBlock(MaterializedTable table)
    {
        super(table);
        this.parentRef = null;
        this.metadataByKey = new HashMap();
        buildMetadataIndex();
    }

    /**
     * Builds a child block for the target table of a join. The parent's index is reused, so any
     * key the parent already holds keeps the parent's node.
     */
    public QueryBlock(QueryBlock parent, MaterializedTable target, JoinRelation relation)
    {
        super(target);
        this.parentRef = relation;
        this.metadataByKey = parent.metadataByKey;
        buildMetadataIndex();
    }

    /**
     * Copies the children, predicate and options deeply but shares the metadata index with the
     * original; the row window and the refresh hints start unset on the copy.
     */
    private QueryBlock(QueryBlock original)
    {
        super(original);
        this.parentRef = original.parentRef;
        this.metadataByKey = original.metadataByKey;
        this.identity = original.identity;
        buildMetadataIndex();
        for (int i = 0; i < original.children.size(); i++)
        {
            addChild((original.children.get(i)).copy());
        }
        if (original.predicate != null)
        {
            this.predicate = original.predicate.copy();
        }
        for (QueryOptions ref : original.references2)
        {
            appendRef(ref.copy());
        }
    }

    /** Set when the block reads rows by their key (an identity lookup), not a window of rows. */
    private boolean identity;

    public boolean isIdentity()
    {
        return identity;
    }

    public void setIdentity(boolean identity)
    {
        this.identity = identity;
    }

    /**
     * The kind of read the block makes, as recorded with its REST events: 1 an identity lookup,
     * 2 a read of child rows under a parent block, 3 a filtered read, 0 a plain scan.
     */
    public int getTypeCode()
    {
        // The checks run in this order, so identity wins over having a parent, and a parent wins
        // over a predicate: a child block with a filter reports 2, while a root block with a
        // filter reports 3.
        if (identity) return 1;
        if (hasParent()) return 2;
        return getPredicate() != null ? 3 : 0;
    }

    public QueryBlock copy()
    {
        return new QueryBlock(this);
    }

    /** The rows asked for (skip and limit); null when the query asks for all. */
    private RowWindow rowWindow;

    public void setRowWindow(RowWindow rowWindow)
    {
        this.rowWindow = rowWindow;
    }

    public RowWindow getRowWindow()
    {
        return rowWindow;
    }

    public void addChildren(List<ForeignKeyLink> links)
    {
        // Keeps asking takeMatching for a link from this block's source and turns each link
        // returned into a child built on the link's target side and relation; the loop ends when
        // null comes back.
        for (ForeignKeyLink link = ForeignKeyLink.takeMatching(links, this.source, true); link != null;
             link = ForeignKeyLink.takeMatching(links, this.source, true))
        {
            QueryBlock sub = new QueryBlock(this, link.targetSide, link.relation);
            addChild(sub);
        }
    }

    /** Adds the upward links as references (RelatedQuery) of this block, not as child blocks. */
    public void expandChildren(List<ForeignKeyLink> links)
    {
        super.addChildren(links);
    }

    public void addChild(QueryBlock child)
    {
        this.children.add(child);
    }

    public QueryBlock getChild(int n)
    {
        return this.children.get(n);
    }

    public int getChildCount()
    {
        return this.children.size();
    }

    /**
     * Registers each column's definition chain, walking from the column's node up through
     * getParentField. The first node is keyed by the column's value type and each ancestor by its
     * own column meta. The walk stops at the first key already in the map, so the earliest
     * registration of a key wins and a shared ancestor chain is stored once. Columns are visited
     * last to first, so when two columns yield the same key, the later column's node is kept.
     */
    private void buildMetadataIndex()
    {
        for (int i = -1 + getColumnCount(); i >= 0; i--)
        {
            Column col = getColumn(i);
            MetaNode node = col.getDefinition();
            MetaPath key = null;
            while (node != null)
            {
                key = key == null ? col.getValueType() : node.getColumnMeta();
                if (this.metadataByKey.containsKey(key))
                {
                    break;
                }
                this.metadataByKey.put(key, node);
                node = node.getParentField();
            }
        }
    }

    public NativeField findColumnRef(MetaPath key)
    {
        MetaNode node = this.metadataByKey.get(key);
        // Returns the node only when it is a NativeField; a missing key or any other node type
        // gives null.
        return node instanceof NativeField ? (NativeField) node : null;
    }

    public MetadataField findSimpleRef(MetaPath key)
    {
        MetaNode node = this.metadataByKey.get(key);
        // The reverse of findColumnRef: a NativeField gives null, a missing key gives null too,
        // and any other node is returned as a MetadataField.
        return node instanceof NativeField ? null : (MetadataField) node;
    }

    public void resolve()
            throws SqlException
    {
        // Column selection works on table positions, so the selection array needs at least as many
        // entries as the table has columns.
        int tcnt = this.tableMetadata.getColumnCount();
        Column key = null;
        if (this.parentRef != null)
        {
            key = this.parentRef.getToColumn();
        }
        boolean[] selection = this.source.getColumnSelection();

        int i = 0;
        while (i < tcnt)
        {
            Column col = this.tableMetadata.getColumn(i);
            // A column with an index of 0 or more is kept whatever the selection says. Any other
            // column is kept only when it is selected and is not the join column holding the
            // parent's key; findColumnIndex redirects lookups of that column to the parent.
            if (col.getIndex() >= 0)
            {
                addColumn(col);
            }
            else if ((key != col) && (selection[i]))
            {
                addColumn(col);
            }
            i++;
        }
        boolean combineRefsWithFilter = this.tableMetadata.getCatalog().combineReferenceFiltersWithContextFilter();

        // Starts from the source's filter. When the catalog asks for combined filters, each
        // reference's filter is ANDed in through combineAnd, which appends to an existing kind-28
        // node in place; otherwise each reference is only bound to this block.
        QueryNode composite = this.source.getFilter();
        for (int i2 = 0; i2 < (getReferenceCount()); i2++)
        {
            RelatedQuery ref = getReference(i2);
            if (combineRefsWithFilter)
            {
                composite = QueryNode.combineAnd(composite, ref.resolve(this));
            }
            else
            {
                ref.bindTo(this);
            }
        }
        setPredicate(composite);

        // Children resolve after this block, depth first.
        for (int i2 = 0; i2 < this.children.size(); i2++)
        {
            QueryBlock cb = this.children.get(i2);
            cb.resolve();
        }
    }

    @Deprecated
    public void addRef(QueryOptions ref)
    {
        this.references2.add(ref);
    }

    @Deprecated
    public QueryOptions getFirstRef()
    {
        // Null when no options are attached.
        return this.references2.size() > 0 ? this.references2.get(0) : null;
    }

    public void appendRef(QueryOptions ref)
    {
        this.references2.add(ref);
    }

    public List<QueryOptions> getRefs()
    {
        // Returns the live list, so a caller's changes show up in this block.
        return this.references2;
    }

    public void clearRefs()
    {
        this.references2.clear();
    }

    /** Cache refresh hints: read every row again (fullRefresh), and in one request (oneTrip). */
    public boolean fullRefresh;
    public boolean oneTrip;

    /** Replaces the block's options by the given one; null leaves none. */
    public void setOptions(QueryOptions options)
    {
        clearRefs();
        if (options != null)
        {
            appendRef(options);
        }
    }

    public boolean hasParent()
    {
        return this.parentRef != null;
    }

    public JoinRelation getParent()
    {
        return this.parentRef;
    }

    public int countColumns()
    {
        // Counts this block's own columns plus every descendant's: a block with 3 columns whose
        // children count 2 and 4 gives 9.
        int cnt = getColumnCount();

        int i = 0;
        while (i < this.children.size())
        {
            QueryBlock cb = this.children.get(i);
            cnt += cb.countColumns();
            i++;
        }
        return cnt;
    }

    @Override
    public int findColumnIndex(String db, String table, String col)
    {
        // Searches this block's columns first, then each child's subtree, adding the number of
        // columns that come before it. With 3 own columns and children counting 2 and 4, a match
        // at index 1 in the second child gives 3 + 2 + 1 = 6.
        int idx = super.findColumnIndex(db, table, col);
        if (idx != -1)
        {
            return idx;
        }
        int offset = getColumnCount();

        int i = 0;
        while (i < this.children.size())
        {
            QueryBlock cb = this.children.get(i);
            idx = cb.findColumnIndex(db, table, col);
            if (idx != -1)
            {
                return offset + idx;
            }
            // resolve leaves out the child's join to-column. So when the child's source knows the
            // named table and the name matches that column, the lookup goes to the parent's
            // from-column instead.
            if (cb.getSource().lookup(db, table) != null)
            {
                JoinRelation rel = cb.getParent();
                if (col.equals(rel.getToColumn().getName()))
                {
                    return super.findColumnIndex(null, null, rel.getFromColumn().getName());
                }
            }
            // Uses countColumns rather than getColumnCount, so the offset skips the child's whole
            // subtree and matches the child's own layout.
            offset += cb.countColumns();
            i++;
        }
        return -1;
    }

    @Override
    public MaterializedTable findTable(String db, String name)
    {
        MaterializedTable mt = super.findTable(db, name);
        if (mt != null)
        {
            return mt;
        }
        for (int i = 0; i < this.children.size(); i++)
        {
            QueryBlock cb = this.children.get(i);
            mt = cb.findTable(db, name);
            if (mt != null)
            {
                return mt;
            }
        }
        return null;
    }

    @Override
    public ColumnInfo getColumnType(int n)
    {
        // Maps a position across the whole tree to a block. With 3 own columns and children
        // counting 2 and 4, position 6 becomes 3 among the children, skips the first child's 2
        // columns, and is position 1 in the second child. A position past the end gives null.
        int cnt = getColumnCount();
        if (n < cnt)
        {
            return super.getColumnType(n);
        }
        n -= cnt;
        for (int i = 0; i < this.children.size(); i++)
        {
            QueryBlock cb = this.children.get(i);
            cnt = cb.countColumns();
            if (n < cnt)
            {
                return cb.getColumnType(n);
            }
            n -= cnt;
        }
        return null;
    }

    @Override
    public void collectSources(ArrayList<MaterializedTable> sources)
    {
        // Pre-order: this block's sources come before its children's.
        super.collectSources(sources);
        for (int i = 0; i < this.children.size(); i++)
        {
            QueryBlock cb = this.children.get(i);
            cb.collectSources(sources);
        }
    }

    public int getOffset()
    {
        // Returns the predicate's width, which for a CompositeNode is the sum of its item widths,
        // or 0 when there is no predicate.
        return this.predicate == null ? 0 : this.predicate.getWidth();
    }

    @Override
    public boolean isColumnNullable(int n)
    {
        // Positions inside the table use the column's subkind-30 check; later positions go to the
        // base class.
        int cnt = this.tableMetadata.getColumnCount();
        if (n < cnt)
        {
            return this.tableMetadata.getColumn(n).matchesSubkind(30);
        }
        return super.isColumnNullable(n);
    }

    public ArrayQuery locate(ValueCollector collector)
            throws SqlException
    {
        // The collector's kind is read as a position: table columns first, then each reference's
        // columns in order. With 5 table columns and references of 2 and 3 columns, kind 8 leaves
        // 3, passes the first reference, and becomes position 1 of the second. A position past all
        // the references gives null.
        int idx = collector.kind;
        if (idx >= this.tableMetadata.getColumnCount())
        {
            ArrayQuery aq = null;
            idx -= this.tableMetadata.getColumnCount();
            for (int i = 0; i < (getReferenceCount()); i++)
            {
                RelatedQuery ln = getReference(i);
                int cnt = ln.getColumnCount();
                if (idx < cnt)
                {
                    return ln.toExpression(collector, idx);
                }
                idx -= cnt;
            }
            return aq;
        }
        Column col = this.tableMetadata.getColumn(idx);
        return new ArrayQuery(new MetadataQuery(col), collector);
    }

    @Override
    public void apply(Session ss)
    {
        super.apply(ss);
        for (int i = 0; i < this.children.size(); i++)
        {
            QueryBlock cb = this.children.get(i);
            cb.apply(ss);
        }
    }

    @Override
    public void finish(Session ss)
    {
        super.finish(ss);
        for (int i = 0; i < this.children.size(); i++)
        {
            QueryBlock cb = this.children.get(i);
            cb.finish(ss);
        }
    }

    public void fillFromReader(Session s, RowCursor rr, Object key)
    {
        AbstractPhoenixAdapter phxAdapt = s.getStoreFor(this.tableMetadata);

        // When no reader is given, one is opened from the session's adapter for this block.
        if (rr == null)
        {
            rr = phxAdapt.executeReader(this, 0L, false);
        }
        while (rr.read())
        {
            // Values are indexed by table column position, so the array is sized to the table's
            // column count.
            Object[] values = new Object[this.tableMetadata.getColumnCount()];
            fillValues(values, rr);
            // A non-null key requires a parent join, and it overwrites whatever the reader gave
            // for the join to-column.
            if (key != null)
            {
                Column pcol = this.parentRef.getToColumn();
                int idx = this.tableMetadata.getColumnIndex(pcol.getName());
                values[idx] = key;
            }
            this.source.insertRow(s, values, false);
            for (int i = 0; i < (getReferenceCount()); i++)
            {
                // Only references whose field reference is present in this row get values.
                FieldReference fr = rr.getReference(i);
                if (fr != null)
                {
                    RelatedQuery ln = getReference(i);
                    int[] map = ln.getColumnMap();
                    Object[] refValues = new Object[map.length];
                    for (int j = 0; j < refValues.length; j++)
                    {
                        // map holds block column positions; each one is turned into a table
                        // position by name, because values is indexed by table position.
                        Column col = getColumn(map[j]);
                        int idx = this.tableMetadata.getColumnIndex(col.getName());
                        refValues[j] = values[idx];
                    }
                    ln.setValues(s, fr, refValues);
                }
            }

            for (int i = 0; i < this.children.size(); i++)
            {
                RowCursor subr = rr.getReader(i);
                if (subr != null)
                {
                    QueryBlock sub = this.children.get(i);
                    // Child rows are keyed by the value of the table's first unique column, so a
                    // table with child readers needs at least one unique column.
                    Column[] keys = this.tableMetadata.getUniqueColumns();
                    int idx = this.tableMetadata.getColumnIndex(keys[0].getName());
                    Object keyval = values[idx];
                    sub.fillAll(s, subr, keyval, this.source.keepsEmptyRows());
                    subr.close();
                }
            }
        }
        rr.close();
    }

    public void fillNextRow(Session s, RowCursor rr, Object key)
    {
        AbstractPhoenixAdapter phxAdapt = s.getStoreFor(this.tableMetadata);

        // Only a reader opened here is kept in this.reader; a reader passed in is not stored.
        if (rr == null)
        {
            rr = phxAdapt.executeReader(this, 0L, false);
            this.reader = rr;
            this.readerOpen = true;
        }
        // Reads one row per call. When the reader is exhausted it is closed and readerOpen drops
        // to false, which is the value advance returns.
        if (rr.read())
        {
            Object[] values = new Object[this.tableMetadata.getColumnCount()];
            fillValues(values, rr);
            if (key != null)
            {
                Column pcol = this.parentRef.getToColumn();
                int idx = this.tableMetadata.getColumnIndex(pcol.getName());
                values[idx] = key;
            }
            this.source.insertRow(s, values, false);
            for (int i = 0; i < (getReferenceCount()); i++)
            {
                FieldReference fr = rr.getReference(i);
                if (fr != null)
                {
                    RelatedQuery ln = getReference(i);
                    int[] map = ln.getColumnMap();
                    Object[] refValues = new Object[map.length];
                    for (int j = 0; j < refValues.length; j++)
                    {
                        Column col = getColumn(map[j]);
                        int idx = this.tableMetadata.getColumnIndex(col.getName());
                        refValues[j] = values[idx];
                    }
                    ln.setValues(s, fr, refValues);
                }
            }

            for (int i = 0; i < this.children.size(); i++)
            {
                RowCursor subr = rr.getReader(i);
                if (subr != null)
                {
                    QueryBlock sub = this.children.get(i);
                    Column[] keys = this.tableMetadata.getUniqueColumns();
                    int idx = this.tableMetadata.getColumnIndex(keys[0].getName());
                    Object keyval = values[idx];
                    sub.fillAll(s, subr, keyval, this.source.keepsEmptyRows());
                    subr.close();
                }
            }
        }
        else
        {
            rr.close();
            this.readerOpen = false;
        }
    }

    public void fillAll(Session s, RowCursor rr, Object key, boolean keep)
    {
        AbstractPhoenixAdapter phxAdapt = s.getStoreFor(this.tableMetadata);

        int idx = -1;
        int i = 0;
        // Opens a reader when none is given, or reopens a closed reader that supports it.
        if (rr == null)
        {
            rr = phxAdapt.executeReader(this, 0L, false);
            this.readerOpen = true;
        }
        else if ((rr.isClosed()) && ((rr instanceof ReopenableReader)))
        {
            ((ReopenableReader) rr).reopen();
            this.readerOpen = true;
        }
        int colCount = this.tableMetadata.getColumnCount();
        // The key column's position is looked up once, before the loop.
        if (key != null)
        {
            Column pcol = this.parentRef.getToColumn();
            idx = this.tableMetadata.getColumnIndex(pcol.getName());
        }
        // The loop runs until the first failed read; when keep is set and no rows were read,
        // exactly one key-only row is inserted.
        for (;;)
        {
            boolean moreData = false;
            Object[] values = new Object[colCount];
            // The key goes in before the read, so the placeholder row for an empty result carries
            // it as well.
            if (key != null)
            {
                values[idx] = key;
            }
            moreData = rr.read();
            if (moreData)
            {
                fillValues(values, rr);
                this.source.insertRow(s, values, false);
                i++;
            }
            else if ((i == 0) && (keep))
            {
                // nothing was read: insert a row holding only the key
                this.source.insertRow(s, values, false);
            }
            if (!moreData)
            {
                break;
            }
        }
        rr.close();
        this.readerOpen = false;
    }

    public boolean advance(Session s)
    {
        // Commits the rows loaded so far, prepares each reference that has a field reference in
        // the current row, and flushes children that had a sub-reader, all before reading the next
        // row. this.reader must already have been set by a fillNextRow call made without a reader.
        this.source.commit();
        for (int i = 0; i < (getReferenceCount()); i++)
        {
            FieldReference fr = this.reader.getReference(i);
            if (fr != null)
            {
                RelatedQuery ref = getReference(i);
                ref.prepare(fr);
            }
        }
        for (int i = 0; i < this.children.size(); i++)
        {
            if (this.reader.getReader(i) != null)
            {
                QueryBlock cb = this.children.get(i);
                cb.flushReaders();
            }
        }
        fillNextRow(s, this.reader, null);
        // False once the reader has run out of rows.
        return this.readerOpen;
    }

    public void flushReaders()
    {
        this.source.commit();
        // The source is committed even when no reader was ever opened here.
        if (this.reader == null)
        {
            return;
        }
        for (int i = 0; i < (getReferenceCount()); i++)
        {
            FieldReference fr = this.reader.getReference(i);
            if (fr != null)
            {
                RelatedQuery ref = getReference(i);
                ref.prepare(fr);
            }
        }
        for (int i = 0; i < this.children.size(); i++)
        {
            if (this.reader.getReader(i) != null)
            {
                QueryBlock cb = this.children.get(i);
                // Recurses, so each child subtree with a sub-reader in the current row is flushed
                // in turn.
                cb.flushReaders();
            }
        }
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        return copy();
    }
}
