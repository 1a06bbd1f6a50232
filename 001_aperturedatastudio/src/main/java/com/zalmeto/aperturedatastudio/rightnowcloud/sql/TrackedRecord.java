/*
 * A record variant, chosen by Record.create for tracked statements, that writes only its kind and
 * values and reports changes through pending. When read from a RowInput it skips column data, so
 * columns stay null until initColumns or setColumns supplies them. resolve asks the statement's
 * findRecord, passing the current column chain.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RowInput;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RowOutput;
import java.io.IOException;

class TrackedRecord extends Record {
    static String revision = "$Revision$";

    TrackedRecord(BaseStatement stmt, Object[] incoming) throws SchemaException {
        super(stmt, incoming);
        this.pending = true;
    }

    TrackedRecord(BaseStatement stmt, RowInput rowInput) throws IOException, SchemaException {
        // Uses Record's empty constructor, so no columns are created and only the id, kind and
        // values are read.
        this.table = stmt;
        this.id = rowInput.readId();
        this.kind = rowInput.readKind();
        this.values = rowInput.readValues(this.table.getDefaultChunkSize());
        // A row just read is already stored, so it is not pending.
        this.pending = false;
    }

    @Override
    final RowBase resolve() throws SchemaException {
        return super.table.findRecord(this.id, this.columns);
    }

    @Override
    final void initColumns() {
        int numColumns = this.table.getColumnCount();
        this.columns = CachedResult.create(this, 0, this.table);
        CachedResult columnBase = this.columns;

        for (int c = 1; c < numColumns; ++c) {
            columnBase.next = CachedResult.create(this, c, this.table);
            columnBase = columnBase.next;
        }

    }

    final void setColumns(CachedResult list) {
        this.columns = list;
    }

    @Override
    public int encode(RowOutput rowOutput) {
        // Leaves out the column-count bits that Record.encode adds.
        return rowOutput.encodeRecord(this);
    }

    @Override
    public void save(RowOutput rowOutput) {
        rowOutput.writeKind(this.kind);
        rowOutput.writeRow(this.values, this.table);
        rowOutput.endRow();
        this.pending = false;
    }

    @Override
    public boolean isChanged() {
        // Reports pending rather than modified, since this save clears only pending.
        return this.pending;
    }

    @Override
    public void setId(int id) {
        // Pushes the new id into every column, each of which must be a RowColumn.
        this.id = id;

        for (CachedResult column = this.columns; column != null; column = column.next) {
            ((RowColumn) column).rowId = this.id;
        }

    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof TrackedRecord) {
            TrackedRecord other = (TrackedRecord) obj;
            // Also requires the same statement instance; equal records still share an id, so the
            // inherited hashCode stays consistent.
            return other.id == this.id && other.table == this.table;
        } else {
            return false;
        }
    }
}
