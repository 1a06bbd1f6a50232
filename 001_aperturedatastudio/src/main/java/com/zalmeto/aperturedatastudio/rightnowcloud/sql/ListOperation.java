/*
 * Queues a list of items for a table insert, holds them in its own BundleList, and runs them
 * through insertListReturningErrors.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.BundleList;

class ListOperation extends TableOperation {
    final BundleList values = new BundleList();

    ListOperation(RowTable source, BundleList list) {
        super(3, source);
        // Copies element by element, so later merges do not alter the caller's list.
        int limit = list.size();

        for (int x = 0; x < limit; ++x) {
            this.values.add(list.get(x));
        }

    }

    @Override
    final SchemaException[] execute(CloudSession stub) throws SchemaException {
        return super.table.insertListReturningErrors(stub, this.values);
    }

    @Override
    final TableOperation merge(TableOperation firstOp) {
        ListOperation first = (ListOperation) firstOp;
        int limit = first.values.size();

        for (int x = 0; x < limit; ++x) {
            this.values.add(first.values.get(x));
        }

        return this;
    }
}
