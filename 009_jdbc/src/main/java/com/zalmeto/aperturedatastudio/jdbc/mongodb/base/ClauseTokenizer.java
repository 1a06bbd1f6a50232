package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.util.ArrayList;
import java.util.List;

/** The tokens of a statement's FROM clause (blanks left out), e.g. INFORMATION_SCHEMA . SYSTEM_TABLES. */
public class ClauseTokenizer {
    private final List<String> tokens = new ArrayList<>();

    public void tokenize(SqlNode root, BaseExceptions exceptions) {
        tokens.clear();
        for (SqlNode n = root.firstChild; n != null; n = n.nextSibling) {
            if (n.type == SqlNode.keywordFrom && n.nextSibling != null && n.nextSibling.type == SqlParser.CLAUSE) {
                for (SqlNode t = n.nextSibling.firstChild; t != null; t = t.nextSibling) {
                    if (t.type != SqlParser.BLANK && t.value != null) tokens.add(t.value.trim());
                }
                return;
            }
        }
    }

    public int getTokenCount() {
        return tokens.size();
    }

    public String getToken(int index) {
        return tokens.get(index);
    }
}
