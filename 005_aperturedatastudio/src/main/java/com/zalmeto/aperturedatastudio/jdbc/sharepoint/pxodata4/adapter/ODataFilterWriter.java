/*
 * Turns a query expression tree into OData filter text by appending to one StringBuilder as the
 * visitor walks it. AND and OR children are each wrapped in parentheses. Comparisons become "field
 * op value", with the value formatted by the column's PxoProperty. LIKE patterns are parsed by
 * static helpers into bit flags plus a literal, then written as startswith, endswith, contains or
 * an eq/ge test. ODataFilterPushdownChecker calls parseLikePattern too, so both read a pattern the
 * same way.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.AliasNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.AndNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.OrNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.FilterNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ListNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.MetadataRefNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ParenNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ProjectionNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.SortNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.TypedNamedExpr;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.Assertions;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;

/**
 * Converts expressions into a OData filter clause.
 */
public class ODataFilterWriter extends QueryVisitor {

    /**
     * Bit flags: EXACT_MATCH means no unescaped wildcard sits inside the text, and the other two
     * record wildcards at either end; '%abc%' gives 7 and 'abc' gives 1.
     */
    static final int EXACT_MATCH = 1;
    static final int LEADING_WILDCARD = 2;
    static final int TRAILING_WILDCARD = 4;

    protected final StringBuilder builder = new StringBuilder();
    private final ConnectionContext context;

    public ODataFilterWriter(ConnectionContext context) {
        this.context = context;
    }

    /**
     * The builder is cleared first, so each call returns only this tree's text. The eq true suffix
     * is added only when the root itself is a column reference; a column under AND or OR is
     * written bare.
     */
    public String buildFilter(QueryNode expression) {
        builder.setLength(0);
        expression.accept(this);
        if (expression instanceof MetadataRefNode) {
            builder.append(" eq true"); // a bare field needs an explicit comparison to be a valid filter
        }
        return builder.toString();
    }


    @Override
    public void visit(AndNode expression) {

        boolean first = true;

        // Children A and B give "(A) and (B)"; with no children nothing is written.
        for (int i = 0, n = expression.getChildCount(); i < n; i++) {
            if (!first) {
                builder.append(" and ");
            }
            QueryNode term = expression.getChild(i);
            builder.append("(");
            term.accept(this);
            builder.append(")");
            first = false;
        }
    }

    @Override
    public void visit(OrNode expression) {

        boolean first = true;

        for (int i = 0, n = expression.getChildCount(); i < n; i++) {
            if (!first) {
                builder.append(" or ");
            }
            QueryNode term = expression.getChild(i);
            builder.append("(");
            term.accept(this);
            builder.append(")");
            first = false;
        }
    }

    @Override
    public void visit(FilterNode expression) {
        int operator = expression.getNodeType();
        QueryNode leftExpression = expression.getChild();

        PxoProperty pxoProperty = this.context.getProperty(leftExpression.getColumnMeta());

        // Any other operator code writes the field, then the spaced operator text, then the
        // evaluated value formatted by pxoProperty.appendValue.
        if (operator == 27) { // LIKE
            appendLike(leftExpression, (String) this.context.evaluate(expression), '%', '\\');
        } else {
            // left and right
            leftExpression.accept(this);
            builder.append(comparisonOperator(operator));

            Object som = this.context.evaluate(expression);

            pxoProperty.appendValue(builder, som, this.context);
        }
    }

    /**
     * Scans open..close inclusive, skipping the character after each escape, and returns the index
     * of the last wildcard not skipped, or -1. For 'a%b\%c' over 0..5 it returns 1, since the '%'
     * at 4 follows an escape.
     */
    static int lastUnescapedIndex(String s, int open, int close, char wildcard, char escape) {
        boolean escaped = false;
        int lastUnescaped = -1;
        for (int i = open; i <= close; i++) {
            if (escaped) {
                escaped = false;
            } else {
                char c = s.charAt(i);
                if (c == escape) {
                    escaped = true;
                } else if (c == wildcard) {
                    lastUnescaped = i;
                }
            }
        }
        return lastUnescaped;
    }

    // Doubles apostrophes as required inside OData string literals.
    static void appendEscaped(StringBuilder builder, char c) {
        if (c == '\'') { // apostrophe
            builder.append(c);
        }
        builder.append(c);
    }


    /**
     * Clears whatever the builder already held, then copies s[open..close], dropping each escape
     * and keeping the character after it, and doubling apostrophes. An escape at close is kept
     * literally, so 'a\%b' gives 'a%b' and 'ab\' gives 'ab\'.
     */
    static void appendUnescaped(String s, int open, int close, char escape, StringBuilder builder) {
        boolean escaped = false;
        builder.setLength(0);
        builder.ensureCapacity(close - open + 1);
        for (int i = open; i <= close; i++) {
            char c = s.charAt(i);
            if (!escaped && c == escape && i < close) {
                escaped = true;
            } else {
                appendEscaped(builder, c);
                escaped = false;
            }
        }
    }

    static void appendAfterLastUnescaped(String s, int open, int close, char wildcard, char escape, StringBuilder builder) {
        appendUnescaped(s, lastUnescapedIndex(s, open, close, wildcard, escape) + 1, close, escape, builder);
    }

    /**
     * Copies the range into the builder until the first unescaped wildcard. With only a leading
     * wildcard, the builder is rebuilt from the text after the last wildcard (endswith). With no
     * end wildcard, the text before it is kept as a prefix (startswith). Otherwise EXACT_MATCH is
     * cleared and the text before it is kept. With no inner wildcard, the flags come back
     * unchanged.
     */
    static int parseWildcards(int pattern, String s, int open, int close, char wildcard, char escape, StringBuilder builder) {
        boolean escaped = false;
        for (int i = open; i <= close; i++) {
            char c = s.charAt(i);
            if (!escaped) {
                if (c == escape) {
                    if (i < close) {
                        escaped = true;
                        continue;
                    }
                } else if (c == wildcard) {
                    // wildcard inside the pattern
                    if (pattern == (EXACT_MATCH | LEADING_WILDCARD)) {
                        // keep only the text after the last wildcard
                        appendAfterLastUnescaped(s, open, close, wildcard, escape, builder);
                        // '%ab%cd' arrives with flags 3 and meets '%' at index 3; the last
                        // wildcard is also at 3, so the builder becomes 'cd'.
                        return LEADING_WILDCARD;
                    }
                    if (pattern == EXACT_MATCH) {
                        // 'ab%cd' returns here with 'ab' in the builder.
                        return TRAILING_WILDCARD;
                    }
                    return pattern & ~EXACT_MATCH;
                }
            }
            appendEscaped(builder, c);
            escaped = false;
        }
        return pattern;
    }

    /**
     * Strips leading wildcards, then trailing ones, stopping at a wildcard whose previous
     * character is the escape; e > i keeps the two scans from overlapping. For '%' or '%%' the
     * remaining range is empty, giving flags 3 and an empty literal; '' gives EXACT_MATCH with an
     * empty literal.
     */
    static int parseLikePattern(String string, char wildcard, char escape, StringBuilder builder) {
        int i = 0;
        int n = string.length();
        int pattern = EXACT_MATCH;
        while (i < n && string.charAt(i) == wildcard) {
            pattern |= LEADING_WILDCARD;
            i++;
        }
        int e = n - 1;
        // check for trailing wildcard
        while (e > i && string.charAt(e) == wildcard) {
            if (string.charAt(e - 1) == escape) {
                // escaped wildcard
                break;
            }
            pattern |= TRAILING_WILDCARD;
            e--;
        }
        return parseWildcards(pattern, string, i, e, wildcard, escape, builder);
    }

    /**
     * The returned text includes the opening parenthesis, which appendLike closes after the field
     * and the literal.
     */
    static String likeFunction(int pattern) {
        String functionName;
        if ((pattern & LEADING_WILDCARD) != 0) {
            if ((pattern & TRAILING_WILDCARD) != 0) {
                // forwards and backwards search
                functionName = "contains(";
            } else {
                // '%xx'
                functionName = "endswith(";
            }
        } else {
            // 'xx%'
            functionName = "startswith(";
        }
        return functionName;
    }

    void appendLikeFunction(int pattern) {
        builder.append(likeFunction(pattern));
    }

    protected void appendLike(QueryNode expression, String string, char wildcard, char escape) {
        StringBuilder pattern = new StringBuilder(string.length());
        // With an end wildcard and literal text, '%ab%' on field Title becomes
        // "contains(Title,'ab')". The literal's apostrophes were already doubled during the parse.
        int flags = parseLikePattern(string, wildcard, escape, pattern);
        if ((flags & (LEADING_WILDCARD | TRAILING_WILDCARD)) != 0) {
            if (pattern.length() <= 0) {
                // '%' or '%%'
                // everything matches a single or multi wildcard.
                // However, common databases treat NULLs as not matching
                // a like expression.
                expression.accept(this);
                builder.append(" ge ''");
            } else {
                appendLikeFunction(flags);
                expression.accept(this);
                builder.append(",'");
                builder.append(pattern);
                builder.append("')");
            }
        } else {
            // An empty pattern also reaches here and is written as "field eq ''".
            expression.accept(this);
            if ((flags & EXACT_MATCH) == 0) {
                builder.append(" ge ''");
            } else {
                // No special characters, so just do equality
                builder.append(" eq '");
                builder.append(pattern);
                builder.append('\'');
            }
        }
    }

    @Override
    public void visit(ListNode expression) {

        // Values v1 and v2 give "(f eq v1 or f eq v2)", each value formatted by appendValue; an
        // empty array gives "()".
        QueryNode field = expression.getChild();

        PxoProperty pxoProperty = this.context.getProperty(field.getColumnMeta());

        Object[] values = this.context.evaluateValues(expression);

        boolean first = true;
        builder.append('(');
        for (Object value : values) {
            if (!first) {
                builder.append(" or ");
            }
            field.accept(this);
            builder.append(" eq ");
            pxoProperty.appendValue(builder, value, this.context);
            first = false;
        }
        builder.append(')');
    }

    @Override
    public void visit(SortNode expression) {
        expression.getChild().accept(this);
        builder.append(" eq null");
    }

    @Override
    public void visit(ProjectionNode expression) {
        expression.getChild().accept(this);
        builder.append(" ne null");
    }

    @Override
    public void visit(ParenNode expression) {
        builder.append("not (");
        expression.getChild().accept(this);
        builder.append(")");
    }

    @Override
    public void visit(AliasNode expression) {
        Assertions.check(false, "Unsupported expression type: reference");
    }

    @Override
    public void visit(MetadataRefNode expression) {
        // A column reached through a navigation property is written as "Nav/Name".
        PxoProperty property = this.context.getProperty(expression.getColumnMeta());
        if (property.hasNavigation()) {
            builder.append(property.getNavigation());
            builder.append('/');
        }
        builder.append(property.getName());
    }

    @Override
    public void visit(TypedNamedExpr expression) {
        Assertions.check(false, "Unsupported expression type: aggregate");
    }

    /**
     * The returned text carries a space on each side, so callers append the value directly; an
     * unlisted code returns null.
     */
    private static String comparisonOperator(int operator) {
        switch (operator) {
            case 21:
                return " eq ";
            case 22:
                return " ge ";
            case 23:
                return " gt ";
            case 24:
                return " lt ";
            case 25:
                return " le ";
            case 26:
                return " ne ";
            default:
                return null;
        }
    }
}
