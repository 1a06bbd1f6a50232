package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;

/** One item of a select list: its token texts, the name it is known by and its whole text. */
public class FieldInfo {
    private final String text;
    private final String name;

    public FieldInfo(ParseNodeList tokens) {
        StringBuilder sb = new StringBuilder();
        String last = null;
        for (int i = 0; i < tokens.size(); i++) {
            String t = (String) tokens.get(i);
            sb.append(t);
            last = t;
        }
        text = sb.toString();
        name = last;
    }

    /** The item as written (tokens joined without blanks). */
    public String getText() {
        return text;
    }

    /** The last token: the column name or the alias. */
    public String getName() {
        return name;
    }
}
