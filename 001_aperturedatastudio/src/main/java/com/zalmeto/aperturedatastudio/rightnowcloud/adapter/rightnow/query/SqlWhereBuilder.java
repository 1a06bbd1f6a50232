package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.query;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ArrayParameterExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ColumnExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.DistinctExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ExprVisitor;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.MetadataRefExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.MinExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ParameterExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ParenExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.SortExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.SumExpr;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowSession;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowObjectMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowRelationMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is used a visitor to build the WHERE part of the SQL statement
 * from the simplified internal expression notation.
 */
public class SqlWhereBuilder extends ExprVisitor {
	/** Static revision flag */
	private static String revision = "$Revision$";

	/** Rightnow specific session information. */
	private RightNowSession root;

	/** A string builder used to generate the where clause. */
	private StringBuilder sql;

	/** A flag to indicate whether the metadata class name will be used. */
	private boolean suppressPrefix;

	/**
	 * Instantiates a new where clause builder.
	 *
	 * @param root the root
	 */
	public SqlWhereBuilder(RightNowSession root) {
		// All output accumulates in one buffer, so call reset between clauses.
		this.root = root;
		this.sql = new StringBuilder();
	}

	/**
	 * Visit sum; the operands are joined with AND.
	 *
	 */
	@Override
	public void visitSum(SumExpr sum) throws SchemaException {
		// Each operand is parenthesised, so a nested OR stays grouped, as in "(a OR b) AND (c)".
		// With no items, nothing is written.
		boolean space = true;
		int count = sum.itemCount();
		for(int pos = 0; pos < count; pos ++)
		{
			if(!space) sql.append(" AND ");
			else space = false;
			QueryExpr operand = sum.getItem(pos);
			sql.append("(");
			operand.accept(this);
			sql.append(")");
		}
	}

	/**
	 * Visit min; the operands are joined with OR.
	 *
	 */
	@Override
	public void visitMin(MinExpr min) throws SchemaException {
		boolean space = true;
		// Same shape as visitSum, joined with OR.
		for(int pos = 0; pos < min.itemCount(); pos ++)
		{
			if(!space) sql.append(" OR ");
			else space = false;
			QueryExpr operand = min.getItem(pos);
			sql.append("(");
			operand.accept(this);
			sql.append(")");
		}
	}

	/**
	 * Visit parameter.
	 *
	 */
	@Override
	public void visitParameter(ParameterExpr pe) throws SchemaException {
		QueryExpr operand = pe.getOperand();
		RightNowFieldMetadata fieldMeta = (RightNowFieldMetadata)operand.getColumnMeta().getAttribute();
		// The value is resolved with the column's type spec before anything is written, so a
		// failure here leaves the buffer untouched.
		Object obj = pe.getValue(root, fieldMeta.getTypeSpec());
		operand.accept(this);
		sql.append(operatorFor(pe.getType(), obj));
		// For these two null positions a keyword replaces the value. Otherwise the field's codec
		// formats it.
		if(pe.isNullAt(9)) sql.append("TODAY");
		else if(pe.isNullAt(42)) sql.append("NOW");
		else fieldMeta.appendValue(sql, obj);
	}

	/**
	 * Visit array parameter.
	 *
	 */
	@Override
	public void visitArrayParameter(ArrayParameterExpr ape) throws SchemaException {
		QueryExpr operand = ape.getOperand();
		operand.accept(this);
		RightNowFieldMetadata fieldMeta = (RightNowFieldMetadata)operand.getColumnMeta().getAttribute();
		Object[] list = ape.getValues(root, fieldMeta.getTypeSpec());
		List<Object> positiveInList = toList(list);
		// Nulls and negative Integer, Long or Double values become separate terms written as raw
		// text, and the rest go into one IN list formatted by the codec. Values 1, -2 and null on
		// field F give "F IN (1) OR F = -2 OR F IS null". An empty array gives "F IN (NULL)".
		boolean notPositive = (positiveInList.size() != list.length) || list.length == 0;
		if(notPositive) {
			sql.append(" IN (");
			if(list.length == 0)
				sql.append("NULL"); //special case when the parameter doesn't have a value
			else {
				boolean space = true;
				for(int pos = 0; pos < list.length; pos ++)
					if(!positiveInList.contains(list[pos])) {
						if(!space) sql.append(",");
						else space = false;
						fieldMeta.appendValue(sql, list[pos]);
					}
			}
			sql.append(")");
		}

		// With no IN list, the first special term reuses the operand already written. Each later
		// term repeats the operand after OR. The whole result is grouped by the parentheses of the
		// enclosing visitSum or visitMin.
		for(int pos = 0; pos < positiveInList.size(); pos ++) {
			if(notPositive || pos > 0) {
				sql.append(" OR ");
				ape.getOperand().accept(this);
			}

			Object item = positiveInList.get(pos);
			if(item == null) sql.append(" IS ");
			else sql.append(" = ");

			sql.append(item);
		}
	}

	/**
	 * Collects the null and negative numeric values of the array.
	 *
	 * @param list array of values
	 * @return list of the null and negative values
	 */
	private final List<Object> toList(Object[] list) {
		List<Object> positive = new ArrayList<>();
		for(Object obj : list) {
			// Only Integer, Long and Double are tested. Any other numeric type, such as Short or
			// BigDecimal, always goes to the IN list.
			if(obj == null || (obj instanceof Integer && ((Integer)obj).intValue() < 0) ||
					(obj instanceof Long && ((Long)obj).longValue() < 0L) ||
					(obj instanceof Double && ((Double)obj).doubleValue() < 0.0))
				positive.add(obj);
		}
		return positive;
	}

	/**
	 * Visit distinct.
	 *
	 */
	@Override
	public void visitDistinct(DistinctExpr de) throws SchemaException {
		de.getOperand().accept(this);
		sql.append(" IS NULL");
	}

	/**
	 * Visit paren.
	 *
	 */
	@Override
	public void visitParen(ParenExpr pe) throws SchemaException {
		sql.append("NOT (");
		pe.getOperand().accept(this);
		sql.append(")");
	}

	
	/**
	 * Provides an operator used to build parameter predicate for the value.
	 *
	 * @param type operator type
	 * @param value object value
	 * @return database specific operator
	 */
	private static String operatorFor(int type, Object value) {
		// Types 21 and 26 switch to IS and IS NOT for a null value so the comparison with null is
		// written as SQL expects. Any other type returns null.
		switch (type) {
			case 21:
				return value == null ? " IS " : " = ";
			case 22:
				return " >= ";
			case 23:
				return  " > ";
			case 24:
				return  " < ";
			case 25:
				return  " <= ";
			case 26:
				return value == null ? " IS NOT " : " != ";
			case 27:
				return  " LIKE ";
		}

		return null;
	}

	/**
	 * Visit metadata ref.
	 *
	 */
	@Override
	public void visitMetadataRef(MetadataRefExpr me) throws SchemaException {
		RightNowRelationMetadata relation = (RightNowRelationMetadata)me.getMetadata().getRelation();
		String fieldName = relation.getName();
		// Falls back to the object name when no primary object was read.
		String primaryName = ((RightNowObjectMetadata)relation.getObjectMetadata()).getPrimaryObject();
		if(primaryName == null)
			primaryName = relation.getObjectMetadata().getName();

		// Once set, the object prefix is skipped for this reference and everything visited beneath
		// it, and the flag is cleared on return. Primary object "Obj", relation "Rel" and column
		// "F" give "Obj.Rel.F". When the relation name equals the primary name, the result is
		// "Rel.F".
		suppressPrefix = suppressPrefix || fieldName.equals(primaryName);
		if(!suppressPrefix)
		{
			sql.append(primaryName);
			sql.append(".");
			suppressPrefix = true;
		}

		sql.append(fieldName);
		sql.append(".");
		me.getOperand().accept(this);

		suppressPrefix = false;
	}

	/**
	 * Visit a column expression.
	 *
	 */
	@Override
	public void visitColumn(ColumnExpr ce) throws SchemaException {
		RightNowFieldMetadata fieldMeta = (RightNowFieldMetadata)ce.getColumnMeta().getAttribute();
		RightNowObjectMetadata objMeta = (RightNowObjectMetadata)fieldMeta.getParent();
		
		String primaryName = objMeta.getName();
		String fieldName = fieldMeta.getName();
		String primaryKey = objMeta.getPrimaryObject();

		// The object name is prefixed unless a reference already wrote one, or the field name
		// already begins with the primary object plus a dot (the object name when there is none).
		// "Obj.F" stays as is, and "F" gets the object name in front.
		if(!suppressPrefix && !isOwnTable(primaryKey, primaryName, fieldName)) {
			sql.append(primaryName);
			sql.append(".");
		}

		sql.append(fieldMeta.getQuotedName());
	}

	/**
	 * Checks if is own table.
	 *
	 * @param surrogateField the primary object name, may be null
	 * @param primaryName the object name used when there is no primary object name
	 * @param fieldName the field name
	 * @return true, if a reference points to a local field
	 */
	private final boolean isOwnTable(String surrogateField, String primaryName, String fieldName) {
		return (surrogateField != null) ? fieldName.startsWith(surrogateField + ".") : fieldName.startsWith(primaryName + ".");
	}

	/**
	 * Visit sort.
	 *
	 */
	@Override
	public void visitSort(SortExpr se) throws SchemaException {
		se.getOperand().accept(this);
		sql.append(" IS NOT NULL");
	}

	/**
	 * Builds a where clause for the provided expression.
	 *
	 * @param expr filter expression
	 * @return SQL string representation of the expression
	 * @exception SchemaException the schema exception
	 */
	public String toSql(QueryExpr expr) throws SchemaException {
		// Appends to whatever the buffer already holds. reset clears only the text, not the prefix
		// flag, which visitMetadataRef restores itself.
		expr.accept(this);
		return sql.toString();
	}

	/**
	 * Resets internal state of the builder.
	 */
	public void reset() {
		sql.setLength(0);
	}
}
