package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import java.util.regex.Pattern;

/**
 * value LIKE pattern [ESCAPE character]: '%' matches any run of characters, '_' one character,
 * and the escape character makes the next character match itself.
 */
public class LikeCondition extends LogicalCondition {

    LikeCondition(DatabaseConnection value, DatabaseConnection pattern, DatabaseConnection escape) {
        super(LIKE, value, pattern);
        if (escape != null) {
            addChild(escape);
        }
    }

    @Override
    public Object getValue(SqlSession session) {
        Object value = operands[0].getValue(session);
        Object pattern = operands[1].getValue(session);
        Object escape = operands.length > 2 ? operands[2].getValue(session) : null;
        if (value == null || pattern == null || (operands.length > 2 && escape == null)) {
            return null;
        }
        return compile(String.valueOf(pattern), escape == null ? null : String.valueOf(escape)).matcher(String.valueOf(value)).matches();
    }

    static Pattern compile(String pattern, String escape) {
        char esc = escape == null || escape.isEmpty() ? 0 : escape.charAt(0);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (esc != 0 && c == esc && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }
}
