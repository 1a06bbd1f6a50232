/*
 * Turns a restriction tree of query expressions into OData filter text by visiting each node and
 * appending to one shared StringBuilder. generateExpression clears the builder and the
 * fullyTranslated flag, then walks the tree. And, or, not, in, null tests, comparisons and LIKE
 * patterns each append their own syntax, and a property node appends its column name. A node that
 * is left out or only approximated clears fullyTranslated, which isFullyTranslated reports. The
 * static LIKE helpers split a pattern into end wildcards and literal text and pick eq, startswith,
 * endswith or substringof, while pruneUnsupported removes comparisons on columns that need
 * parameter values.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.Assertions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.AggregateExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.AndExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.CompareExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.InExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.IsNotNullExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.IsNullExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.NotExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.OrExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.PropertyExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.ReferenceExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.UnaryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.FieldRequirement;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of one translation at a time: filter and fullyTranslated are overwritten by each
 * generateExpression call, so a result must be read before the next call.
 */
public class ODataFilterBuilder extends QueryVisitor {


    /**
     * Bit flags combined by modifyLikeString: EXACT_MATCH stays set only while the literal text
     * has no wildcard inside it, and the other two record wildcards at the pattern's start or end.
     */
    static final int EXACT_MATCH = 0b0001;

    static final int LEADING_WILDCARD = 0b0010;

    static final int TRAILING_WILDCARD = 0b0100;

    protected final StringBuilder filter = new StringBuilder();
    protected final ODataSession settings;
    /**
     * Cleared whenever a node is skipped or only approximated, and reset to true at the start of
     * each generateExpression.
     */
    protected boolean fullyTranslated = true;

    public ODataFilterBuilder(ODataSession settings) {
        this.settings = settings;
    }

    public String generateExpression(QueryExpression restriction) {
        // Both the text and the flag are reset, so one builder can translate several restrictions
        // in turn.
        filter.setLength(0);
        fullyTranslated = true;
        restriction.accept(this);
        return filter.toString();
    }

    @Override
    public void visit(AndExpression a) {
        boolean first = true;
        for (int i = 0, n = a.getOperandCount(); i < n; ++i) {
            QueryExpression e = a.getOperand(i);

            // Operands that isEmptyValueNull accepts are dropped from the conjunction; dropping a
            // conjunct can only widen the match, and the cleared flag records that.
            if (isEmptyValueNull(e)) {
                fullyTranslated = false;
                continue;
            }

            // first changes only after an operand is emitted, so separators fall only between
            // emitted operands, e.g. operands A, skipped, B give (A) and (B).
            if (!first)
                filter.append(" and ");
            first = false;

            // Parentheses keep each operand's own and/or grouping intact inside the conjunction.
            filter.append("(");
            e.accept(this);
            filter.append(")");
        }
    }

    /**
     * True only when treatEmptyValuesAsNulls is set, for a null test, a negation containing one,
     * or an or containing one, on a column whose data type is -1 or 12.
     */
    protected boolean isEmptyValueNull(QueryExpression e) {
        // Without the setting, every null test is translated as written.
        if (!settings.isTreatEmptyValuesAsNullsSet())
            return false;

        // Kinds are matched by number and cast to match: 29 as an or, 20 as a not, and 31 or 32 as
        // a unary expression whose operand column goes to isEmptyValue.
        switch (e.getKind()) {
            case 29:
                return anyChildEmpty((OrExpression) e);
            case 20:
                return isNegatedEmpty((NotExpression) e);
            case 31:
            case 32:
                return isEmptyValue(((UnaryExpression) e).getExpression());
            default:
                return false;
        }
    }

    @Override
    public void visit(OrExpression e) {
        boolean first = true;


        // Leaving out one operand would narrow a disjunction, so the whole or is left out instead:
        // nothing is appended and the flag is cleared.
        if (anyChildEmpty(e)) {
            fullyTranslated = false;
            return;
        }


        for (int i = 0, n = e.getOperandCount(); i < n; ++i) {
            QueryExpression expr = e.getOperand(i);

            if (!first)
                filter.append(" or ");
            first = false;

            filter.append("(");
            expr.accept(this);
            filter.append(")");
        }
    }

    /**
     * Checks each direct operand with isEmptyValueNull, which recurses into nested or and not
     * nodes, so the result is false whenever the setting is off.
     */
    protected boolean anyChildEmpty(OrExpression e) {
        for (int i = 0, n = e.getOperandCount(); i < n; ++i) {
            if (isEmptyValueNull(e.getOperand(i)))
                return true;
        }

        return false;
    }

    @Override
    public void visit(CompareExpression c) {
        // Kind 27 is read as a LIKE pattern with % as the wildcard and backslash as the escape;
        // every other kind is written as property, then getCompareOperator(op), then the value.
        int op = c.getKind();
        QueryExpression left = c.getExpression();

        // The compared operand must refer to a column whose metadata is a PxoDataProperty; its
        // value type decides how the right-hand value is converted.
        PxoDataProperty metadata = (PxoDataProperty) left.getColumnRef().getMetadata();
        if (op == 27) {
            visitLike(left, (String) c.getValue(settings, metadata.getValueType()), '%', '\\');
        } else {
            left.accept(this);
            appendOperator(op, left, c, metadata);
            appendValue(c, metadata);
        }
    }

    public void appendValue(CompareExpression c, PxoDataProperty property) {
        // The value is converted to the column's value type first, and the property then appends
        // its text form to the filter.
        Object v = c.getValue(settings, property.getValueType());
        property.appendValue(filter, v, settings);
    }

    public void appendOperator(int op, QueryExpression left, CompareExpression c, PxoDataProperty property) {
        // Only op is used in this implementation; the other parameters are passed through unused.
        filter.append(getCompareOperator(op));
    }

    protected void visitLike(QueryExpression expression, String s, char wildcard, char escape) {
        StringBuilder sb = new StringBuilder(s.length());
        // With wildcard % and escape \: "%abc%" yields all three flags and sb "abc", "ab%c" yields
        // only TRAILING_WILDCARD and sb "ab", and "abc" yields EXACT_MATCH and sb "abc".
        int n = modifyLikeString(s, wildcard, escape, sb);



        // Clears the flag when this pattern is not exact. An inner wildcard makes the filter a
        // superset of the LIKE match.
        if ((n & EXACT_MATCH) == 0)
            fullyTranslated = false;


        // When only wildcards surround empty text, e.g. "%" or "%%", the test becomes Name ge '',
        // which every non-null string meets because no string sorts before the empty one.
        if ((n & (LEADING_WILDCARD | TRAILING_WILDCARD)) != 0) {
            if (sb.length() <= 0) {
                expression.accept(this);
                filter.append(" ge ''");
            } else {
                // Examples: "ab%" gives startswith(Name,'ab') and "%ab" gives endswith(Name,'ab').
                addODataFunction(n);
                // substringof takes the searched text first, the other functions take the property first
                if ("substringof(".equals(getODataFunction(n))) {
                    filter.append('\'').append(sb).append("',");
                    expression.accept(this);
                    filter.append(")");
                } else {
                    expression.accept(this);
                    filter.append(",'");
                    filter.append(sb);
                    filter.append("')");
                }
            }
        } else {
            // Without end wildcards, an exact pattern becomes an equality, e.g. "abc" gives Name
            // eq 'abc'; otherwise only the ge '' test is written.
            expression.accept(this);
            if ((n & EXACT_MATCH) == 0) {
                filter.append(" ge ''");


            } else {
                filter.append(" eq '");
                filter.append(sb);
                filter.append('\'');
            }
        }
    }

    void addODataFunction(int n) {
        filter.append(getODataFunction(n));
    }

    /**
     * Both end flags give substringof, a leading flag alone gives endswith, and anything else
     * gives startswith; both callers reach it only with at least one end flag set.
     */
    static String getODataFunction(int n) {
        String oDataFunction;
        if ((n & LEADING_WILDCARD) != 0) {
            if ((n & TRAILING_WILDCARD) != 0)
                oDataFunction = "substringof(";
            else
                oDataFunction = "endswith(";
        } else
            oDataFunction = "startswith(";

        return oDataFunction;
    }


    /**
     * Scans once from each end for wildcards, then lets processLikeString copy the middle into sb
     * and settle the final flags.
     */
    static int modifyLikeString(String s, char wildcard, char escape, StringBuilder sb) {
        int specialChars = EXACT_MATCH;


        int start = 0;
        int n = s.length();
        // Every leading wildcard is consumed, so "%%a" has start 2, and a pattern of only
        // wildcards leaves start equal to its length.
        while ((start < n) && (s.charAt(start) == wildcard)) {
            specialChars |= LEADING_WILDCARD;
            ++start;
        }


        int end = n - 1;
        // A wildcard right after the escape is literal text, so for "a\%" end stays at 2 with no
        // trailing flag; end > start stops the scan at the leading wildcards, so "%" is not
        // flagged twice.
        while ((end > start) && (s.charAt(end) == wildcard) && (s.charAt(end - 1) != escape)) {
            specialChars |= TRAILING_WILDCARD;
            --end;
        }


        specialChars = processLikeString(specialChars, s, start, end, wildcard, escape, sb);
        return specialChars;
    }

    /**
     * Walks the string between the leading and trailing wildcards, copies its unescaped
     * characters to sb and returns the resulting match flags.
     */
    static int processLikeString(int specialChars, String s, int start, int end, char wildcard, char escape, StringBuilder sb) {
        boolean escaped = false;
        for (int i = start; i <= end; ++i) {
            char c = s.charAt(i);
            if (!escaped) {
                if (c == escape) {
                    // An escape as the last character has nothing to escape and is copied as
                    // itself; otherwise the next character is copied literally, even a wildcard or
                    // another escape.
                    if (i < end) {
                        escaped = true;



                        continue;
                    }

                } else if (c == wildcard) {
                    // With a leading wildcard only, the text after the last inner wildcard is kept
                    // for endswith, e.g. "%a%b" gives "b"; with no end wildcard the text before it
                    // is kept for startswith, e.g. "ab%c" gives "ab"; otherwise EXACT_MATCH is
                    // dropped, e.g. "a%b%" gives startswith with "a".
                    if (specialChars == (EXACT_MATCH | LEADING_WILDCARD)) {




                        getStringAfterLastWildcard(s, start, end, wildcard, escape, sb);
                        return LEADING_WILDCARD;
                    } else if (specialChars == EXACT_MATCH) {

                        return TRAILING_WILDCARD;
                    } else {
                        return specialChars & ~EXACT_MATCH;
                    }
                }
            }
            // Reached for ordinary characters, escaped ones and a lone trailing escape.
            appendChar(sb, c);


            // Reset so an escape affects only the single character after it.
            escaped = false;




        }

        return specialChars;
    }

    /**
     * A single quote is written twice, e.g. O'Brien becomes O''Brien, because visitLike places the
     * text inside single-quoted literals.
     */
    static void appendChar(StringBuilder sb, char c) {
        if (c == '\'')
            sb.append(c);


        sb.append(c);
    }

    /**
     * Replaces sb with the text after the last unescaped wildcard between start and end.
     */
    static void getStringAfterLastWildcard(String s, int start, int end, char wildcard, char escape, StringBuilder sb) {
        int i = findLastWildcard(s, start, end, wildcard, escape);
        getStringFromWildcard(s, i + 1, end, escape, sb);
    }

    /**
     * finds the last unescaped wildcard character in a string
     */
    static int findLastWildcard(String s, int start, int end, char wildcard, char escape) {
        // Stays -1 when there is no wildcard; the character after an escape is skipped, so \% is
        // never counted.
        int result = -1;
        boolean escaped = false;
        for (int i = start; i <= end; ++i) {
            if (escaped) {
                escaped = false;
                continue;
            }

            char c = s.charAt(i);
            if (c == escape)
                escaped = true;
            else if (c == wildcard)
                result = i;
        }

        return result;
    }

    static void getStringFromWildcard(String s, int start, int end, char escape, StringBuilder sb) {
        boolean escaped = false;

        // sb is cleared first, discarding the text processLikeString copied before it met the
        // wildcard.
        sb.setLength(0);
        sb.ensureCapacity(end - start + 1);

        for (int i = start; i <= end; ++i) {
            char c = s.charAt(i);

            // Same escape rule as processLikeString: an escape at end is copied as itself.
            if (!escaped && (c == escape) && (i < end)) {
                escaped = true;
                continue;
            }

            appendChar(sb, c);
            escaped = false;
        }
    }

    @Override
    public void visit(InExpression e) {
        // Expands into one equality per value joined by or, e.g. values 1 and 2 on Qty give (Qty
        // eq 1 or Qty eq 2), with values converted to the column's type first.
        QueryExpression expression = e.getExpression();
        PxoDataProperty metadata = (PxoDataProperty) expression.getColumnRef().getMetadata();

        Object[] values = e.getValues(settings, metadata.getValueType());
        filter.append('(');
        boolean first = true;
        for (Object v : values) {
            if (!first)
                filter.append(" or ");
            first = false;

            expression.accept(this);
            filter.append(" eq ");
            metadata.appendValue(filter, v, settings);
        }
        filter.append(')');
    }

    @Override
    public void visit(IsNullExpression e) {
        QueryExpression expression = e.getExpression();


        // With the setting on, a null test on a column isEmptyValue accepts is left out entirely
        // and the flag is cleared.
        if (settings.isTreatEmptyValuesAsNullsSet() && isEmptyValue(expression)) {
            fullyTranslated = false;
            return;
        }


        expression.accept(this);
        filter.append(" eq null");
    }

    @Override
    public void visit(IsNotNullExpression e) {
        QueryExpression expression = e.getExpression();



        if (settings.isTreatEmptyValuesAsNullsSet() && isEmptyValue(expression)) {
            fullyTranslated = false;
            return;
        }


        expression.accept(this);
        filter.append(" ne null");
    }

    @Override
    public void visit(NotExpression e) {
        // A not with such a null test anywhere below it is dropped whole, because negating a
        // widened inner condition would narrow the result.
        if (settings.isTreatEmptyValuesAsNullsSet() && isNegatedEmpty(e)) {
            fullyTranslated = false;
            return;
        }

        // Parentheses keep the negation over the whole inner text.
        filter.append("not (");
        e.getExpression().accept(this);
        filter.append(")");
    }

    public boolean isNegatedEmpty(NotExpression e) {
        // A NOT over any null test on such a column, directly or inside and/or/not, counts.
        // Other negations are translated normally.
        return hasEmptyNullTest(e.getExpression());
    }

    /**
     * Recurses through not, and and or nodes; any other node counts only if it is itself a null
     * test on a column isEmptyValue accepts, and the setting is checked by the callers.
     */
    private boolean hasEmptyNullTest(QueryExpression e) {
        if (e instanceof IsNullExpression)
            return isEmptyValue(((IsNullExpression) e).getExpression());
        if (e instanceof IsNotNullExpression)
            return isEmptyValue(((IsNotNullExpression) e).getExpression());
        if (e instanceof NotExpression)
            return hasEmptyNullTest(((NotExpression) e).getExpression());
        if (e instanceof AndExpression) {
            AndExpression a = (AndExpression) e;
            for (int i = 0, n = a.getOperandCount(); i < n; ++i)
                if (hasEmptyNullTest(a.getOperand(i)))
                    return true;
        } else if (e instanceof OrExpression) {
            OrExpression o = (OrExpression) e;
            for (int i = 0, n = o.getOperandCount(); i < n; ++i)
                if (hasEmptyNullTest(o.getOperand(i)))
                    return true;
        }
        return false;
    }

    public boolean isEmptyValue(QueryExpression e) {
        // The answer depends on the column's data type alone; callers check the setting before
        // relying on it.
        int t = e.getColumnRef().getDataType();
        boolean nullable = false;

        switch (t) {
            case -1:
            case 12:
                nullable = true;
                break;
            default:
                break;
        }

        return nullable;
    }

    @Override
    public void visit(ReferenceExpression e) {
        // Reference nodes have no filter form here; a false condition goes to Assertions.check
        // with a message naming the type.
        Assertions.check(false, "Unsupported expression type: reference");
    }

    @Override
    public void visit(PropertyExpression e) {
        ColumnMetadata metadata = e.getColumnRef().getMetadata();
        // Only the column's name is written, without quoting.
        filter.append(metadata.getName());
    }

    @Override
    public void visit(AggregateExpression a) {
        Assertions.check(false, "Unsupported expression type: aggregate");
    }

    /**
     * Maps comparison kinds to operators with surrounding spaces, e.g. 23 to " gt "; kinds not
     * listed give null.
     */
    protected static String getCompareOperator(int op) {
        String result = null;

        switch (op) {
            case 21:
                result = " eq ";
                break;
            case 26:
                result = " ne ";
                break;
            case 23:
                result = " gt ";
                break;
            case 24:
                result = " lt ";
                break;
            case 22:
                result = " ge ";
                break;
            case 25:
                result = " le ";
                break;
        }

        return result;
    }

    /**
     * Builds the filter only for its effect on the flag; the text is not returned, but the builder
     * keeps it until the next call.
     */
    public boolean isFullyTranslated(QueryExpression restriction) {
        generateExpression(restriction);
        return fullyTranslated;
    }

    /**
     * Removes comparisons on columns whose parameter kind is not FieldRequirement.NONE and returns
     * null when nothing is left; only compare and and nodes are examined, and any other node comes
     * back unchanged.
     */
    public static QueryExpression pruneUnsupported(QueryExpression e) {
        if (e instanceof CompareExpression) {
            PxoDataProperty metadata = (PxoDataProperty) ((CompareExpression) e).getExpression().getColumnRef().getMetadata();
            if (metadata.getParameterKind() != FieldRequirement.NONE)
                return null;
        } else if (e instanceof AndExpression) {
            AndExpression a = (AndExpression) e;
            List<QueryExpression> list = new ArrayList<>();
            int count = a.getOperandCount();
            for (int i = 0; i < count; i++) {
                QueryExpression filter = pruneUnsupported(a.getOperand(i));
                if (filter != null)
                    list.add(filter);
            }
            // No survivors give null, one gives the survivor itself, and more give a new and, e.g.
            // and(A, P, B) with P pruned becomes and(A, B).
            if (list.isEmpty())
                return null;
            else if (list.size() == 1)
                return list.get(0);
            else {
                // The and is started from its first two operands, and the rest are added in their
                // original order.
                AndExpression andExpression = new AndExpression(list.get(0), list.get(1));
                for (int i = 2; i < list.size(); i++) {
                    andExpression.addOperand(list.get(i));
                }
                return andExpression;
            }
        }
        return e;
    }

}
