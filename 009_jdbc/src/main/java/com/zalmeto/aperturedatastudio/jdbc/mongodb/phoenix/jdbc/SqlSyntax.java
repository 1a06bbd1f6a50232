/*
 * Overrides the ConnectionContext hooks that turn parsed statement pieces into SQL text for a
 * BasePhoenixConnection. Procedure calls become CALL statements, and date and time literals become
 * typed TIME, DATE or TIMESTAMP literals. Three function ids map to CURRENT_DATE, CURRENT_TIME and
 * CURRENT_TIMESTAMP, native DDL gets a fixed prefix, and limit clauses render themselves.
 * getCallSyntax returns a numeric code for each type, and the stored connection is kept for
 * subclasses.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DateTimeLiteral;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.FunctionToken;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.LimitClause;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.NativeDdlStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ProcedureCall;

import java.sql.SQLException;

public class SqlSyntax extends ConnectionContext {

    static String footprint = "$Revision$";

    protected BasePhoenixConnection connection;

    protected SqlSyntax(BasePhoenixConnection connection) { this.connection = connection; }

    @Override
    public int getCallSyntax(int type) {
        int fid;

        // Each listed type gives 2 and every other type gives 1; the three groups are separate
        // cases with identical results.
        switch (type) {
                case 8193:
                case 8194:
                case 8196:
                    fid = 2;
                    break;
                case 8200:
                case 8213:
                case 8214:
                    fid = 2;
                    break;
                case 8209:
                    fid = 2;
                    break;
                default:
                    fid = 1;
                    break;
        }

        return fid;
    }

    @Override
    public String translateCall(ProcedureCall funcCall) {
        StringBuilder sb = new StringBuilder();
        // Arguments are appended as given, so name p with arguments '1, 2' yields 'CALL p(1, 2)'.
        sb.append("CALL ").append(funcCall.getName()).append("(").append(funcCall.getArguments()).append(")");
        return sb.toString();
    }

    @Override
    public String translateDateTimeLiteral(DateTimeLiteral tValue) {
        String sValue;
        // Type 8193 yields a TIME literal and 8194 a DATE literal, and any other type, unknown
        // ones included, falls through to TIMESTAMP.
        switch (tValue.getType()) {
            case 8193:
                sValue = "TIME '" + tValue.getTimeString()    + "'";
                break;
            case 8194:
                sValue = "DATE '" + tValue.getDateString()    + "'";
                break;
            default:
                sValue = "TIMESTAMP '" + tValue.getTimestampString() + "'";
                break;
        }
        return sValue;
    }

    @Override
    public String translateFunction(FunctionToken token) throws SQLException {
        switch (token.getFunctionId()) {
            case 16:
                return "CURRENT_DATE";
            case 17:
                return "CURRENT_TIME";
            case 18:
                return "CURRENT_TIMESTAMP";
            // Unmapped ids pass through as the token's original text.
            default:
                return token.getText();
        }
    }


    @Override
    public String translateNativeDdl(NativeDdlStatement statement) throws SQLException {
        String ddl = statement.getDdl();
        // The DDL text is prefixed exactly as received, with no checking or escaping.
        return "NATIVE DDL " + ddl;
    }
    
    @Override
    public String translateLimit(LimitClause limit) throws SQLException {
        // Rendering is left entirely to the LimitClause.
        return limit.toSql();
    }

}
