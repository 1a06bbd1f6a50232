package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;

/**
 * How a connection's SQL dialect writes the JDBC escapes ({call}, {d}/{t}/{ts}, {fn}, {limit}) and
 * native DDL; the binder asks it while rewriting a statement.
 */
public abstract class ConnectionContext {

    /** 2 when the escape of this node type keeps its own syntax, 1 when it is translated. */
    public abstract int getCallSyntax(int type);

    public abstract String translateCall(ProcedureCall call) throws SQLException;

    public abstract String translateDateTimeLiteral(DateTimeLiteral literal) throws SQLException;

    public abstract String translateFunction(FunctionToken token) throws SQLException;

    public abstract String translateNativeDdl(NativeDdlStatement statement) throws SQLException;

    public abstract String translateLimit(LimitClause limit) throws SQLException;
}
