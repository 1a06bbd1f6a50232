package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tokens of the select list of a tree's first statement, spaces left out.
 */
public class ExpressionTokenizer {

    private final List<String> tokens = new ArrayList<>();

    public void tokenize(ParseNode tree, BaseExceptions exceptions) throws SQLException {
        tokens.clear();
        ParseNode body = tree == null ? null : TokenListReader.selectList(tree);
        if (body != null) {
            for (ParseNode leaf : ParseNode.leaves(body, new ArrayList<>())) {
                if (leaf.type != ParseNode.SPACE && !leaf.value.isEmpty()) {
                    tokens.add(leaf.value);
                }
            }
        }
    }

    public int tokenCount() {
        return tokens.size();
    }

    public String getToken(int index) {
        return tokens.get(index);
    }
}
