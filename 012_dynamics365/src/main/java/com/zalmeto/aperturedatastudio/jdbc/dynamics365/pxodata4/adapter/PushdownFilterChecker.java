/*
 * Walks a filter expression tree to decide whether the OData filter written by ODataFilterBuilder
 * selects exactly the rows the SQL condition would. Only LIKE comparisons can change the answer.
 * Each pattern goes through the same modifyLikeString reduction, and any pattern that loses an
 * inner wildcard or contains an unescaped underscore is marked as not fully pushable. The flag
 * starts true and is only ever set to false, so once an instance clears it, every later call on
 * that instance also returns false.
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

public class PushdownFilterChecker extends QueryVisitor {

	private final ODataSession context;
	protected boolean fullPushdownOk = true;

	public PushdownFilterChecker(ODataSession context) {
		this.context = context;
	}

	/**
	 * Visits the whole tree; no node type other than LIKE comparisons changes the flag, and
	 * reference and aggregate nodes go to Assertions.check.
	 */
	public boolean canPushFullWhereFilter(QueryExpression expression) {
		expression.accept(this);
		return fullPushdownOk;
	}

	@Override
	public void visit(AndExpression expression) {
		// Every term is visited, because a loose LIKE in any And or Or term makes the pushed
		// filter differ from the SQL one.
		int termsCount = expression.getTermCount();
		for (int i = 0; i < termsCount; i++) {
			QueryExpression term = expression.getTerm(i);
			term.accept(this);
		}
	}

	@Override
	public void visit(OrExpression expression) {
		int termsCount = expression.getTermCount();
		for (int i = 0; i < termsCount; i++) {
			QueryExpression term = expression.getTerm(i);
			term.accept(this);
		}
	}

	@Override
	public void visit(CompareExpression expression) {
		// Comparisons other than LIKE return without changing the flag.
		int op = expression.getOperator();
		QueryExpression left = expression.getOperand();
		PxoDataProperty property = (PxoDataProperty) left.getColumnRef().getMetadata();
		/* 27 is the LIKE operator. */
		if (op == 27) {
			String likeStr = (String) expression.getValue(context, property.getDataType());
			visitLike(likeStr, '%', '\\');
		}
	}

	protected void visitLike(String likeStr, char wildcardChar, char escapeChar) {
		StringBuilder newPattern = new StringBuilder(likeStr.length());
		int flags = ODataFilterBuilder.modifyLikeString(likeStr, wildcardChar, escapeChar, newPattern);
		// PLAIN is cleared when an inner wildcard was dropped. For example, "ab%cd" is pushed down
		// as startswith 'ab', which also matches "abx". The builder writes '_' as itself, so "ab_"
		// is pushed down as eq 'ab_', which misses "abc".
		if ((flags & ODataFilterBuilder.FLAG_PLAIN) == 0
				|| ODataFilterBuilder.findLastWildcard(likeStr, 0, likeStr.length() - 1, '_', escapeChar) >= 0) {
			fullPushdownOk = false;
		}
	}

	/**
	 * IN, null checks and bare properties never clear the flag.
	 */
	@Override
	public void visit(InExpression expression) {
	}

	@Override
	public void visit(IsNullExpression expression) {
	}

	@Override
	public void visit(IsNotNullExpression expression) {
	}

	@Override
	public void visit(NotExpression expression) {
		// A loose LIKE under a NOT drops rows instead of adding them, so the operand is checked too.
		expression.getOperand().accept(this);
	}

	@Override
	public void visit(ReferenceExpression expression) {
		Assertions.check(false, "Unsupported expression type: reference");
	}

	@Override
	public void visit(PropertyExpression expression) {
	}

	@Override
	public void visit(AggregateExpression expression) {
		Assertions.check(false, "Unsupported expression type: aggregate");
	}
}
