package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.SQLException;

/** How a driver writes the parts of a JDBC escape in its own SQL. */
public abstract class SqlDialectBase {

    /** How far the dialect supports the escape of the given code: 1 partly, 2 fully. */
    public abstract int getEscapeSupportLevel(int escapeCode);

    public abstract String formatProcedureCall(ProcedureCall call);

    public abstract String formatTemporalLiteral(TemporalLiteral literal);

    public abstract String formatFunction(FunctionValue function) throws SQLException;

    public abstract String formatNativeDdl(NativeDdl ddl) throws SQLException;

    public abstract String formatRawSql(RawSqlText sql) throws SQLException;
}
