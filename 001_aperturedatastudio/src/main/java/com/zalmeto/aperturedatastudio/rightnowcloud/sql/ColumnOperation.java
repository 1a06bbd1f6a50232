/*
 * Queues one or more rows of column values for a table, runs them as one batch through the table's
 * executeBatch, and can absorb a later operation with the same target. Rows are copied at
 * construction into a private DATA message, so merge can keep appending to it.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.KeyedMetadataMap;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

class ColumnOperation extends TableOperation {
    final ProtocolMessage values;
    final KeyedMetadataMap columns;
    final boolean[] flags;

    ColumnOperation(RowTable source, ProtocolMessage packet, KeyedMetadataMap querySpec, boolean[] returnKeys) {
        super(1, source);
        this.columns = querySpec;
        // Uses its own message, so rows added later by merge do not go into the caller's packet
        // object.
        this.values = new ProtocolMessage(ProtocolMessage.DATA);

        // Walks the packet's linked ParamSet chain and adds each row's values in order.
        for (ParamSet current = packet.first; current != null; current = current.next) {
            this.values.add(current.values);
        }

        this.flags = returnKeys;
    }

    ColumnOperation(RowTable source, Object[] value, KeyedMetadataMap querySpec, boolean[] returnKeys) {
        super(1, source);
        this.columns = querySpec;
        this.values = new ProtocolMessage(ProtocolMessage.DATA);
        this.values.add(value);
        this.flags = returnKeys;
    }

    @Override
    final SchemaException[] execute(CloudSession stub) throws SchemaException {
        // Sends every queued row in one call together with the column spec and key flags, and
        // returns that batch's errors.
        return super.table.executeBatch(stub, this.values, this.columns, this.flags).getErrors();
    }

    @Override
    final boolean sameTarget(TableOperation another) {
        if (!super.sameTarget(another)) {
            return false;
        } else {
            ColumnOperation other = (ColumnOperation) another;
            // Beyond the base check, both operations must request the same keys: equal length and
            // the same flag at every position. For example, {true,false} against {true,true} fails
            // at index 1.
            if (this.flags.length != other.flags.length) {
                return false;
            } else {
                for (int f = 0; f < this.flags.length; ++f) {
                    if (this.flags[f] != other.flags[f]) {
                        return false;
                    }
                }

                return true;
            }
        }
    }

    @Override
    final TableOperation merge(TableOperation secondOp) {
        // Appends the second operation's rows after this one's and returns this; the second
        // operation itself is left unchanged.
        ColumnOperation second = (ColumnOperation) secondOp;

        for (ParamSet next = second.values.first; next != null; next = next.next) {
            this.values.add(next.values);
        }

        return this;
    }
}
