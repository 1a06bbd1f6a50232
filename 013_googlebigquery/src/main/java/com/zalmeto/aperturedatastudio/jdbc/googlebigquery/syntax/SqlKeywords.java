/*
 * Maps SQL keyword text to the integer token codes held in Token.code. PassthruSyntax compares
 * these same numbers as literals, for example 251 for SELECT, 115 for FROM, 141 for INTO and 10
 * for AS, so a value changed here must also change there. Keywords with no parser token get codes
 * from 10600 upward so they cannot clash with parser codes. DELETE, DROP, INSERT and UPDATE appear
 * only in DML_TOKENS, so a lookup in KEYWORD_TOKENS alone will not find them. Both maps are filled
 * once in static initializers, and because they are HashMaps the entries come back in no fixed
 * order.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.syntax;

import java.util.HashMap;
import java.util.Map;

/**
 * Token codes for SQL keywords.
 * <p>
 * Keywords are listed in the DML_TOKENS and KEYWORD_TOKENS maps.
 */
class SqlKeywords {

    // Token codes for keywords that have no parser token.
    static final int ASSERT_ROWS_MODIFIED_TOKEN = 10600;
    /**
     * Each *_WORD string matches the literal key used for its code in KEYWORD_TOKENS, and the
     * codes run in sequence from 10600 to 10607.
     */
    static final String ASSERT_ROWS_MODIFIED_WORD = "ASSERT_ROWS_MODIFIED";
    static final int DEFINE_TOKEN = 10601;
    static final String DEFINE_WORD = "DEFINE";
    static final int ENUM_TOKEN = 10602;
    static final String ENUM_WORD = "ENUM";
    static final int GROUPS_TOKEN = 10603;
    static final String GROUPS_WORD = "GROUPS";
    static final int HASH_TOKEN = 10604;
    static final String HASH_WORD = "HASH";
    static final int LOOKUP_TOKEN = 10605;
    static final String LOOKUP_WORD = "LOOKUP";
    static final int PROTO_TOKEN = 10606;
    static final String PROTO_WORD = "PROTO";
    static final int STRUCT_TOKEN = 10607;
    static final String STRUCT_WORD = "STRUCT";

    /**
     * Tokens that modify data (UPDATE, INSERT, DELETE etc).
     */
    static Map<String, Integer> DML_TOKENS = new HashMap<String, Integer>();
    static {
        // These four codes are the same ones PassthruSyntax matches as DELETE, DROP, INSERT and
        // UPDATE.
        DML_TOKENS.put("DELETE", 79);
        DML_TOKENS.put("DROP", 88);
        DML_TOKENS.put("INSERT", 135);
        DML_TOKENS.put("UPDATE", 303);
    }

    /**
     * Keywords for both Standard and Legacy syntax.
     * <p>
     * Keywords that do not map to a parser token use the codes above.
     */
    static Map<String, Integer> KEYWORD_TOKENS = new HashMap<String, Integer>();
    static {
        // Keys are upper case, so any text must be upper-cased before it can match. Calling put
        // again with an existing key replaces its code.
        KEYWORD_TOKENS.put("ALL", 2);
        KEYWORD_TOKENS.put("AND", 5);
        KEYWORD_TOKENS.put("ANY", 6);
        KEYWORD_TOKENS.put("ARRAY", 8);
        // PassthruSyntax looks for code 10 when deciding whether CREATE ... AS is followed by
        // SELECT.
        KEYWORD_TOKENS.put("AS", 10);
        KEYWORD_TOKENS.put("ASC", 338);
        KEYWORD_TOKENS.put("ASSERT_ROWS_MODIFIED", ASSERT_ROWS_MODIFIED_TOKEN);
        KEYWORD_TOKENS.put("AT", 13);
        KEYWORD_TOKENS.put("BETWEEN", 18);
        KEYWORD_TOKENS.put("BY", 24);
        KEYWORD_TOKENS.put("CASE", 29);
        KEYWORD_TOKENS.put("CAST", 30);
        KEYWORD_TOKENS.put("COLLATE", 41);
        KEYWORD_TOKENS.put("CONTAINS", 375);
        KEYWORD_TOKENS.put("CREATE", 55);
        KEYWORD_TOKENS.put("CROSS", 56);
        KEYWORD_TOKENS.put("CUBE", 57);
        KEYWORD_TOKENS.put("CURRENT", 59);
        KEYWORD_TOKENS.put("DEFAULT", 78);
        KEYWORD_TOKENS.put("DEFINE", DEFINE_TOKEN);
        KEYWORD_TOKENS.put("DESC", 389);
        KEYWORD_TOKENS.put("DISTINCT", 85);
        KEYWORD_TOKENS.put("ELSE", 92);
        KEYWORD_TOKENS.put("END", 94);
        KEYWORD_TOKENS.put("ENUM", ENUM_TOKEN);
        KEYWORD_TOKENS.put("ESCAPE", 96);
        KEYWORD_TOKENS.put("EXCEPT", 98);
        KEYWORD_TOKENS.put("EXCLUDE", 398);
        KEYWORD_TOKENS.put("EXISTS", 101);
        KEYWORD_TOKENS.put("EXTRACT", 105);
        KEYWORD_TOKENS.put("FALSE", 106);
        KEYWORD_TOKENS.put("FETCH", 107);
        KEYWORD_TOKENS.put("FOLLOWING", 402);
        KEYWORD_TOKENS.put("FOR", 112);
        // Code 115 marks where the table name starts, both after SELECT and after DELETE FROM.
        KEYWORD_TOKENS.put("FROM", 115);
        KEYWORD_TOKENS.put("FULL", 116);
        KEYWORD_TOKENS.put("GROUP", 122);
        KEYWORD_TOKENS.put("GROUPING", 123);
        KEYWORD_TOKENS.put("GROUPS", GROUPS_TOKEN);
        KEYWORD_TOKENS.put("HASH", HASH_TOKEN);
        KEYWORD_TOKENS.put("HAVING", 125);
        KEYWORD_TOKENS.put("IF", 412);
        KEYWORD_TOKENS.put("IGNORE", 413);
        KEYWORD_TOKENS.put("IN", 130);
        KEYWORD_TOKENS.put("INNER", 132);
        KEYWORD_TOKENS.put("INTERSECT", 138);
        KEYWORD_TOKENS.put("INTERVAL", 140);
        // Code 141 is skipped after INSERT and MERGE so that ix points at the target table.
        KEYWORD_TOKENS.put("INTO", 141);
        KEYWORD_TOKENS.put("IS", 142);
        KEYWORD_TOKENS.put("JOIN", 144);
        KEYWORD_TOKENS.put("LATERAL", 149);
        KEYWORD_TOKENS.put("LEFT", 153);
        KEYWORD_TOKENS.put("LIKE", 154);
        KEYWORD_TOKENS.put("LIMIT", 600);
        KEYWORD_TOKENS.put("LOOKUP", LOOKUP_TOKEN);
        KEYWORD_TOKENS.put("MERGE", 166);
        KEYWORD_TOKENS.put("NATURAL", 176);
        KEYWORD_TOKENS.put("NEW", 179);
        KEYWORD_TOKENS.put("NO", 180);
        KEYWORD_TOKENS.put("NOT", 183);
        KEYWORD_TOKENS.put("NULL", 186);
        KEYWORD_TOKENS.put("NULLS", 451);
        KEYWORD_TOKENS.put("OF", 191);
        KEYWORD_TOKENS.put("ON", 194);
        KEYWORD_TOKENS.put("OR", 197);
        KEYWORD_TOKENS.put("ORDER", 198);
        KEYWORD_TOKENS.put("OUTER", 200);
        KEYWORD_TOKENS.put("OVER", 201);
        KEYWORD_TOKENS.put("PARTITION", 205);
        KEYWORD_TOKENS.put("PRECEDING", 475);
        KEYWORD_TOKENS.put("PROTO", PROTO_TOKEN);
        KEYWORD_TOKENS.put("RANGE", 216);
        KEYWORD_TOKENS.put("RECURSIVE", 220);
        KEYWORD_TOKENS.put("RESPECT", 483);
        KEYWORD_TOKENS.put("RIGHT", 240);
        KEYWORD_TOKENS.put("ROLLUP", 242);
        KEYWORD_TOKENS.put("ROWS", 245);
        // Code 251 starts a SELECT, covering both the preview shape and the general SELECT case.
        KEYWORD_TOKENS.put("SELECT", 251);
        KEYWORD_TOKENS.put("SET", 254);
        KEYWORD_TOKENS.put("SOME", 258);
        KEYWORD_TOKENS.put("STRUCT", STRUCT_TOKEN);
        KEYWORD_TOKENS.put("TABLESAMPLE", 279);
        KEYWORD_TOKENS.put("THEN", 280);
        KEYWORD_TOKENS.put("TO", 285);
        KEYWORD_TOKENS.put("TREAT", 290);
        KEYWORD_TOKENS.put("TRUE", 294);
        KEYWORD_TOKENS.put("UNBOUNDED", 536);
        KEYWORD_TOKENS.put("UNION", 298);
        // In a SELECT, code 301 before FROM makes the statement Standard syntax.
        KEYWORD_TOKENS.put("UNNEST", 301);
        KEYWORD_TOKENS.put("USING", 306);
        KEYWORD_TOKENS.put("WHEN", 314);
        KEYWORD_TOKENS.put("WHERE", 316);
        KEYWORD_TOKENS.put("WINDOW", 318);
        // A statement that starts with code 319 is always classified as Standard syntax.
        KEYWORD_TOKENS.put("WITH", 319);
        KEYWORD_TOKENS.put("WITHIN", 320);
        
        // VALUES is a keyword.
        KEYWORD_TOKENS.put("VALUES", 308);

    }
}
