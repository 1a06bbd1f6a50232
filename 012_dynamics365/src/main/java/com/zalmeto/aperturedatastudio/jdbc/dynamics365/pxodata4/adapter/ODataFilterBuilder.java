/*
 * Translates a query's filter expression tree into the text of an OData $filter by visiting each
 * node and appending to one StringBuilder owned by the instance. generateExpression clears that
 * buffer, walks the tree and returns the text, so each call overwrites the previous one's buffer.
 * Comparisons, IN lists, null checks, NOT and property paths map to OData syntax. SQL LIKE
 * patterns are reduced by the static helpers to eq, startswith, endswith or contains with a quoted
 * literal. Reference and aggregate nodes are passed to Assertions.check with a false condition.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.Assertions;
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
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;

public class ODataFilterBuilder extends QueryVisitor {

	protected final StringBuilder expression;
	private final ODataSession context;

	/**
	 * Bit flags describing a LIKE pattern: PLAIN means no inner wildcard was dropped, and the
	 * other two record a stripped leading or trailing %.
	 */
	static final int FLAG_PLAIN          = 1;
	static final int FLAG_LEADING_WILDCARD   = (1 << 1);
	static final int FLAG_TRAILING_WILDCARD  = (1 << 2);

	public ODataFilterBuilder(ODataSession context) {
		this.expression = new StringBuilder();
		this.context = context;
	}

	public String generateExpression(QueryExpression expression) {
		this.expression.setLength(0);
		expression.accept(this);
		// A bare boolean column at the top level, e.g. isactive, becomes isactive eq true; bare
		// properties nested under And, Or or Not get no such suffix.
		if (expression instanceof PropertyExpression) {
			this.expression.append(" eq true");
		}
		return this.expression.toString();
	}

	@Override
	public void visit(AndExpression expression) {
		boolean firstTerm = true;
		int termsCount = expression.getTermCount();
		for (int i = 0; i < termsCount; i++) {
			if (!firstTerm) {
				this.expression.append(" and ");
			} else {
				firstTerm = false;
			}
			QueryExpression term = expression.getTerm(i);
			// Each term is parenthesised so nested terms keep their grouping, e.g. (a eq 1) and
			// ((b eq 2) or (c eq 3)).
			this.expression.append("(");
			term.accept(this);
			this.expression.append(")");
		}
	}

	@Override
	public void visit(OrExpression expression) {
		boolean firstTerm = true;
		int termsCount = expression.getTermCount();
		for (int i = 0; i < termsCount; i++) {
			if (!firstTerm) {
				this.expression.append(" or ");
			} else {
				firstTerm = false;
			}
			QueryExpression term = expression.getTerm(i);
			this.expression.append("(");
			term.accept(this);
			this.expression.append(")");
		}
	}

	@Override
	public void visit(CompareExpression expression) {
		int op = expression.getOperator();
		QueryExpression left = expression.getOperand();
		PxoDataProperty property = (PxoDataProperty) left.getColumnRef().getMetadata();
		/* 27 is the LIKE operator. */
		if (op == 27) {
			// The LIKE pattern is read as a string, with % as the wildcard and backslash as the
			// escape.
			String likeStr = (String) expression.getValue(context, property.getDataType());
			visitLike(left, likeStr, '%', '\\');
		} else {
			left.accept(this);
			this.expression.append(getCompareOperator(op));
			Object value = expression.getValue(context, property.getDataType());
			// The property formats the value according to its data type.
			property.appendValue(this.expression, value, context);
		}
	}

	/**
	 * Returns the index of the last unescaped wildcard in [startIndex, endIndex], or -1 if there
	 * is none. The character after an escape is skipped, so in a\%b no % is found.
	 */
	static int findLastWildcard(String likeString, int startIndex, int endIndex, char wildcardChar, char escapeChar) {
		boolean escapeNext = false;
		int wildcardIndex = -1;
		for (int i = startIndex; i <= endIndex; i++) {
			if (escapeNext) {
				escapeNext = false;
				continue;
			}

			char c = likeString.charAt(i);
			if (c == escapeChar) {
				escapeNext = true;
				continue;
			}

			if (c == wildcardChar) {
				wildcardIndex = i;
			}
		}
		return wildcardIndex;
	}

	static void appendChar(StringBuilder sb, char c) {
		// Single quotes are doubled for an OData string literal, e.g. O'Neil becomes O''Neil.
		if (c == '\'') {
			sb.append(c);
		}
		sb.append(c);
	}

	static void getStringFromWildcard(String likeString, int startIndex, int endIndex, char escapeChar, StringBuilder out) {
		boolean escapeNext = false;
		// Clears out first, discarding any text appended before. An escape character is dropped
		// and the character after it is kept; an escape at endIndex is kept literally.
		out.setLength(0);
		out.ensureCapacity(endIndex - startIndex + 1);
		for (int i = startIndex; i <= endIndex; i++) {
			char c = likeString.charAt(i);
			if (escapeNext || c != escapeChar || i == endIndex) {
				appendChar(out, c);
				escapeNext = false;
			} else {
				escapeNext = true;
			}
		}
	}

	static void getStringAfterLastWildcard(String likeString, int startIndex, int endIndex, char wildcardChar,
			char escapeChar, StringBuilder out) {
		int wildcardIndex = findLastWildcard(likeString, startIndex, endIndex, wildcardChar, escapeChar);
		// Callers reach this only after a wildcard was seen, so wildcardIndex + 1 is the first
		// character after it. E.g. %ab%cd over range 1..5 finds index 3 and yields cd.
		getStringFromWildcard(likeString, wildcardIndex + 1, endIndex, escapeChar, out);
	}

	/**
	 * Copies the range into out, resolving escapes, until an unescaped wildcard decides the
	 * result. With PLAIN=1, LEADING=2, TRAILING=4: ab%cd enters with 1, copies ab and returns 4,
	 * which gives startswith ab. %ab%cd enters with 3, and out is reset to cd with 2 returned,
	 * which gives endswith cd. ab%cd% enters with 5 and returns 4, keeping ab. With no inner
	 * wildcard, the entry flags come back unchanged.
	 */
	static int processLikeString(int flags, String likeString, int startIndex, int endIndex, char wildcardChar,
			char escapeChar, StringBuilder out) {
		boolean escapeNext = false;
		for (int i = startIndex; i <= endIndex; i++) {
			char c = likeString.charAt(i);
			if (!escapeNext) {
				if (c == escapeChar) {
					// An escape in last position has nothing after it, so it falls through and is
					// copied.
					if (i < endIndex) {
						escapeNext = true;
						continue;
					}
				} else if (c == wildcardChar) {
					if (flags == (FLAG_PLAIN | FLAG_LEADING_WILDCARD)) {
						/* Leading wildcard plus an inner one: keep only the text after the last wildcard. */
						getStringAfterLastWildcard(likeString, startIndex, endIndex, wildcardChar, escapeChar, out);
						return (FLAG_LEADING_WILDCARD);
					} else if (flags == FLAG_PLAIN) {
						/* An inner wildcard: keep the prefix read so far. */
						return (FLAG_TRAILING_WILDCARD);
					} else {
						/* Ignore any remaining wildcards. */
						return (flags & (~FLAG_PLAIN));
					}
				}
			}
			appendChar(out, c);
			escapeNext = false;
		}
		return (flags);
	}

	/**
	 * Strips leading % runs and trailing unescaped % runs, setting LEADING and TRAILING, then
	 * scans what is left. E.g. %abc% becomes range 1..3 with flags 7 and out abc. A lone % leaves
	 * an empty range (start 1, end 0) and returns 3 with an empty out. In ab\% the final % is
	 * kept, so out is ab% with flags 1.
	 */
	static int modifyLikeString(String string, char wildcardChar, char escapeChar, StringBuilder out) {
		int flags = FLAG_PLAIN;
		int length = string.length();
		int start = 0;
		while (start < length && string.charAt(start) == wildcardChar) {
			start++;
			flags |= FLAG_LEADING_WILDCARD;
		}
		int end = length - 1;
		// end stays above start, so a trailing run never reaches characters already stripped as
		// leading.
		while (end > start && string.charAt(end) == wildcardChar
				&& string.charAt(end - 1) != escapeChar) {
			end--;
			flags |= FLAG_TRAILING_WILDCARD;
		}
		return (processLikeString(flags, string, start, end, wildcardChar, escapeChar, out));
	}

	static String getODataFunction(int flags) {
		// Both wildcard flags give contains, only leading gives endswith, and only trailing gives
		// startswith.
		if ((flags & FLAG_LEADING_WILDCARD) != 0) {
			if ((flags & FLAG_TRAILING_WILDCARD) != 0) {
				return "contains(";
			} else {
				return "endswith(";
			}
		} else {
			return "startswith(";
		}
	}

	void addODataFunction(int flags) {
		expression.append(getODataFunction(flags));
	}

	protected void visitLike(QueryExpression left, String likeStr, char wildcardChar, char escapeChar) {
		StringBuilder newPattern = new StringBuilder(likeStr.length());
		int flags = modifyLikeString(likeStr, wildcardChar, escapeChar, newPattern);
		if ((flags & (FLAG_LEADING_WILDCARD | FLAG_TRAILING_WILDCARD)) != 0) {
			// An empty remainder, as from % or %%, stands for any value and is written as column
			// ge ''.
			if (newPattern.length() <= 0) {
				left.accept(this);
				expression.append(" ge ''");
			} else {
				addODataFunction(flags);
				left.accept(this);
				// E.g. %abc% on name gives contains(name,'abc'); quotes in newPattern were already
				// doubled by appendChar.
				expression.append(",'");
				expression.append(newPattern);
				expression.append("')");
			}
		} else {
			left.accept(this);
			if ((flags & FLAG_PLAIN) == 0) {
				expression.append(" ge ''");
			} else {
				// With no wildcard this is an exact comparison: abc gives name eq 'abc', and since
				// escapes were removed, a\%b gives name eq 'a%b'.
				expression.append(" eq '");
				expression.append(newPattern);
				expression.append('\'');
			}
		}
	}

	@Override
	public void visit(InExpression expression) {
		QueryExpression left = expression.getOperand();
		PxoDataProperty property = (PxoDataProperty) left.getColumnRef().getMetadata();
		Object[] values = expression.getValues(context, property.getDataType());
		// The values become OR-ed equalities in one parenthesised group, e.g. (code eq 1 or code
		// eq 2); an empty values array yields ().
		this.expression.append('(');
		boolean firstValue = true;
		for (Object value: values) {
			if (!firstValue) {
				this.expression.append(" or ");
			} else {
				firstValue = false;
			}
			left.accept(this);
			this.expression.append(" eq ");
			property.appendValue(this.expression, value, context);
		}
		this.expression.append(')');
	}

	@Override
	public void visit(IsNullExpression expression) {
		QueryExpression term = expression.getOperand();
		term.accept(this);
		this.expression.append(" eq null");
	}

	@Override
	public void visit(IsNotNullExpression expression) {
		QueryExpression term = expression.getOperand();
		term.accept(this);
		this.expression.append(" ne null");
	}

	@Override
	public void visit(NotExpression expression) {
		this.expression.append("not (");
		QueryExpression term = expression.getOperand();
		term.accept(this);
		this.expression.append(")");
	}

	@Override
	public void visit(ReferenceExpression expression) {
		Assertions.check(false, "Unsupported expression type: reference");
	}

	@Override
	public void visit(PropertyExpression expression) {
		PxoDataProperty property = (PxoDataProperty) expression.getColumnRef().getMetadata();
		// Nested properties are written as a path, e.g. address/city.
		if (property.isNested()) {
			this.expression.append(property.getParentName());
			this.expression.append('/');
		}
		this.expression.append(property.getName());
	}

	@Override
	public void visit(AggregateExpression expression) {
		Assertions.check(false, "Unsupported expression type: aggregate");
	}

	/* Operator codes 21..26: equals, greater or equals, greater than, less than, less or equals, not equals. */
	private static String getCompareOperator(int op) {
		switch (op) {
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
		}
		return null;
	}
}
