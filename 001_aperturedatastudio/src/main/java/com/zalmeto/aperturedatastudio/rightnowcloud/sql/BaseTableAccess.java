package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import java.util.ArrayList;

/**
 * Common base for {@link CloudTableScan} and {@link SubqueryScan}. Provides the shared
 * plumbing (column-use flags, alias handling, condition attachment) that the
 * different table access strategies build on.
 */
public abstract class BaseTableAccess extends MetadataContext
{
	static String revision = "$Revision$"; //$NON-NLS-1$

	BaseStatement table;
	private String alias;
	/**
	 * Array that tells whether a column is being used.
	 */
	public boolean[] columnsUsed;
	Expression filter;

	/** Condition kind: not classified. */
	static final int KIND_INVALID = -1;
	/** Condition kind: not a usable index bound. */
	static final int KIND_NONE = 0;
	/** Condition kind: contributes to both ends of an index range walk. */
	static final int KIND_RANGE = 1;
	/** Condition kind: contributes to the start bound of an index walk. */
	static final int KIND_START_ONLY = 2;
	/** Condition kind: contributes to the end bound of an index walk. */
	static final int KIND_END_ONLY = 3;
	/** Condition kind: other. */
	static final int KIND_OTHER = 4;

	BaseTableAccess(BaseStatement statement, String alias, boolean outerJoin)
	{
		table = statement;
		this.alias = alias;
		isOuterJoin = outerJoin;
		columnsUsed = table.newColumnFlags();
	}

	static BaseTableAccess create(BaseStatement statement, String alias, boolean outerJoin)
	{
		// Cursor-based statements get a CloudTableScan, all others a SubqueryScan.
		if (statement.isCursorBased())
		{
			return new CloudTableScan(statement, alias, outerJoin);
		}
		return new SubqueryScan(statement, alias, outerJoin);
	}

	//-------------------------------------------------------------------
	// Classifies a condition by how it can bound an index walk:
	// KIND_RANGE when it bounds both ends, KIND_START_ONLY or
	// KIND_END_ONLY when it bounds one end, and KIND_NONE or
	// KIND_INVALID otherwise.
	//-------------------------------------------------------------------

	static int classifyCondition(Expression condition)
	{
		// Unlisted operators and a negated operator 30 give KIND_INVALID; KIND_OTHER is never
		// returned here.
		switch (condition.getOperator())
		{
			case 21:
			case 34:
				return KIND_RANGE;
			case 22:
			case 23:
				return KIND_START_ONLY;
			case 24:
			case 25:
				return KIND_END_ONLY;
			case 26:
			case 27:
				return KIND_NONE;
			case 30:
				return condition.negated ? KIND_INVALID : KIND_NONE;
			default:
				return KIND_INVALID;
		}
	}

	//-------------------------------------------------------------------
	// Attaches a copy of the expression to this table as an additional
	// filter condition.  Multiple conditions are ANDed together.  The
	// original expression is released afterwards.
	//-------------------------------------------------------------------

	final void addCondition(Expression condition)
	{
		// clone so this table owns an independent copy
		Expression cloned = new Expression(condition);

		if (filter == null)
		{
			filter = cloned;
		}
		else
		{
			// Later conditions nest to the left: c1, c2, c3 end as (28 (28 c1 c2) c3).
			filter = new Expression(28, filter, cloned);
		}
		// The caller's expression is released here; only the clone stays attached to this table.
		arg0Release(condition);
	}

	private static void arg0Release(Expression condition)
	{
		condition.release();
	}

	//----------- MetadataContext services ------------

	/**
	 * Returns the alias.
	 *
	 * @return the alias
	 */
	public String getAlias()
	{
		// Without an alias the table's own name stands in.
		return alias == null ? table.getSchemaRef().name : alias;
	}

	/**
	 * Returns the table.
	 *
	 * @return the table
	 */
	public BaseStatement getStatement()
	{
		return table;
	}

	final SchemaRef getAliasRef()
	{
		return table.defaultAlias;
	}

	@Override
	public SchemaRef findAlias(String schemaName, String tableName)
	{
		// Names are compared case-sensitively. A null tableName gives the default alias whatever
		// schemaName is. With alias "c", (null, "c") gives defaultAlias and ("s", "t") gives null.
		// Without an alias, a schema-qualified match returns the schema ref itself, not
		// defaultAlias.
		SchemaRef result = null;

		if (tableName == null)
		{
			// no name qualification means the default table
			result = table.defaultAlias;
		}
		else
		{
			String name = alias == null ? table.getSchemaRef().name : alias;
			if (name.equals(tableName) && (alias != null || schemaName == null))
			{
				result = table.defaultAlias;
			}
			else if (alias != null)
			{
				// do not allow the schema prefix if the table alias is specified.
			}
			else if (schemaName != null)
			{
				SchemaRef temp = table.getSchemaRef();
				if (schemaName.equals(temp.schema.name) && tableName.equals(temp.name))
				{
					result = temp;
				}
			}
		}
		return result;
	}

	@Override
	final ColumnDef getColumn(int column)
	{
		return table.getColumnDef(column);
	}

	@Override
	final int getWidth()
	{
		return table.width;
	}

	@Override
	final int getColumnIndex(String schemaName, String tableName, String columnName)
	{
		int result = -1;

		// -1 when the qualifier does not resolve to this table, otherwise whatever findColumn
		// returns.
		SchemaRef temp = findAlias(schemaName, tableName);
		if (temp != null)
		{
			result = table.findColumn(columnName);
		}
		return result;
	}

	@Override
	final void bindTable(CloudSession session, int index) throws SchemaException
	{
		// switch schema ref to SchemaTable
		session.storeSchema(table.getSchemaRef(), index);
	}

	@Override
	final void markColumnUsed(int column)
	{
		// column must lie within columnsUsed, or ArrayIndexOutOfBoundsException is thrown.
		columnsUsed[column] = true;
	}

	@Override
	final void collectTables(ArrayList<BaseStatement> tables)
	{
		tables.add(table);
	}

	@Override
	final void registerConditions(Expression[] conditions, Expression condition) throws SchemaException
	{
		// conditions must be non-null; condition may be null.
		for (Expression expression : conditions)
		{
			expression.attachTo(this);
		}
		if (condition != null)
		{
			condition.attachTo(this);
		}
	}

	void onReset()
	{
	}

	abstract CursorRow fetchRow() throws SchemaException;
}
