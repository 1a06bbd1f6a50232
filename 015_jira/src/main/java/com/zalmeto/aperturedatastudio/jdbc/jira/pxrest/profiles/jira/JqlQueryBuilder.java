/*
 * Turns a query condition tree into a Jira jql request parameter by visiting it and appending text
 * to one shared buffer. A leaf visit appends a field test or nothing at all, as for derived
 * columns, nested paths, empty, function and boolean conditions and unlisted operators.
 * appendGroup and visitNot spot that nothing by comparing buffer lengths and trim their output,
 * and the partDropped flag carries news of a dropped part from a group up to an enclosing NOT.
 * Because buffer and flag are instance state, one build must finish before the next starts on the
 * same instance.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.profiles.jira;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.TextUtil;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.AndCondition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.BooleanCondition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.FunctionCondition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.GroupCondition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ComparisonCondition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.InCondition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.IsNotNullCondition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.IsNullCondition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.EmptyCondition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.NotCondition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.OrCondition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ConditionVisitor;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.ColumnAttributes;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.RestResultSet;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.PxRestSession;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.ValueFormatter;

public class JqlQueryBuilder extends ConditionVisitor
{
	/**
	 * Supplies bound values when comparison and IN conditions resolve their operands.
	 */
	private final PxRestSession paramSource;
	private final StringBuilder jqlBuilder;
	/**
	 * Set when a group leaves out a sub-condition; visitNot clears it, reads it after its operand,
	 * then restores the outer value.
	 */
	private boolean partDropped;

	public JqlQueryBuilder (PxRestSession paramSource)
	{
		this.paramSource = paramSource;
		this.jqlBuilder = new StringBuilder();
	}

	public NameValuePair buildJqlParam (RestResultSet rs, QueryNode rootConditionParent)
	{
		// The buffer is reused across calls, so it is cleared first.
		jqlBuilder.setLength(0);

		if (rootConditionParent != null)
			rootConditionParent.accept(this);

		// Null when nothing in the tree could be expressed, including when the root is null.
		if (jqlBuilder.length() == 0)
			return null;

		return new BasicNameValuePair("jql", jqlBuilder.toString());
	}

	@Override
	public void visitAnd (AndCondition condition) throws ApiException
	{
		appendGroup(condition, "AND");
	}

	@Override
	public void visitOr (OrCondition condition) throws ApiException
	{
		appendGroup(condition, "OR");
	}

	/**
	 * Wraps each kept sub-condition in parentheses and joins them with connector. For AND over A,
	 * B, C where B appends nothing, B's " AND (" is cut back, giving (A) AND (C), a looser filter.
	 * For OR, leaving out one alternative would exclude rows it matched, so the whole group is
	 * erased back to start and nothing is emitted.
	 */
	private void appendGroup (GroupCondition condition, String connector) throws ApiException
	{
		int connectorInserted = 0;
		int start = jqlBuilder.length();

		for (int i = 0; i < condition.getConditionCount(); i++)
		{
			int length = jqlBuilder.length();
			// The connector follows only a kept part, so a dropped first part leaves no leading
			// AND.
			jqlBuilder.append(connectorInserted != 0 ? " " + connector + " (" : "(");
			int eval = jqlBuilder.length();

			condition.getCondition(i).accept(this);

			// Drop the group again when the sub-condition produced nothing
			if (eval == jqlBuilder.length())
			{
				partDropped = true;
				if ("OR".equals(connector))
				{
					jqlBuilder.setLength(start);
					return;
				}
				jqlBuilder.setLength(length);
			}
			else
			{
				connectorInserted = 1;
				jqlBuilder.append(')');
			}
		}
	}

	/**
	 * Uses single quotes unless the value contains one, then double quotes, and escapes the chosen
	 * quote and backslashes: it's becomes "it's" and a\b becomes 'a\\b'.
	 */
	private void appendQuotedValue (StringBuilder sb, String value)
	{
		char quote = '\'';

		if (value.indexOf(quote) != -1)
			quote = '"';

		sb.append(quote);

			for (int i = 0; i < value.length(); i++)
			{
				char c = value.charAt(i);

				if ((c == quote) || (c == '\\'))
					sb.append('\\');

				sb.append(c);
			}

		sb.append(quote);
	}

	private String getFieldName (Column field)
	{
		// A path of field/status gives status; a path that still contains a slash after that
		// prefix yields null.
		String name = field.getPath().join('/');

		if (name.startsWith("field/"))
			name = name.substring(6);

		// Field name cannot have multiple levels (nested field unsupported)

		if (name.indexOf('/') > -1)
			return null;

		return TextUtil.getSegment((CharSequence) name, 0, '/');
	}

	@Override
	public void visitComparison (ComparisonCondition condition) throws ApiException
	{
		QueryNode parent = condition.getOperand();
		Column field = parent.getColumn();

		ColumnAttributes columnAttributes = (ColumnAttributes) field.getAttributes();

		// Derived columns append no text, so an enclosing group drops them.
		if (columnAttributes.isDerived())
			return;

		String fieldName = getFieldName(field);

		if (fieldName == null)
			return;

		// The bound value is resolved through the session for the column's value type, then
		// formatted with the column's format before quoting.
		Object value = condition.getValue(paramSource, columnAttributes.getValueType());
		String text = ValueFormatter.formatValue(columnAttributes.getFormat(), value, null, false);

		// Each listed operator code appends its JQL operator and the quoted value; any other code
		// appends nothing.
		switch (condition.getOperator())
		{
			case 21:
				jqlBuilder.append(fieldName).append('=');
				appendQuotedValue(jqlBuilder, text);
				parent.accept(this);
				break;
			case 22:
				jqlBuilder.append(fieldName).append(">=");
				appendQuotedValue(jqlBuilder, text);
				parent.accept(this);
				break;
			case 23:
				jqlBuilder.append(fieldName).append('>');
				appendQuotedValue(jqlBuilder, text);
				parent.accept(this);
				break;
			case 24:
				jqlBuilder.append(fieldName).append('<');
				appendQuotedValue(jqlBuilder, text);
				parent.accept(this);
				break;
			case 25:
				jqlBuilder.append(fieldName).append("<=");
				appendQuotedValue(jqlBuilder, text);
				parent.accept(this);
				break;
			case 26:
				jqlBuilder.append(fieldName).append("!=");
				appendQuotedValue(jqlBuilder, text);
				parent.accept(this);
				break;
			default:
				break;
		}
	}

	@Override
	public void visitIn (InCondition condition) throws ApiException
	{
		QueryNode parent = condition.getOperand();
		Column field = parent.getColumn();

		ColumnAttributes columnAttributes = (ColumnAttributes) field.getAttributes();

		if (columnAttributes.isDerived())
			return;

		String fieldName = getFieldName(field);

		if (fieldName == null)
			return;

		parent.accept(this);

		// Each value is formatted and quoted on its own, so texts a and it's give IN('a',"it's")
		// after the field name.
		Object[] values = condition.getValues(paramSource, columnAttributes.getValueType());
		jqlBuilder.append(fieldName).append(" IN(");

		for (int i = 0; i < values.length; i++)
		{
			if (i > 0)
				jqlBuilder.append(',');

			String text = ValueFormatter.formatValue(columnAttributes.getFormat(), values[i], null, false);
			appendQuotedValue(jqlBuilder, text);
		}

		jqlBuilder.append(')');
	}

	/**
	 * Appending nothing lets an enclosing group treat this condition as dropped.
	 */
	@Override
	public void visitEmpty (EmptyCondition condition) throws ApiException
	{
		// Not translated to JQL.
	}

	@Override
	public void visitIsNull (IsNullCondition condition) throws ApiException
	{
		appendUnaryCondition(condition.getOperand(), " IS NULL");
	}

	@Override
	public void visitIsNotNull (IsNotNullCondition condition) throws ApiException
	{
		appendUnaryCondition(condition.getOperand(), " IS NOT NULL");
	}

	/**
	 * Shared by IS NULL and IS NOT NULL, with the same skip rules as comparisons.
	 */
	private void appendUnaryCondition (QueryNode parent, String unaryCondition)
	{
		Column field = parent.getColumn();
		ColumnAttributes columnAttributes = (ColumnAttributes) field.getAttributes();

		if (columnAttributes.isDerived())
			return;

		String fieldName = getFieldName(field);

		if (fieldName == null)
			return;

		jqlBuilder.append(fieldName).append(unaryCondition);
		parent.accept(this);
	}

	@Override
	public void visitNot (NotCondition condition) throws ApiException
	{
		// The outer flag is saved and cleared so only drops inside this operand count, then
		// restored at the end.
		boolean outerDropped = partDropped;
		partDropped = false;
		int length = jqlBuilder.length();
		jqlBuilder.append("NOT (");
		int eval = jqlBuilder.length();
		condition.getOperand().accept(this);
		// Negating an operand that lost a part would exclude rows the full condition keeps, so NOT
		// ( is cut back whenever a part was dropped or the operand appended nothing.
		if (partDropped || eval == jqlBuilder.length())
			jqlBuilder.setLength(length);
		else
			jqlBuilder.append(")");
		partDropped = outerDropped;
	}

	@Override
	public void visitFunction (FunctionCondition condition) throws ApiException
	{
		// Not translated to JQL.
	}

	@Override
	public void visitBoolean (BooleanCondition condition) throws ApiException
	{
		// Not translated to JQL.
	}
}
