/*
 * Turns escape-clause objects into SQL text. Procedure calls become CALL statements, temporal
 * literals become typed quoted literals, three function ids map to CURRENT_* keywords, native DDL
 * gets a fixed prefix, and raw SQL passes through unchanged. getEscapeSupportLevel reports level 2
 * for a fixed set of codes and 1 for any other code. The stored connection is never read by the
 * methods shown.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.SqlDialectBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.FunctionValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.NativeDdl;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ProcedureCall;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.RawSqlText;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.TemporalLiteral;

import java.sql.SQLException;

public class PhoenixSqlDialect extends SqlDialectBase
{
    static String footprint = "$Revision$";

    protected ClientConnection clientSession;

    protected PhoenixSqlDialect(ClientConnection baseconnection)
    {
        clientSession = baseconnection;
    }

    @Override
    public int getEscapeSupportLevel(int i)
    {
        // The seven listed codes return 2, and any other code, including unknown ones, returns 1.
        switch (i)
        {
        case 8193:
        case 8194:
        case 8196:
        case 8200:
        case 8213:
        case 8214:
            return 2;
        case 8209:
            return 2;
        default:
            return 1;
        }
    }

    @Override
    public String formatProcedureCall(ProcedureCall zm)
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("CALL ");
        stringbuilder.append(zm.getProcedureName());
        stringbuilder.append("(");
        // The argument text is inserted as returned, with no quoting or escaping, so a name P with
        // arguments "1, 2" gives "CALL P(1, 2)".
        stringbuilder.append(zm.getArguments());
        stringbuilder.append(")");
        return stringbuilder.toString();
    }

    @Override
    public String formatTemporalLiteral(TemporalLiteral zy)
    {
        String s = null;
        // Only 8193 and 8194 pick TIME and DATE, and any other type falls to TIMESTAMP; the value
        // text is placed between single quotes without escaping.
        switch (zy.getLiteralType())
        {
        case 8193:
            s = "TIME '" + zy.getTime() + "'";
            break;

        case 8194:
            s = "DATE '" + zy.getDate() + "'";
            break;

        default:
            s = "TIMESTAMP '" + zy.getTimestamp() + "'";
            break;
        }
        return s;
    }

    @Override
    public String formatFunction(FunctionValue functionvalue) throws SQLException
    {
        switch (functionvalue.getFunctionId())
        {
        case 16:
            return "CURRENT_DATE";

        case 17:
            return "CURRENT_TIME";

        case 18:
            return "CURRENT_TIMESTAMP";

        default:
            // Ids other than 16, 17 and 18 fall back to the object's own native text.
            return functionvalue.getNativeText();
        }
    }

    @Override
    public String formatNativeDdl(NativeDdl zc) throws SQLException
    {
        String s = zc.getDdlText();
        return "NATIVE DDL " + s;
    }

    @Override
    public String formatRawSql(RawSqlText zs) throws SQLException
    {
        return zs.getText();
    }
}
