package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaColumn;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.TableMeta;

/** What a read fetches: the table, the columns as read and the columns selected from them. */
public class ReadSpec {
    public final TableMeta tableMeta;
    public final Object[] columns;
    public final MetaColumn[] selectedColumns;

    public ReadSpec(TableMeta tableMeta, Object[] columns, MetaColumn[] selectedColumns) {
        this.tableMeta = tableMeta;
        this.columns = columns;
        this.selectedColumns = selectedColumns;
    }
}
