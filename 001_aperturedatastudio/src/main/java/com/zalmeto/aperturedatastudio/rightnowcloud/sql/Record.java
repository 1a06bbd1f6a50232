/*
 * Represents one row bound to a statement: its id, kind, values and a linked chain of per-column
 * CachedResult objects. A row built from new values is marked modified and pending, so the next
 * save writes it; a row can also be read back from a RowInput. save writes the kind and the
 * columns, and writes the row values only while pending. create picks TrackedRecord when the
 * statement is tracked. Equality and the hash code rest on the id alone.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ValueSink;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RowInput;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RowOutput;
import java.io.IOException;
import java.io.UncheckedIOException;

public class Record extends RowBase {
    static String revision = "$Revision$";
    static final int UNSET = -1;
    protected BaseStatement table;
    int kind;
    /**
     * True while the row values still need writing; save and reset clear it.
     */
    protected boolean pending;
    /**
     * Set on creation and by markModified, and cleared once the columns are written.
     */
    boolean modified;

    Record() {
    }

    public static Record create(BaseStatement table, Object[] values) throws SchemaException {
        return table.tracked ? new TrackedRecord(table, values) : new Record(table, values);
    }

    Record(BaseStatement stmt, Object[] incoming) throws SchemaException {
        this.table = stmt;
        int numColumns = stmt.getColumnCount();
        // Creates one CachedResult per column index, linked through next; index 0 is created even
        // when the column count is 0.
        this.columns = CachedResult.create(this, 0, stmt);
        CachedResult columnBase = this.columns;

        for (int c = 1; c < numColumns; ++c) {
            columnBase.next = CachedResult.create(this, c, stmt);
            columnBase = columnBase.next;
        }

        // The array is stored as given, not copied.
        this.values = incoming;
        this.modified = true;
        this.pending = true;
    }

    public Record(BaseStatement table, RowInput rowInput) throws IOException, SchemaException {
        this.table = table;
        // Reads the id, the kind, the per-column state and then the values, in that order.
        this.id = rowInput.readId();
        this.kind = rowInput.readKind();
        int valueCount = table.getColumnCount();
        this.columns = CachedResult.create(this, rowInput, 0, table);
        CachedResult columnBase = this.columns;

        for (int col = 1; col < valueCount; ++col) {
            columnBase.next = CachedResult.create(this, rowInput, col, table);
            columnBase = columnBase.next;
        }

        this.values = rowInput.readValues(this.table.getDefaultChunkSize());
    }

    private final void readFrom(RowInput rowInput) throws IOException, SchemaException {
    }

    @Override
    public void reset() throws SchemaException {
        super.reset();
        this.pending = false;
        this.modified = false;
        // With the table cleared, resolve returns null.
        this.table = null;
    }

    @Override
    public int getKind() {
        return this.kind;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    final void markModified() {
        this.modified = true;
    }

    @Override
    public boolean isChanged() {
        return this.modified;
    }

    public BaseStatement getTable() {
        return this.table;
    }

    @Override
    public int encode(RowOutput rowOutput) {
        // The column count goes in the upper bits: for example, 5 columns and an encoder result of
        // 3 give 5*16+3 = 83.
        return (this.table.getColumnCount() << 4) + rowOutput.encodeRecord(this);
    }

    @Override
    public void setKind(int newKind) {
        this.kind = newKind;
    }

    @Override
    public synchronized boolean hasChangedColumns() {
        for (CachedResult col = this.columns; col != null; col = col.next) {
            // True as soon as one column reports ready; an empty chain gives false.
            if (col.isReady()) {
                return true;
            }
        }

        return false;
    }

    @Override
    synchronized RowBase resolve() throws SchemaException {
        // Looks itself up by id in the statement's recordsById.
        return this.table == null ? null : (Record) this.table.recordsById.get(this.id);
    }

    /**
     * Does nothing here; TrackedRecord overrides it to build its column chain.
     */
    void initColumns() {
    }

    @Override
    public void save(RowOutput out) {
        try {
            // Columns are written on every save, but row values only once, while pending.
            this.writeColumns(out);
            if (this.pending) {
                out.writeRow(this.values, this.table);
                out.endRow();
                this.pending = false;
            }
        } catch (IOException e) {
            // Wraps the I/O failure because save declares no checked exception.
            throw new UncheckedIOException(e);
        }

    }

    private final void writeHeader(RowOutput out) {
    }

    @Override
    public void writeValues(RowOutput out, ValueSink sink) {
        // Unlike save, this always writes the row and leaves pending and modified unchanged; each
        // column must be a ColumnWriter.
        out.writeKind(this.kind);

        for (CachedResult col = this.columns; col != null; col = col.next) {
            ((ColumnWriter) col).writeValues(out, sink);
        }

        out.writeRow(this.getValues(), this.getTable());
        out.endRow();
    }

    private final void writeColumns(RowOutput out) throws IOException {
        out.writeKind(this.kind);

        for (CachedResult col = this.columns; col != null; col = col.next) {
            col.write(out);
        }

        this.modified = false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof Record) {
            Record other = (Record) obj;
            // Equal ids mean equal records whatever the table, which is consistent with hashCode.
            return other.id == this.id;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.id;
    }
}
