/*
 * Turns a node tree back into SQL by walking it in pre-order with an IterativeTreeWalker and
 * emitting each non-null node value. toSql writes into a StringBuilder and streamTo writes to a
 * UtilStringStream through a CharConverter; visit picks the target by whether stringBuilder is
 * null. toZeroRowSql sets zeroRowMode so a WHERE clause is replaced by "where 0 = 1". With
 * first_token set, the walk ends at the first word-like node and toSql returns only the leading
 * keyword.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilStringStream;

import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Walk an SQL tree and assemble the corresponding SQL text.
 */
public class SqlTextBuilder implements BaseSQLTreeTraversalVisitor {
    static private String label = "$Revision$";


    private boolean zeroRowMode;
    /**
     * -1 means no WHERE clause is being suppressed; otherwise it holds the walk level of the
     * WHERE_MARKER whose subtree is skipped.
     */
    int whereDepth = -1;

    private StringBuilder stringBuilder;

    private UtilStringStream stream;
    private CharConverter charConv;
    private BaseExceptions exceptions;

    private boolean firstTokenOnly;

    public String toSql(SqlNode rootNode, boolean first_token, 
                        BaseExceptions exceptions) throws SQLException {
        IterativeTreeWalker ltw = new IterativeTreeWalker();
        firstTokenOnly = first_token;
        stringBuilder = new StringBuilder();
        ltw.setExceptions(exceptions);
        ltw.setVisitor(this);
        ltw.walk(rootNode);

        try {
            // A leading token that starts with SELECT in any case becomes "select", and one that
            // starts with CREATE is joined by a space to the next token, as in "create table".
            if (first_token) {
                StringTokenizer tokenizer = 
                    new StringTokenizer(stringBuilder.toString(), " \t\n\r\f(");
                String result = tokenizer.nextToken();

                if (result.toUpperCase().startsWith("SELECT")) // select subq
                    result = "select";
                else if (result.toUpperCase().startsWith("CREATE"))
                    result = result + " " + tokenizer.nextToken();

                return result;
            }
        }
        catch (Exception e) {
            // Any failure here, including text with no token at all, becomes error 6018 from the
            // given exceptions.
            throw exceptions.createException(6018);
        }

        return stringBuilder.toString();
    }

    // Stream output
    public void streamTo(SqlNode rootNode, UtilStringStream output, 
                         CharConverter converter, BaseExceptions xception) 
                  throws SQLException {
        // visit writes to the stream only while stringBuilder is null, so it is cleared here.
        IterativeTreeWalker ltw = new IterativeTreeWalker();

        stringBuilder = null;
        firstTokenOnly = false;
        // visit reads these fields, and exceptions wraps any non-SQL failure raised by the stream.
        stream = output;
        charConv = converter;
        exceptions = xception;
        ltw.setExceptions(xception);
        ltw.setVisitor(this);
        ltw.walk(rootNode);
    }

    // Write exactly 0 rows
    public String toZeroRowSql(SqlNode node, BaseExceptions exceptions) 
                        throws SQLException {
        // The mode is cleared again once this call returns.
        zeroRowMode = true;

        try {
            return toSql(node, false, exceptions);
        }
        finally {
            // Clearing these in finally leaves the instance ready for plain output even when toSql
            // throws.
            zeroRowMode = false;
            whereDepth = -1;
        }
    }

    // node/level 
    @Override
    public boolean visit(SqlNode node, int level) 
                     throws SQLException {
        boolean go_deeper = true;

        if (zeroRowMode) {
            // A WHERE_MARKER met outside a suppressed clause is replaced by " where 0 = 1 ", and
            // its own value is not written.
            if (node.type == SqlNode.WHERE_MARKER && whereDepth == -1) {
                if (stringBuilder != null)
                    stringBuilder.append(" where 0 = 1 ");
                else {
                    try {
                        stream.writeString(" where 0 = 1 ", charConv);
                    }
                    catch (Exception e) {
                        if (e instanceof SQLException)
                            throw (SQLException) e;
                        throw exceptions.wrapException(e);
                    }
                }

                whereDepth = level;
            }
            else {
                // The first node at the marker's level or higher ends the suppression. Example: a
                // marker at level 2 hides its children at level 3, and its next sibling at level 2
                // is written again.
                if (whereDepth >= level)
                    whereDepth = -1;

                // In zero-row mode text goes only to stringBuilder, which the toSql call in
                // toZeroRowSql always creates.
                if (whereDepth == -1 && node.value != null)
                    stringBuilder.append(node.value);
            }
        }
        else if (node.value != null) {
            if (stringBuilder != null)
                stringBuilder.append(node.value);
            else {
                try {
                    stream.writeString(node.value, charConv);
                }
                catch (Exception e) {
                    // SQLExceptions pass through unchanged; any other failure is wrapped by
                    // exceptions.
                    if (e instanceof SQLException)
                        throw (SQLException) e;
                    throw exceptions.wrapException(e);
                }
            }
        }

        // After the first node whose value is neither a parenthesis nor "create", returning false
        // ends the whole walk, so only the leading keyword gets into the text.
        if (firstTokenOnly) {
            if (node.value != null && node.type != SqlNode.PAREN && 
                !node.value.equalsIgnoreCase("create") && 
                !node.value.equalsIgnoreCase("("))
                go_deeper = false;
        }

        return go_deeper;
    }
}
