package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ObjectIterator;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ObjectList;

/** An expression node of a query as a view's checks see it: its column and the column's table. */
public class ExpressionNode
{
	/** Collects the nodes of one operator from a query's select list and condition. */
	public static class Collector
	{
		private final ObjectList nodes = new ObjectList();

		void collect(Query query, int operator)
		{
			for (Query q = query; q != null; q = q.next)
			{
				for (Expression e : q.items)
					walk(e, operator);
				walk(q.condition, operator);
			}
		}

		private void walk(Expression e, int operator)
		{
			if (e == null)
				return;
			if (e.kind == operator)
				nodes.add(new ExpressionNode(e));
			walk(e.left, operator);
			walk(e.right, operator);
			if (e.list != null)
				for (Expression item : e.list)
					walk(item, operator);
		}

		ObjectIterator iterator()
		{
			return nodes.iterator();
		}
	}

	final Expression expression;
	/** The column of a column node. */
	final ColumnDescriptor column;

	ExpressionNode(Expression expression)
	{
		this.expression = expression;
		this.column = expression.owner instanceof BaseTableAccess && expression.columnIndex >= 0
			? new ColumnDescriptor(((BaseTableAccess) expression.owner).getStatement(), expression.columnIndex) : null;
	}

	String getColumnName()
	{
		return expression.columnName;
	}

	/** The name of the column's table. */
	AccessControl.Grant getGrant()
	{
		return expression.owner instanceof BaseTableAccess ? ((BaseTableAccess) expression.owner).getStatement().grant : null;
	}
}
