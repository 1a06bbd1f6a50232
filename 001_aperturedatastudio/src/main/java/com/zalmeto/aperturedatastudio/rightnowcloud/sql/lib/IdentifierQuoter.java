package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.KeywordCodes;

/**
 * Quotes SQL identifiers that are not regular ones: those that are reserved
 * words or hold other characters than upper-case letters, digits and '_'.
 */
public class IdentifierQuoter {

    private static final IdentifierQuoter instance = new IdentifierQuoter();

    public static IdentifierQuoter getInstance() {
        return instance;
    }

    /** Tests whether the text is a reserved word. */
    public boolean isReserved(String text) {
        return text != null && KeywordCodes.isKeyword(text.trim());
    }

    /** Tests whether the name can be written without quotes. */
    public boolean isRegular(String name) {
        if(name == null || name.length() == 0 || isReserved(name))
            return false;
        char first = name.charAt(0);
        if(first < 'A' || first > 'Z')
            return false;
        for(int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if(!(c >= 'A' && c <= 'Z') && !(c >= '0' && c <= '9') && c != '_')
                return false;
        }
        return true;
    }

    /** The name as written in SQL: in double quotes, inner quotes doubled, unless it is regular. */
    public String quote(String name) {
        if(name == null || isRegular(name))
            return name;
        return StringQuoter.quote(name, '"', true);
    }
}
