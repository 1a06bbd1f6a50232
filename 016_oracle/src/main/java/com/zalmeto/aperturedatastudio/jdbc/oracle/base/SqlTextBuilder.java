package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.CharsetInfo;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.UtilStringStream;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Renders parse-tree nodes back into SQL text: the values of the nodes in pre-order, with nothing
 * added between them.
 */
public class SqlTextBuilder {

    private boolean keywordOnly;
    private StringBuilder sqlBuffer;

    /**
     * The text of node's subtree. With keywordOnly only the leading keyword is returned in the
     * form the statement type is read from: anything starting with SELECT gives "select", a
     * CREATE gives its first two words ("CREATE TABLE").
     */
    public String buildText(ParseNode node, boolean keywordOnly, BaseExceptions exceptions) throws SQLException {
        this.keywordOnly = keywordOnly;
        this.sqlBuffer = new StringBuilder();
        append(node);
        if (!keywordOnly) {
            return sqlBuffer.toString();
        }
        try {
            // '(' is a delimiter, so "select(" still gives "select".
            StringTokenizer st = new StringTokenizer(sqlBuffer.toString(), " \t\n\r\f(");
            String result = st.nextToken();
            if (result.toUpperCase().startsWith("SELECT")) {
                result = "select";
            } else if (result.toUpperCase().startsWith("CREATE")) {
                result = result + " " + st.nextToken();
            }
            return result;
        } catch (RuntimeException e) {
            // a text with no keyword, or a CREATE with nothing after it
            throw exceptions.createException(6018, new String[] { sqlBuffer.toString() }, "42000", 0);
        }
    }

    /** Returns false where keyword-only rendering stops: after the first word but CREATE. */
    private boolean append(ParseNode node) {
        if (node == null) {
            return true;
        }
        if (node.value != null) {
            sqlBuffer.append(node.value);
            if (keywordOnly && node.type != ParseNode.SPACE && !node.value.isEmpty()
                    && !node.value.equalsIgnoreCase("create") && !node.value.equals("(")) {
                return false;
            }
        }
        for (ParseNode c = node.child; c != null; c = c.next) {
            if (!append(c)) {
                return false;
            }
        }
        return true;
    }

    /** Writes the text of node's subtree to the stream, piece by piece. */
    public void write(ParseNode node, UtilStringStream stream, CharsetInfo charsetInfo, BaseExceptions exceptions)
            throws SQLException {
        if (node == null) {
            return;
        }
        try {
            if (node.value != null) {
                stream.write(node.value, charsetInfo);
            }
        } catch (Exception e) {
            throw exceptions.wrap(e);
        }
        for (ParseNode c = node.child; c != null; c = c.next) {
            write(c, stream, charsetInfo, exceptions);
        }
    }

    /** The first name of the first FROM clause of the tree, as written; null without one. */
    public String extractTableName(ParseNode tree, BaseExceptions exceptions) throws SQLException {
        ParseNode from = ParseNode.find(tree, ParseNode.FROM_CLAUSE);
        if (from != null) {
            for (ParseNode leaf : ParseNode.leaves(from, new ArrayList<>())) {
                if (leaf.type == ParseNode.NAME) {
                    return leaf.value;
                }
            }
        }
        return null;
    }
}
