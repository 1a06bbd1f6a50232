package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ObjectList;

/**
 * A select list item: its expression and the name of its column (the alias, or the last name).
 */
public class ColumnMeta {

    public final String expression;
    public final String name;

    public ColumnMeta(ObjectList tokens) {
        StringBuilder sb = new StringBuilder();
        String last = "";
        for (Object t : tokens) {
            sb.append(t);
            if (!String.valueOf(t).isBlank()) {
                last = String.valueOf(t);
            }
        }
        expression = sb.toString();
        name = last.length() > 1 && last.startsWith("\"") && last.endsWith("\"")
                ? last.substring(1, last.length() - 1).replace("\"\"", "\"") : last;
    }
}
