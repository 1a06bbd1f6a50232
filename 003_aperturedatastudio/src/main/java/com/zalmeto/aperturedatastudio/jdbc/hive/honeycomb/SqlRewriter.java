/*
 * Rewrites the text of one SQL statement in a single pass with a hand-written scanner. nextToken
 * copies each token from chars into out, together with the whitespace and at most one block
 * comment before it, while tokStart and tokEnd track where the current token sits in out; the
 * parse methods then edit out in place. rewrite dispatches on the first token to the SELECT,
 * DELETE, UPDATE or INSERT routine, and rewriteInsertValues is a separate entry that turns VALUES
 * tuples into SELECT ... UNION ALL SELECT branches. The edits are: FROM-list commas become joins,
 * a table name is repeated as its alias, quoted aliases get backticks, schema qualifiers are
 * stripped, BETWEEN becomes >= and <= below server version 9, and a UNION ending in ORDER BY is
 * wrapped in a subquery. Both entries call load first, which resets the per-statement fields and
 * buffers that every method shares, so one instance handles one statement at a time.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.util.StringCodec;

import java.util.ArrayList;
import java.util.HashMap;

public class SqlRewriter {

    /**
     * Fluent settings holder: each setter stores its value and returns this, so calls chain. Every
     * field starts false or zero, except aliasMode, which starts as NONE, and escapeEnabled, which
     * starts true.
     */
    public static class RewriteOptions {
        // SIMPLE appends " FROM (SELECT 1) tempalias"
        // FULL appends " FROM (SELECT COUNT(*) FROM <table>) tempalias"
        public enum AliasMode {
            /**
             * NONE, the default, makes appendAlias add no FROM clause to rewritten inserts.
             */
            NONE, SIMPLE, FULL
        }

        /**
         * Read only in the SqlRewriter constructor, so changing it afterwards does not change the
         * BETWEEN handling of a rewriter that already exists.
         */
        int serverVersion;
        /**
         * When false, rewrite returns null at once; rewriteInsertValues does not look at it.
         */
        boolean enabled;
        /**
         * When true, parseTableName removes the schema part of a two-part table name, and
         * skipIdent edits three-part names.
         */
        boolean stripSchema;
        /**
         * Chooses CROSS JOIN over JOIN when a FROM-list comma is replaced, and makes
         * rewriteInsertSelect return the input unchanged.
         */
        boolean crossJoin;
        /**
         * When true, INSERT handling only adds the TABLE keyword, and rewriteInsertValues returns
         * the statement untouched.
         */
        boolean tableOnly;
        boolean escapeEnabled = true;

        AliasMode aliasMode = AliasMode.NONE;

        public RewriteOptions serverVersion(int serverVersion) {
            this.serverVersion = serverVersion;
            return this;
        }

        public RewriteOptions enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public RewriteOptions stripSchema(boolean stripSchema) {
            this.stripSchema = stripSchema;
            return this;
        }

        public RewriteOptions crossJoin(boolean crossJoin) {
            this.crossJoin = crossJoin;
            return this;
        }

        public RewriteOptions tableOnly(boolean tableOnly) {
            this.tableOnly = tableOnly;
            return this;
        }

        public RewriteOptions aliasMode(AliasMode aliasMode) {
            this.aliasMode = aliasMode;
            return this;
        }
    }

    SqlRewriter parent;

    RewriteOptions options;

    /**
     * Token kinds held in tok. Keyword kinds come from KEYWORDS; the rest are chosen by character
     * class in nextToken.
     */
    static final int TOK_EOF = -1;
    static final int TOK_COMMA = 1;
    static final int TOK_LPAREN = 2;
    static final int TOK_RPAREN = 3;
    static final int TOK_DOT = 4;
    static final int TOK_OPERATOR = 5;
    static final int TOK_AND_OR = 6;
    static final int TOK_COMPARE = 7;
    static final int TOK_UNARY = 8;
    static final int TOK_STAR = 9;
    static final int TOK_ON = 10;
    static final int TOK_AS = 11;
    static final int TOK_BY = 12;
    static final int TOK_OR = 13;
    static final int TOK_IS = 14;
    static final int TOK_AND = 15;
    static final int TOK_ALL = 16;
    static final int TOK_NOT = 17;
    static final int TOK_FROM = 18;
    static final int TOK_FULL = 19;
    static final int TOK_INTO = 20;
    static final int TOK_JOIN = 21;
    static final int TOK_LEFT = 22;
    static final int TOK_LIKE = 23;
    static final int TOK_NULL = 24;
    static final int TOK_SEMI = 25;
    static final int TOK_SORT = 26;
    static final int TOK_RIGHT = 27;
    static final int TOK_OUTER = 28;
    static final int TOK_CROSS = 29;
    static final int TOK_UNION = 30;
    static final int TOK_GROUP = 31;
    static final int TOK_LIMIT = 32;
    static final int TOK_WHERE = 33;
    static final int TOK_TABLE = 34;
    static final int TOK_INNER = 35;
    static final int TOK_SELECT = 36;
    static final int TOK_HAVING = 37;
    static final int TOK_CREATE = 38;
    static final int TOK_INSERT = 39;
    static final int TOK_VALUES = 40;
    static final int TOK_CLUSTER = 41;
    static final int TOK_BETWEEN = 42;
    static final int TOK_DISTINCT = 43;
    static final int TOK_DISTRIBUTE = 44;
    static final int TOK_IDENT_ALIAS = 45;
    /**
     * Same value as TOK_IDENT_ALIAS, so both names compare equal. Plain words, backtick names and
     * '?' placeholders all scan as this kind.
     */
    static final int TOK_IDENT = TOK_IDENT_ALIAS;
    static final int TOK_STRING = 46;
    static final int TOK_QUOTED_IDENT = 47;
    static final int TOK_BRACE_LITERAL = 48;
    static final int TOK_NUMBER = 49;
    static final int TOK_ORDER = 50;
    static final int TOK_OTHER = 51;
    static final int TOK_CAST = 52;
    static final int TOK_UPDATE = 53;
    static final int TOK_DELETE = 54;
    static final int TOK_SET = 55;
    static final int TOK_CASE = 56;
    static final int TOK_WHEN = 57;
    static final int TOK_THEN = 58;
    static final int TOK_ELSE = 59;
    static final int TOK_END = 60;
    static final int TOK_RLIKE = 61;
    static final int TOK_REGEXP = 62;

    // mutable token state
    String sql;
    /**
     * Characters of sql. Scanning indexes this array while every edit happens in out, so chars is
     * never written.
     */
    char[] chars;
    /**
     * Index in chars of the next unread character; at EOF it equals sql.length().
     */
    int pos;

    // query state
    String schemaName;
    /**
     * Set by parseTableName when the last table name had a schema part; the insert rewrites prefix
     * schemaName only when it is false.
     */
    boolean hasSchema;

    /**
     * Kind of the current token, whose text has already been appended to out.
     */
    int tok;
    /**
     * True while the current token directly follows NOT; notPos then holds where that NOT starts
     * in out.
     */
    boolean negated;

    /**
     * First token of the statement; parseFromItem adds table aliases only when it is TOK_SELECT.
     */
    int statementTok;
    /**
     * Set by the scanner whenever it meets SELECT or UNION anywhere, including inside subqueries,
     * and cleared by reset.
     */
    boolean hasSelect, hasUnion;
    boolean quoteAliases = true;
    /**
     * Offset in out of a lone ORDER BY. It is -1 while none has been seen and 0 once a second one
     * appears, which stops the UNION wrapping.
     */
    int orderInsertPos = -1;
    /**
     * True when a '?' placeholder has appeared since the last WHERE, HAVING, AND or OR; this
     * blocks the BETWEEN rewrite of that predicate.
     */
    boolean hasParam;
    /**
     * Set once in the constructor from the server version; it enables the BETWEEN rewrite.
     */
    boolean belowVersion9;

    // output buffer and token spans; condStart/condEnd bound the predicate used when rewriting BETWEEN
    StringBuilder out;
    /**
     * Span of the current token in out, not in sql. Until an edit changes lengths the two sets of
     * offsets coincide, and the insert rewrites rely on that when they index chars with these
     * values.
     */
    int tokStart, tokEnd;
    /**
     * Span in out of the final name part read by parseTableName; fixSpacing copies it as an alias.
     */
    int identStart, identEnd;
    /**
     * condStart is set just past the last WHERE, HAVING, AND or OR token. Zero means unset, so the
     * shift code leaves a zero value alone.
     */
    int condStart, condEnd;
    int notPos;
    /**
     * SQL indexes of the first quote of each doubled '' pair in the current string token. The list
     * is created on first need and cleared at the first pair of each later token.
     */
    ArrayList<Integer> escapeOffsets = null;

    // reusable for other rewrite rule helpers
    StringBuilder scratch;

    /**
     * Maps upper-case keyword text to token kinds and is filled once by the static block.
     * nextToken upper-cases a word before the lookup, so keywords match in any case.
     */
    private static HashMap<String, Integer> KEYWORDS = new HashMap<String, Integer>();

    static {
        KEYWORDS.put("ON", TOK_ON);
        KEYWORDS.put("AS", TOK_AS);
        KEYWORDS.put("BY", TOK_BY);
        KEYWORDS.put("OR", TOK_OR);
        KEYWORDS.put("IS", TOK_IS);
        KEYWORDS.put("AND", TOK_AND);
        KEYWORDS.put("ALL", TOK_ALL);
        KEYWORDS.put("NOT", TOK_NOT);
        KEYWORDS.put("FROM", TOK_FROM);
        KEYWORDS.put("FULL", TOK_FULL);
        KEYWORDS.put("INTO", TOK_INTO);
        KEYWORDS.put("JOIN", TOK_JOIN);
        KEYWORDS.put("LEFT", TOK_LEFT);
        KEYWORDS.put("LIKE", TOK_LIKE);
        KEYWORDS.put("NULL", TOK_NULL);
        KEYWORDS.put("SEMI", TOK_SEMI);
        KEYWORDS.put("SORT", TOK_SORT);
        KEYWORDS.put("RIGHT", TOK_RIGHT);
        KEYWORDS.put("OUTER", TOK_OUTER);
        KEYWORDS.put("CROSS", TOK_CROSS);
        KEYWORDS.put("UNION", TOK_UNION);
        KEYWORDS.put("GROUP", TOK_GROUP);
        KEYWORDS.put("LIMIT", TOK_LIMIT);
        KEYWORDS.put("WHERE", TOK_WHERE);
        KEYWORDS.put("TABLE", TOK_TABLE);
        KEYWORDS.put("INNER", TOK_INNER);
        KEYWORDS.put("SELECT", TOK_SELECT);
        KEYWORDS.put("HAVING", TOK_HAVING);
        KEYWORDS.put("CREATE", TOK_CREATE);
        KEYWORDS.put("INSERT", TOK_INSERT);
        KEYWORDS.put("VALUES", TOK_VALUES);
        KEYWORDS.put("CLUSTER", TOK_CLUSTER);
        KEYWORDS.put("BETWEEN", TOK_BETWEEN);
        KEYWORDS.put("DISTINCT", TOK_DISTINCT);
        KEYWORDS.put("DISTRIBUTE", TOK_DISTRIBUTE);
        KEYWORDS.put("ORDER", TOK_ORDER);
        KEYWORDS.put("CAST", TOK_CAST);
        KEYWORDS.put("UPDATE", TOK_UPDATE);
        KEYWORDS.put("DELETE", TOK_DELETE);
        KEYWORDS.put("SET", TOK_SET);
        KEYWORDS.put("CASE", TOK_CASE);
        KEYWORDS.put("WHEN", TOK_WHEN);
        KEYWORDS.put("THEN", TOK_THEN);
        KEYWORDS.put("ELSE", TOK_ELSE);
        KEYWORDS.put("END", TOK_END);
        KEYWORDS.put("RLIKE", TOK_RLIKE);
        KEYWORDS.put("REGEXP", TOK_REGEXP);
    }

    public SqlRewriter(RewriteOptions options) {
        this.options = options;
        // For example, a serverVersion of 8, or the default 0, makes belowVersion9 true.
        belowVersion9 = 9 > options.serverVersion;
    }

    /**
     * Replaces the comma at the end of out with a join keyword. It must run before the comma is
     * accepted, because the next nextToken appends the following text and the comma would no
     * longer be last; for example "a, b" becomes "a JOIN  b".
     */
    private void commaToJoin() {
        out.setLength(out.length() - 1);
        if (options.crossJoin) {
            out.append(" CROSS JOIN ");
        } else {
            out.append(" JOIN ");
        }
    }

    /**
     * Collapses out[start, end) to a single space and moves the current token span and condEnd
     * back by the removed count, so the span must lie after the range; condStart is not moved. For
     * example "db.t" at offset 0 with end 3 becomes " t", and tokStart drops from 3 to 1.
     */
    private void removeSpan(int start, int end) {
        out.setCharAt(start++, ' ');
        out.delete(start, end);
        int removed = end - start;
        tokStart -= removed;
        tokEnd -= removed;
        if (0 < condEnd) {
            condEnd -= removed;
        }
    }

    /**
     * Scans one token starting at pos and appends it to out, after any leading whitespace and one
     * block comment. It then records the span, converts quoted tokens that follow AS, a number or
     * a string into backtick form, and notes where predicates start. At EOF it returns before
     * setting tokStart and tokEnd, so they keep the span of the last real token.
     */
    private void nextToken() {
        final int length = sql.length();
        int start = pos;
        int p = pos;
        // Kept for the backtick rule below, which depends on the token before this one.
        final int prevTok = tok;
        boolean doubledQuotes = false;

        // negated describes the token about to be read, so it must be set before tok is
        // overwritten.
        negated = false;
        if (TOK_NOT == tok) {
            negated = true;
            notPos = tokStart;
        }

        tok = TOK_OTHER;

        while (p < length && Character.isWhitespace(chars[p])) {
            out.append(chars[p++]);
        }

        // Only one block comment is copied per call; the whitespace around it goes to out
        // unchanged.
        if (p != length && '/' == chars[p] && '*' == chars[p+1]) {
            start = p;
            p += 2;

            while (p < length) {
                if ('*' == chars[p] && '/' == chars[p+1]) {
                    p += 2;
                    break;
                }

                p += 1;
            }

            out.append(chars, start, p - start);

            while (p < length && Character.isWhitespace(chars[p])) {
                out.append(chars[p++]);
            }
        }

        if (length == p) {
            tok = TOK_EOF;
            pos = p;
            return;
        }

        start = p;
        char ch = chars[start];

        fallthrough:
        {
            if ('(' == ch) {
                p += 1;
                tok = TOK_LPAREN;
            } else if (')' == ch) {
                p += 1;
                tok = TOK_RPAREN;
            } else if ('.' == ch) {
                p += 1;
                tok = TOK_DOT;
            } else if ('*' == ch) {
                p += 1;
                tok = TOK_STAR;
            } else if ('&' == ch) {
                // A single '&' or '|' is a one-character TOK_OPERATOR, because ++p has already
                // moved past it; a doubled one becomes TOK_AND_OR.
                if ('&' == chars[++p]) {
                    p += 1;
                    tok = TOK_AND_OR;
                } else {
                    tok = TOK_OPERATOR;
                }
            } else if('|' == ch) {
                if ('|' == chars[++p]) {
                    p += 1;
                    tok = TOK_AND_OR;
                } else {
                    tok = TOK_OPERATOR;
                }
            } else if ('?' == ch) {
                // Placeholders count as identifiers so expressions still parse, while hasParam
                // records them for the BETWEEN check.
                p += 1;
                tok = TOK_IDENT;
                hasParam = true;
            } else if ('+' == ch || '-' == ch || '*' == ch || '/' == ch || '%' == ch || '^' == ch) {
                p += 1;
                tok = TOK_OPERATOR;
            } else if ('~' == ch || '!' == ch) {
                p += 1;
                tok = TOK_UNARY;
            } else if ('=' == ch) {
                p += 1;
                tok = TOK_COMPARE;
            } else if ('>' == ch) {
                // cases: >, >=
                if('=' == chars[++p]) p += 1;

                tok = TOK_COMPARE;
            } else if ('<' == ch) {
                // cases: <, <>, <=, <=>
                char nc = chars[++p];

                // For example "<=>" reads '=' and then '>' and ends three characters on, while
                // "<>" ends two characters on.
                if ('=' == nc) {
                    if ('>' == chars[++p]) {
                        p += 1;
                    }
                } else if ('>' == nc) {
                    p += 1;
                }

                tok = TOK_COMPARE;
            } else if (',' == ch) {
                p += 1;
                tok = TOK_COMMA;
            } else if ('\'' == ch) {
                tok = TOK_OTHER;

                // handle doubled quotes, as well as backslash-escaped ones
                boolean escapeFlag = false;

                // A backslash toggles escaping, so a quote after an odd run of backslashes stays
                // inside the string. A quote directly followed by another quote is a doubled pair,
                // and scanning continues past both.
                do {
                    char nc = chars[++p];

                    if (nc == '\\') {
                        escapeFlag = (escapeFlag == false);
                    } else if ('\'' == nc) {
                        if (escapeFlag) {
                            escapeFlag = false;
                        } else {
                            // should only need to check for directly adjacent
                            if (p + 1 < length && '\'' == chars[p+1]) {
                                // First pair in this token: the shared list is created or emptied
                                // so offsets from earlier strings do not carry over.
                                if (!doubledQuotes) {
                                    doubledQuotes = true;

                                    if (null == escapeOffsets) {
                                        escapeOffsets = new ArrayList<>();
                                    } else {
                                        escapeOffsets.clear();
                                    }
                                }

                                // Records the first quote of the pair. That character in out later
                                // becomes a backslash, so 'it''s' is emitted as 'it\'s'.
                                escapeOffsets.add(p);
                                p += 1;
                                continue;
                            }

                            tok = TOK_STRING;
                            p += 1;
                            break;
                        }
                    } else if (escapeFlag) {
                        escapeFlag = false;
                    }
                } while (length != p);
            } else if ('"' == ch) {
                // Double-quoted text ends at the next '"' with no escape handling and scans as
                // TOK_QUOTED_IDENT.
                tok = TOK_OTHER;

                do {
                    if ('"' == chars[++p]) {
                        tok = TOK_QUOTED_IDENT;
                        p += 1;
                        break;
                    }
                } while (length != p);
            } else if ('`' == ch) {
                tok = TOK_OTHER;

                do {
                    // An unclosed backtick leaves the labelled block with tok still TOK_OTHER, so
                    // the rest of the statement becomes one token.
                    if (length == ++p) break fallthrough;
                    if ('`' == chars[p]) {
                        tok = TOK_IDENT;
                        p += 1;
                        break;
                    }
                } while (true);
            } else if ('{' == ch) { // escape literals used by some JDBC drivers
                // Brace literals may nest and may hold single-quoted text, whose braces are
                // skipped; the token ends when depth returns to zero.
                tok = TOK_OTHER;
                int depth = 1;

                do {
                    char nc = chars[++p];

                    if ('}' == nc) {
                        p += 1;
                        depth -= 1;

                        if (0 == depth) {
                            tok = TOK_BRACE_LITERAL;
                            break;
                        }
                    } else if ('{' == nc) {
                        depth += 1;
                    } else if ('\'' == nc) {
                        while (length > ++p && '\'' != chars[p]) {}
                    }
                } while (length != p);
            } else if (Character.isDigit(ch)) {
                start = p;
                while (++p < length) {
                    char nc = chars[p];

                    // Digits, '.', 'e', 'E' and '-' all continue a number, so "1e-3" and also
                    // "3-1" each scan as a single TOK_NUMBER.
                    if (Character.isDigit(nc) || '.' == nc || 'e' == nc || 'E' == nc || '-' == nc) {
                        continue;
                    }

                    break;
                }

                tok = TOK_NUMBER;
            } else if (Character.isLetter(ch)) {
                // only a run of plain letters may be a keyword
                start = p;
                // A word containing '_', a digit or a bracket suffix cannot be a keyword and is
                // never looked up.
                boolean maybeKeyword = true;

                while (++p < length) {
                    char nc = chars[p];

                    if (length == p) break;
                    if (Character.isLetter(nc)) continue;
                    if ('_' == nc || Character.isDigit(nc)) {
                        maybeKeyword = false;
                        continue;
                    }
                    if ('[' != nc) break;

                    // Bracket suffix, such as an index: nested brackets are counted, and the word
                    // continues after the matching ']'.
                    bracketMatch:
                    {
                        nc = chars[++p];

                        maybeKeyword = false;
                        int depth = 1;

                        do {
                            if ('[' == nc) {
                                depth += 1;
                            } else if (']' == nc) {
                                depth -= 1;
                            }

                            if (0 == depth) break bracketMatch;
                            nc = chars[++p];
                        } while (true);
                    }
                }

                Integer kwId;

                if (maybeKeyword) {
                    String keyword = sql.substring(start, p).toUpperCase();

                    kwId = KEYWORDS.get(keyword);
                    if (null != kwId) {
                        tok = kwId;

                        // rewriteSelect reads these flags later to decide on select-list handling
                        // and on UNION wrapping.
                        if (TOK_SELECT == tok) {
                            hasSelect = true;
                        } else if (TOK_UNION == tok) {
                            hasUnion = true;
                        }
                    }
                }

                if (TOK_OTHER == tok) {
                    tok = TOK_IDENT;
                }
            } else {
                tok = TOK_OTHER;
                p += 1;
            }
        }

        // get the last token span into the token state
        tokStart = out.length();
        // The token text is copied from the input, and its offsets in out become tokStart and
        // tokEnd.
        out.append(chars, start, p - start);
        tokEnd = out.length();

        // Each recorded sql index is mapped into out relative to the token start. For example, a
        // pair at sql index 12 in a token starting at 9, with tokStart 20, sets out index 23.
        if (doubledQuotes) {
            for (int k = 0; k < escapeOffsets.size(); ++k) {
                out.setCharAt(tokStart + escapeOffsets.get(k) - start, '\\');
            }
        }

        // After a string, only a double-quoted token is converted, since that case breaks unless
        // tok is TOK_QUOTED_IDENT. After a number or AS, a string is converted too, so x AS 'y'
        // becomes x AS `y`.
        switch (prevTok) { // a quoted token after AS, a number or a string becomes a backtick identifier
            case TOK_STRING:
                if (TOK_QUOTED_IDENT != tok) break;
            case TOK_NUMBER:
            case TOK_AS:
                switch (this.tok) {
                    case TOK_STRING:
                    case TOK_QUOTED_IDENT:
                        toBacktickQuotes(tokStart, tokEnd);
                        break;
                }
                break;
        }

        // track beginning of predicates after WHERE, HAVING, AND, OR keywords
        if (TOK_WHERE == tok || TOK_HAVING == tok
                || TOK_AND == tok || TOK_OR == tok) {
            // The predicate start for the BETWEEN rewrite is just past this keyword, and the
            // placeholder flag restarts with each predicate.
            condStart = tokEnd;
            hasParam = false;
        }

        pos = p;
    }

    /**
     * Consumes the current token only if it is of the given kind; on a mismatch nothing is read or
     * written.
     */
    private boolean accept(int type) {
        if (tok == type) {
            nextToken();
            return true;
        }

        return false;
    }

    /**
     * Behaves like accept: a mismatch returns false without consuming anything or throwing, so
     * callers must check the result.
     */
    private boolean expect(int type) {
        return accept(type);
    }

    /**
     * Called after a FROM-list table name that has no identifier alias. A string or double-quoted
     * token in that spot becomes a backtick alias; otherwise the name span from parseTableName is
     * copied after itself. For example "FROM t WHERE" becomes "FROM t t WHERE", and condStart and
     * condEnd, when set, move by the name length plus one, here 2.
     */
    private void fixSpacing() {
        /*
         * repeat the table name after the table reference so it
         * serves as the table's alias
         */

        if (tok == TOK_QUOTED_IDENT || tok == TOK_STRING) {
            toBacktickQuotes(tokStart, tokEnd);
            return;
        }

        int len = identEnd - identStart;

        if (0 < len) {
            int shift = len + 1;

            out.insert(identEnd, ' ');
            out.insert(identEnd + 1, out.subSequence(identStart, identEnd));

            if (0 < condStart) {
                condStart += shift;
            }

            if (0 < condEnd) {
                condEnd += shift;
            }
        }
    }

    /**
     * Turns a quoted span in out into backtick form by swapping only its first and last
     * characters. Spans that already start with a backtick, or with any other character, are left
     * alone.
     */
    private void toBacktickQuotes(int start, int end) {
        char first = out.charAt(start);

        if ('`' == first) return;

        if ('"' == first || '\'' == first) {
            out.setCharAt(start, '`');
            out.setCharAt(end - 1, '`');
        }
    }

    /**
     * Finishes a BETWEEN whose keyword the caller has already replaced with ">=". It works on
     * copies of condStart and condEnd because reading AND resets the condStart field. It skips the
     * lower bound up to AND, then appends the predicate's left side and "<=", and returns false at
     * EOF. For example "WHERE x BETWEEN 1 AND 5" ends as "WHERE x >= 1 AND x<= 5" once the caller
     * copies the rest.
     */
    private boolean finishBetween() {
        int condStart = this.condStart;
        int condEnd = this.condEnd;

        do {
            // Identifiers go through skipIdent so that dotted names are consumed whole.
            if (TOK_IDENT == tok) {
                skipIdent(false);
                continue;
            }

            if (TOK_EOF == tok) return false;

            if (TOK_AND == tok) {
                out.append(out.subSequence(condStart, condEnd));
                out.append("<=");
                return true;
            }

            nextToken();
        } while (true);
    }

    /**
     * Variant for NOT BETWEEN. It removes the four characters "NOT " at notPos, inserts " NOT(" at
     * the predicate start and moves both local bounds five characters right, so the copied left
     * side runs from after "NOT(" to where NOT stood. It then adds "<=" after AND and closes the
     * parenthesis after the upper bound. For example "WHERE x NOT BETWEEN 1 AND 5" becomes "WHERE
     * NOT( x >= 1 AND x <= 5)".
     */
    private boolean wrapNot() {
        int condStart = this.condStart;
        int condEnd = this.notPos;
        int parenDepth = 0;

        // move `NOT` to the start of the predicate as `NOT(`
        out.delete(notPos, notPos + 4);
        out.insert(this.condStart, " NOT(");
        condStart += 5;
        condEnd += 5;

        do {
            if (TOK_IDENT == tok) {
                skipIdent(false);
                continue;
            }

            if (TOK_EOF == tok) return false;

            // handle bailout cases
            if (TOK_LPAREN == tok) {
                // Parentheses opened inside the predicate are counted. A ')' with none open ends
                // the enclosing group before AND, so the rewrite gives up.
                parenDepth += 1;
                nextToken();
                continue;
            }

            if (TOK_RPAREN == tok) {
                parenDepth -= 1;
                if (parenDepth < 0) return false;
                nextToken();
                continue;
            }

            if (TOK_AND == tok) {
                out.append(out.subSequence(condStart, condEnd));
                out.append("<=");
                nextToken();

                do {
                    // advance to the end of the upper bound
                    if (TOK_IDENT == tok) {
                        skipIdent(false);
                        continue;
                    }

                    // The upper bound ends at EOF, at a ')' that closes an outer group, or at one
                    // of the keywords below. The first two cases append ')' after what has been
                    // written; the keyword case inserts it just before the keyword.
                    if (TOK_EOF == tok) {
                        out.append(')');
                        return true;
                    }

                    if (TOK_LPAREN == tok) {
                        parenDepth += 1;
                        nextToken();
                        continue;
                    }

                    if (TOK_RPAREN == tok) {
                        parenDepth -= 1;
                        if (parenDepth < 0) {
                            out.append(')');
                            return true;
                        }
                        nextToken();
                        continue;
                    }

                    if (TOK_AND == tok
                            || TOK_OR == tok
                            || TOK_GROUP == tok
                            || TOK_CLUSTER == tok
                            || TOK_DISTRIBUTE == tok
                            || TOK_SORT == tok
                            || TOK_LIMIT == tok
                            || TOK_UNION == tok) {

                        out.insert(tokStart, ')');
                        return true;
                    }

                    nextToken();
                } while (true);
            }

            nextToken();
        } while (true);
    }

    /**
     * Optional AS followed by a required identifier. It returns false when no identifier follows,
     * even if AS was consumed.
     */
    private boolean parseAsIdent() {
        accept(TOK_AS);
        return expect(TOK_IDENT);
    }

    // optional [AS] alias, where the alias is an identifier, a string or a double-quoted identifier;
    // quoted aliases are turned into backtick identifiers
    private boolean parseOptionalAlias() {
        boolean hasAs = accept(TOK_AS);
        // The span is taken after AS is consumed, so it belongs to the alias candidate.
        int start = tokStart;
        int end = tokEnd;

        if (accept(TOK_IDENT)) {
            return true;
        }

        // A quoted alias with no AS before it is not converted by nextToken, so it is converted
        // here; after AS it already has backticks and the call leaves it as is.
        if (accept(TOK_STRING) || accept(TOK_QUOTED_IDENT)) {
            toBacktickQuotes(start, end);
            return true;
        }

        // Only a dangling AS counts as failure; having no alias at all is accepted.
        if (hasAs) {
            return false;
        }

        return true;
    }

    /**
     * Consumes a name of up to three dot-separated parts, the last of which may be '*', plus an
     * optional alias. Callers invoke it only when tok is an identifier, so it always advances and
     * their loops cannot stall.
     */
    private boolean skipIdent(boolean withAlias) {
        // handle optional schema and table chain and optional alias
        int start = tokStart; // for delete operation

        if (!expect(TOK_IDENT)) return false;

        // possible schema
        int end = tokEnd;

        if (accept(TOK_DOT)) {
            // possible table
            if (!expect(TOK_IDENT)) return false;

            // possible qualified table
            if (accept(TOK_DOT)) {
                if (!(expect(TOK_IDENT) || expect(TOK_STAR))) return false;

                // Only a three-part name lets stripSchema edit the span from start to end, which
                // is the first part.
                if (options.stripSchema) {
                    removeSpan(start, end);
                }
            }
        }

        if (withAlias) {
            parseOptionalAlias();
        }

        return true;
    }

    /**
     * Reads "name" or "schema.name". Afterwards identStart and identEnd cover the final part, and
     * hasSchema tells which form was seen. It returns false without consuming anything when the
     * current token is not an identifier.
     */
    private boolean parseTableName() {
        hasSchema = false;

        identStart = tokStart;
        identEnd = tokEnd;
        if (!expect(TOK_IDENT)) return false;

        if (accept(TOK_DOT)) {
            // Removes from the schema start up to the table token, leaving one space; for example
            // "db.t" becomes " t".
            if (options.stripSchema) {
                removeSpan(identStart, tokStart);
            }

            // Taken from the token span after any removal, so these offsets are already shifted.
            identStart = tokStart;
            identEnd = tokEnd;
            if (!expect(TOK_IDENT)) return false;

            hasSchema = true;
        }

        return true;
    }

    /**
     * Parses a parenthesized group that starts at '('. If SELECT comes first, the select list gets
     * the same alias counting as in rewriteSelect; after that, FROM clauses, identifiers, UNION
     * ALL SELECT and BETWEEN are handled until the matching ')'. It returns true only for a
     * parenthesized SELECT, with its closing paren consumed, and false at EOF or when there is no
     * '('.
     */
    private boolean parseParenSelect() {
        if (expect(TOK_LPAREN)) {
            boolean fromSeen = false;
            boolean tokSelect = expect(TOK_SELECT);
            // The depth counts the opening paren. In the select list, parentheses only change
            // aliasTokens; depth is tracked from FROM on.
            int parenDepth = 1;

            int aliasTokens = 0;
            int aliasStart = 0, aliasEnd = 0;
            boolean inCase = false;

            do {
                // aliasTokens counts the tokens of the current item: names and literals add one,
                // operators, AND and '(' reset it to zero, and a ')' or the END of a CASE counts
                // the whole group as one. At a comma or FROM, an item of exactly two tokens gets
                // its last token backticked when it is quoted; for example count(x) "n" gives `n`.
                if (tokSelect && !fromSeen) {
                    // select list: count the tokens of each item so that the
                    // alias of an `expr alias` item gets quoted
                    if (TOK_IDENT == tok) {
                        aliasTokens += 1;
                        aliasStart = tokStart;
                        aliasEnd = tokEnd;
                        skipIdent(/* withAlias= */ true);
                    } else if (TOK_NUMBER == tok || TOK_STRING == tok
                            || TOK_QUOTED_IDENT == tok || TOK_BRACE_LITERAL == tok) {
                        aliasTokens += 1;
                        aliasStart = tokStart;
                        aliasEnd = tokEnd;
                        nextToken();

                        // adaptive escaping mechanism
                        if (TOK_EOF == tok) {
                            // At EOF, nextToken leaves tokStart and tokEnd on the literal just
                            // read, so a quoted literal that ends the statement is backticked.
                            toBacktickQuotes(tokStart, tokEnd);
                        }
                    } else if (TOK_OPERATOR == tok || TOK_AND == tok
                            || TOK_LPAREN == tok) {
                        aliasTokens = 0;
                        nextToken();
                    } else if (TOK_AS == tok) {
                        nextToken();
                    } else if (TOK_FROM == tok) {
                        fromSeen = true;
                        if (quoteAliases && aliasTokens == 2) {
                            toBacktickQuotes(aliasStart, aliasEnd);
                        }
                        aliasTokens = 0;
                        parseFromClause();
                    } else if (TOK_COMMA == tok) {
                        if (quoteAliases && aliasTokens == 2) {
                            toBacktickQuotes(aliasStart, aliasEnd);
                        }
                        aliasTokens = 0;
                        nextToken();
                    } else if (TOK_EOF == tok) {
                        return false;
                    } else if (TOK_RPAREN == tok) {
                        aliasTokens = 1;
                        nextToken();
                    } else if (TOK_CASE == tok) {
                        inCase = true;
                        nextToken();
                    } else if (TOK_END == tok) {
                        if (inCase) {
                            aliasTokens = 1;
                            inCase = false;
                        }
                        nextToken();
                    } else {
                        nextToken();
                    }

                    continue;
                }

                if (TOK_IDENT == tok) {
                    skipIdent(/* withAlias= */ !fromSeen);
                    continue;
                }

                if (TOK_UNION == tok) {
                    nextToken();

                    // Only UNION ALL SELECT reopens the select list; a plain UNION leaves fromSeen
                    // set.
                    if (accept(TOK_ALL) && accept(TOK_SELECT)) {
                        fromSeen = false;
                    }

                    continue;
                }

                if (TOK_FROM == tok) {
                    fromSeen = true;
                    parseFromClause();
                    continue;
                }

                // Rewrites only after FROM, when the predicate has no placeholder and the server
                // is below version 9. The 7 below is the length of the BETWEEN token, which is the
                // last text in out.
                if (TOK_BETWEEN == tok && fromSeen && !hasParam && belowVersion9) {
                    // drop the BETWEEN keyword just written and emit `>=` in its place
                    int where = out.length() - 7;
                    out.setLength(where);
                    condEnd = tokStart = where;
                    out.append(">=");
                    tokEnd = tokStart + 2;

                    // After NOT BETWEEN, wrapNot leaves tok on the token that ended the upper
                    // bound, so a ')' there may close this group.
                    if (negated) {
                        if (!wrapNot()) return false;

                        if (TOK_RPAREN == tok) {
                            parenDepth -= 1;
                            if (0 == parenDepth) break;
                        } else if (TOK_LPAREN == tok) {
                            parenDepth += 1;
                        }

                        nextToken();
                        continue;
                    }

                    if (!finishBetween()) return false;

                    continue;
                }

                if (TOK_EOF == tok) return false;

                if (TOK_RPAREN == tok) {
                    parenDepth -= 1;
                    if (0 == parenDepth) break;
                } else if (TOK_LPAREN == tok) {
                    parenDepth += 1;
                }

                nextToken();
            } while (true);

            // advance the RPAREN
            nextToken();

            // A quoted alias after the subquery's ')' becomes a backtick alias.
            if (tok == TOK_QUOTED_IDENT || tok == TOK_STRING) {
                toBacktickQuotes(tokStart, tokEnd);
            }

            // true only for a parenthesized SELECT
            return tokSelect;
        }

        return false;
    }

    /**
     * Reads one FROM-list entry. Once parseTableName succeeds the entry is accepted, and in a
     * SELECT statement a table without an identifier alias goes through fixSpacing. A
     * parenthesized SELECT is accepted only in a SELECT statement, and it must then carry an
     * alias.
     */
    private boolean parseFromItem() {
        if (parseTableName()) {
            if (TOK_SELECT == statementTok) {
                if (!parseAsIdent()) {
                    fixSpacing();
                }
            }

            return true;
        } else if (parseParenSelect() && statementTok == TOK_SELECT) {
            return parseAsIdent();
        }

        return false;
    }

    /**
     * Either a from item or a nested FROM clause. DELETE relies on the second form, since its FROM
     * keyword is still the current token when this runs.
     */
    private boolean parseSource() {
        return parseFromItem() || parseFromClause();
    }

    private boolean parseFromClause() {
        if (!expect(TOK_FROM)) return false;
        if (!parseSource()) return false;

        // Each further comma-separated item is joined instead.
        while (TOK_COMMA == tok) {
            commaToJoin();

            accept(TOK_COMMA);
            if (!parseFromItem()) return false;
        }

        return true;
    }

    /**
     * Clears per-statement scan state; schemaName, out and chars are set by load, and statementTok
     * by rewrite.
     */
    void reset() {
        // member state
        negated = false;
        hasSelect = false;
        hasParam = false;
        hasUnion = false;
        orderInsertPos = -1;

        // input scanning state
        pos = 0;
        tok = 0;
        tokStart = 0;
        tokEnd = 0;
        identStart = 0;
        identEnd = 0;
        notPos = 0;

        condStart = 0;
        condEnd = 0;
    }

    /**
     * Turns INSERT INTO t [(cols)] VALUES (...) into INSERT INTO TABLE [schema.]t[(cols)] SELECT
     * ..., followed by an optional alias FROM clause. Any mismatch returns the original text, not
     * null. Offsets taken from tokStart are used as indexes into chars, which works because out
     * still holds an unchanged copy of the input when they are read.
     */
    private String rewriteInsertSelect() {
        if (options.crossJoin) {
            // rewrite not needed, return original statement text
            return sql;
        }

        // Reads INTO; rewrite has already read INSERT.
        nextToken();

        if (!expect(TOK_INTO)) return sql;
        accept(TOK_TABLE);

        int tableStart = tokStart;

        if (!parseTableName()) return sql;
        // The table text runs up to the next token, so it includes the whitespace after the name.
        int tableLen = tokStart - tableStart;

        boolean isValues = expect(TOK_VALUES);

        if (!isValues && TOK_LPAREN != tok) return sql;

        // Restarts out; everything from here on is built from chars.
        out.replace(0, out.length(), "INSERT INTO TABLE ");

        if (!hasSchema) {
            out.append(schemaName);
            out.append('.');
        }

        out.append(chars, tableStart, tableLen);

        int selStart, selLen;

        // When VALUES comes first, tok is the '(' after it, and the select text is everything
        // after that paren except the final character. For example "INSERT INTO t VALUES (1,2)"
        // with schema s ends with " SELECT 1,2".
        if (isValues) {
            selStart = tokStart + 1;
            selLen = sql.length() - selStart - 1;
        } else {
            out.append('(');

            // The column list is copied one character at a time, with tokStart kept in step with
            // pos so it stays an input index.
            tokStart += 1;
            while (pos < chars.length && chars[pos] != ')') {
                out.append(chars[pos]);
                ++pos; // bump to next character
                ++tokStart; // bump to next position
            }

            if (pos == chars.length) {
                return sql; // runaway list in tuple-position
            }

            out.append(chars[pos]); // append the ')' character
            ++pos;
            ++tokStart;

            // The text nextToken appends while reading VALUES and the paren after it is cut off
            // again at mark.
            int mark = out.length();
            nextToken();

            if (!expect(TOK_VALUES)) return sql;
            out.setLength(mark); // truncate to position after the column list

            // pos is just past the '(' that follows VALUES, so the select text again drops only
            // the last character.
            selStart = pos;
            selLen = sql.length() - selStart - 1;
        }

        out.append(" SELECT ");
        out.append(chars, selStart, selLen);

        if (options.aliasMode != RewriteOptions.AliasMode.NONE) {
            appendAlias(out, tableStart, tableLen);
        }

        return out.toString();
    }

    /**
     * Appends the FROM clause chosen by aliasMode. FULL counts the rows of the target table,
     * qualified with schemaName when it had no schema; SIMPLE selects a constant; NONE appends
     * nothing.
     */
    private StringBuilder appendAlias(StringBuilder out, int tableStart, int tableLen) {
        switch (options.aliasMode) {
            case FULL:
                out.append(" FROM (SELECT COUNT(*) FROM ");

                if (!hasSchema) {
                    out.append(schemaName);
                    out.append('.');
                }

                out.append(chars, tableStart, tableLen);
                out.append(") tempalias");
                break;
            case SIMPLE:
                out.append(" FROM (SELECT 1) tempalias");
                break;
        }

        return out;
    }

    /**
     * Turns INSERT INTO t VALUES (a),(b) into INSERT INTO t SELECT a UNION ALL SELECT b, with each
     * branch followed by the alias FROM clause when aliasMode is not NONE. It does not check
     * enabled, and every mismatch returns the untrimmed input.
     */
    public String rewriteInsertValues(String statement, String defaultSchema) {
        if (options.tableOnly) {
            // rewrite not needed, return original statement text
            return statement;
        }

        load(statement.trim(), defaultSchema);

        nextToken(); // read the first token
        if (!accept(TOK_INSERT)) return statement;
        if (!accept(TOK_INTO)) return statement;

        // an insert using literal tuples must end with a closing paren
        if (')' != chars[sql.length() - 1]) return statement;

        accept(TOK_TABLE);
        int tableStart = tokStart;

        if (!parseTableName()) return statement;
        String aliasString = null;

        // The alias text is built once in the reusable scratch buffer and pasted after every
        // tuple.
        if (options.aliasMode != RewriteOptions.AliasMode.NONE) {
            if (null == scratch) {
                scratch = new StringBuilder();
            } else {
                scratch.setLength(0);
            }

            int tableLen = tokStart - tableStart;
            appendAlias(scratch, tableStart, tableLen);
            aliasString = scratch.toString();
        }

        boolean isInsertValues = true;

        // scan ahead to the first run of expression tokens
        int insertOffset = tokStart - 1;

        if (!expect(TOK_VALUES)) return statement; // match 'VALUES'

        // Each pass replaces the text from insertOffset through the tuple's '(' with the branch
        // keyword, scans to the matching ')', and replaces that paren with the alias or cuts it
        // off. For example "(1,2),(3,4)" after " VALUES" becomes " SELECT 1,2 UNION ALL SELECT
        // 3,4".
        while (TOK_LPAREN == tok) {
            int exprStart = tokStart + 1;

            if (isInsertValues) {
                out.replace(insertOffset, exprStart, " SELECT ");
            } else {
                out.replace(insertOffset, exprStart, " UNION ALL SELECT ");
            }

            // scan forward to the RHS paren expression, capturing only the list of values
            int parenDepth = 1;

            do {
                nextToken();

                if (TOK_LPAREN == tok) {
                    parenDepth += 1;
                }

                if (TOK_RPAREN == tok) {
                    parenDepth -= 1;
                }
            } while (0 < parenDepth);

            if (null != aliasString) {
                out.replace(tokStart, tokStart + 1, aliasString);
            } else {
                out.setLength(tokStart);
            }

            // The ',' and '(' that nextToken appends next are covered by the following
            // replacement, and the final setLength drops anything after the last tuple.
            insertOffset = out.length(); // set next insert token to precede final RPAREN
            isInsertValues = false;

            accept(TOK_RPAREN); // finish tuple

            if (!accept(TOK_COMMA)) break; // if not more tuples, we're done looking for tuples
        }

        if (isInsertValues) {
            // INVARIANT: the input did not contain `VALUES` followed by
            //            parenthesized tuple expressions
            return statement;
        }

        out.setLength(insertOffset);

        return out.toString();
    }

    /**
     * Prepares for a new statement: it resets scan state, stores the schema and the statement, and
     * leaves out empty with room for the text plus a quarter. For example, 100 characters give
     * capacity 125, and the existing buffer is reused when it is already large enough.
     */
    private void load(String statement, String schemaName) {
        this.schemaName = schemaName;
        reset();

        sql = statement;
        int size = sql.length();
        size += size >> 2;

        if (null == out || out.capacity() < size) {
            out = new StringBuilder(size);
        } else {
            out.setLength(0);
        }

        // Either source of the character array works, because chars is only read.
        if (0 == StringCodec.charAccessMode(statement)) {
            chars = StringCodec.toChars(statement);
        } else {
            chars = statement.toCharArray();
        }
    }

    /**
     * Main SELECT pass. While hasSelect is set and no FROM has been seen, it counts select-list
     * item tokens as parseParenSelect does, with two extras: the first identifier after CAST
     * resets the count, and parentheses are tracked in parenDepth. After FROM it walks
     * identifiers, further FROM clauses, JOIN targets and BETWEEN predicates. It returns null when
     * the select-list parentheses do not balance, and the edited text otherwise.
     */
    private String rewriteSelect() {
        boolean fromSeen = false;
        boolean castSeen = false;
        boolean caseSeen = false;
        int aliasTokens = 0;

        int parenDepth = 0;
        int aliasStart = 0;
        int aliasEnd = 0;

        nextToken();

        do {
            if (TOK_EOF == tok) break;

            if (hasSelect && !fromSeen) {
                // select list: count the tokens of each item so that the
                // alias of an `expr alias` item gets quoted
                if (TOK_IDENT == tok) {
                    // For example, in CAST(x AS STRING) the x resets the count instead of adding
                    // to it.
                    if (castSeen) {
                        aliasTokens = 0;
                        castSeen = false;
                    } else {
                        aliasTokens += 1;
                    }
                    aliasStart = tokStart;
                    aliasEnd = tokEnd;
                    skipIdent(/* withAlias= */ true);
                } else if (TOK_STRING == tok || TOK_QUOTED_IDENT == tok) {
                    aliasTokens += 1;
                    aliasStart = tokStart;
                    aliasEnd = tokEnd;
                    nextToken();
                } else if (TOK_NUMBER == tok || TOK_BRACE_LITERAL == tok) {
                    // A number or brace literal starts a fresh count of one.
                    aliasTokens = 1;
                    aliasStart = tokStart;
                    aliasEnd = tokEnd;

                    nextToken();
                } else if (TOK_OPERATOR == tok || TOK_AND == tok) {
                    aliasTokens = 0;
                    nextToken();
                } else if (TOK_AS == tok) {
                    nextToken();
                } else if (TOK_CAST == tok) {
                    castSeen = true;
                    nextToken();
                } else if (TOK_FROM == tok) {
                    fromSeen = true;

                    if (quoteAliases && aliasTokens == 2) {
                        toBacktickQuotes(aliasStart, aliasEnd);
                    }
                    aliasTokens = 0;

                    parseFromClause();
                } else if (TOK_COMMA == tok) {

                    if (quoteAliases && aliasTokens == 2) {
                        toBacktickQuotes(aliasStart, aliasEnd);
                    }
                    aliasTokens = 0;
                    castSeen = false;

                    nextToken();
                } else if (TOK_LPAREN == tok) {
                    aliasTokens = 0;
                    parenDepth += 1;
                    nextToken();
                } else if (TOK_RPAREN == tok) {
                    aliasTokens = 1;
                    parenDepth -= 1;
                    nextToken();
                } else if (TOK_CASE == tok) {
                    caseSeen = true;
                    nextToken();
                } else if (TOK_END == tok) {
                    if (caseSeen) {
                        aliasTokens = 1;
                        caseSeen = false;
                    }
                    nextToken();
                } else {
                    nextToken();
                }
            } else if (TOK_IDENT == tok) {
                skipIdent(/* withAlias= */ false);
            } else if (TOK_FROM == tok) {
                fromSeen = true;
                parseFromClause();
            } else if (TOK_JOIN == tok) {
                // The joined table gets the same alias handling as a FROM-list entry.
                accept(TOK_JOIN);
                parseFromItem();
            } else if (TOK_BETWEEN == tok && fromSeen && !hasParam && belowVersion9) {
                // drop the BETWEEN keyword just written and emit `>=` in its place
                int where = out.length() - 7;
                // condEnd is one before the cut, so the space before BETWEEN is not part of the
                // copied left side.
                out.setLength(where);
                tokStart = out.length();
                condEnd = tokStart - 1;

                out.append(">=");
                tokEnd = tokStart + 2;

                if (negated) {
                    if (!wrapNot()) {
                        out.toString();
                    }
                } else if (!finishBetween()) {
                    out.toString();
                }
            } else {
                nextToken();
            }

            // remember where a single ORDER BY starts; a second one disables wrapping a UNION
            if (TOK_ORDER == tok) {
                // This local pos is an offset in out, not the scan field: it is the start of the
                // five-character ORDER token just appended.
                int pos = out.length() - 5;
                nextToken();
                // ORDER not followed by BY records nothing, and the token after it is handled by
                // the next pass.
                if (TOK_BY == tok) {
                    if (-1 == orderInsertPos) {
                        orderInsertPos = pos;
                    } else {
                        orderInsertPos = 0;
                    }
                }
            }

        } while (true);

        if (0 != parenDepth) {
            return null;
        }

        // For example "SELECT a FROM t UNION ALL SELECT a FROM u ORDER BY a" becomes "select *
        // from (SELECT a FROM t t UNION ALL SELECT a FROM u u ) subqTmpAlias ORDER BY a". The
        // inner insert is done first so that the recorded offset is still valid.
        if (hasUnion && 0 < orderInsertPos) {
            out.insert(orderInsertPos, ") subqTmpAlias ");
            out.insert(0, "select * from (");
        }

        return out.toString();
    }

    /**
     * With tableOnly set, this inserts TABLE after INTO, and returns null if INTO is missing or
     * TABLE is already present; otherwise the full insert rewrite runs.
     */
    private String rewriteInsert() {
        if (options.tableOnly) {
            nextToken(); // read INTO

            if (TOK_INTO != tok) {
                return null;
            }

            nextToken(); // handle optional TABLE token

            if (TOK_TABLE == tok) {
                return null; // we have TABLE in the string
            }

            // The token after INTO has just been copied. Cutting out back to its start and
            // appending the input from that same offset relies on out still matching the input up
            // to that point; for example "INSERT INTO t VALUES (1)" becomes "INSERT INTO TABLE t
            // VALUES (1)".
            out.setLength(tokStart);
            out.append("TABLE ");
            out.append(chars, tokStart, sql.length() - tokStart);

            return out.toString();
        }

        return rewriteInsertSelect();
    }

    /**
     * Checks the shape UPDATE source SET col = value[, ...] and parses the source, so stripSchema
     * and comma joins apply; any other shape returns null. The text left after the assignments is
     * copied without further scanning.
     */
    private String rewriteUpdate() {
        nextToken(); // consume UPDATE token

        if (!parseSource()) {
            return null;
        }

        if (TOK_SET != tok) {
            return null;
        }

        nextToken(); // consume SET token

        // accept a set of equals expressions assigning identifiers
        // support list expression
        boolean maybeFinished = true;

        // WHERE falls through to the EOF case; either way maybeFinished becomes false and the loop
        // ends after the switch.
        do {
            switch (tok) {
                case TOK_WHERE:
                    maybeFinished = false;
                case TOK_EOF:
                    maybeFinished = false;
                    break;
                // The compare token must end in '=': pos is just past it, so sql.charAt(pos - 1)
                // is its last character.
                case TOK_IDENT:
                    skipIdent(/* withAlias= */ false);

                    // test for '=' token
                    if (TOK_COMPARE != tok || '=' != sql.charAt(pos - 1)) {
                        return null; // unexpected syntax
                    }

                    // read the assigned value
                    nextToken();

                    // A value is one identifier, string, quoted name or number, and continue jumps
                    // to the loop test, which is still true. Any other value falls into default
                    // and returns null.
                    switch (tok) {
                        case TOK_IDENT:
                        case TOK_STRING:
                        case TOK_QUOTED_IDENT:
                        case TOK_NUMBER:
                            nextToken();

                            if (TOK_COMMA == tok) {
                                nextToken(); // accept() for a list
                            }
                            continue;
                    }
                default:
                    return null;
            }
        } while (maybeFinished);

        // copy the remaining statement text unchanged
        out.append(chars, pos, sql.length() - pos);
        return out.toString();
    }

    /**
     * Accepts DELETE FROM source and copies the rest unchanged; a missing FROM or a source that
     * does not parse gives null.
     */
    private String rewriteDelete() {
        nextToken(); // consume 'DELETE' keyword

        if (TOK_FROM != tok) {
            return null;
        }

        if (!parseSource()) {
            return null;
        }

        // copy the remaining statement text unchanged
        out.append(chars, pos, sql.length() - pos);
        return out.toString();
    }

    /**
     * Public entry for SELECT, DELETE, UPDATE and INSERT. It returns null when disabled or for any
     * other first token, and the input is trimmed before scanning.
     */
    public String rewrite(String statement, String defaultSchema) {
        if (!options.enabled) {
            return null;
        }

        load(statement.trim(), defaultSchema);

        nextToken();
        // Saved for parseFromItem, which adds aliases only in SELECT statements.
        statementTok = tok;

        switch (tok) {
            case TOK_SELECT:
                return rewriteSelect();
            case TOK_DELETE:
                return rewriteDelete();
            case TOK_UPDATE:
                return rewriteUpdate();
            case TOK_INSERT:
                return rewriteInsert();
            default:
                break;
        }

        return null;
    }
}
