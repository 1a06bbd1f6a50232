package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ParameterInfo;

/**
 * A procedure of a schema that returns rows: its name and schema, and the values its parameters
 * may take.
 */
public class ProcedureTable extends BaseTable implements Member {

    private final ParameterInfo parameterInfo;

    ProcedureTable(Catalog catalog, ColumnRef name, ParameterInfo parameterInfo) {
        super(catalog, name, 17);
        this.parameterInfo = parameterInfo;
    }

    public ParameterInfo getParameterInfo() {
        return parameterInfo;
    }
}
