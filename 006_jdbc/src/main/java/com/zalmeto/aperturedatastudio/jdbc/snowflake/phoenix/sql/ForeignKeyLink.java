/*
 * Wraps a join condition that lines up with a relationship from the database metadata between two
 * materialized tables. buildLinks takes an equality between two column references and, if both
 * tables are in the same schema, asks the metadata for relationships over that column pair. It
 * makes one link per relationship, putting the relationship's from-table on the source side and
 * flagging which column pair the condition filled. The two-link constructor joins the conditions
 * and ORs the flags, so several equalities build up one relationship. takeMatching removes and
 * returns the first link usable for a table and direction.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.JoinRelation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaSchema;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DatabaseMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ForeignKeyLink {
	public final JoinRelation relation;
	public final MaterializedTable sourceSide;
	public final MaterializedTable targetSide;
	final ExpressionNode joinCondition;
	final BaseTable leftTable;
	final BaseTable rightTable;
	/**
	 * One flag per column of the source table, set at the index that the relationship gave for the
	 * matched column pair; null when the six-argument constructor built the link.
	 */
	final boolean[] matchedFlags;
	final int flagCount;

	private ForeignKeyLink(BaseTable left, BaseTable right, MaterializedTable source, MaterializedTable dest, ExpressionNode cond, JoinRelation rel, int matchedFlag) {
		this.relation = rel;
		this.leftTable = left;
		this.rightTable = right;
		this.joinCondition = cond;
		this.sourceSide = source;
		this.targetSide = dest;
		// flagCount comes from the source table's column count, so matchedFlag must lie in
		// 0..flagCount-1 or the store below throws ArrayIndexOutOfBoundsException.
		this.flagCount = source.getSchema().getColumns().length;
		this.matchedFlags = new boolean[this.flagCount];
		this.matchedFlags[matchedFlag] = true;
	}

	ForeignKeyLink(BaseTable left, BaseTable right, MaterializedTable foreignTab, MaterializedTable pkTab, ExpressionNode cond, JoinRelation rel) {
		this.relation = rel;
		this.leftTable = left;
		this.rightTable = right;
		this.joinCondition = cond;
		this.sourceSide = foreignTab;
		this.targetSide = pkTab;
		this.flagCount = foreignTab.getSchema().getColumns().length;
		this.matchedFlags = null;
	}

	ForeignKeyLink(ForeignKeyLink l1, ForeignKeyLink l2) {
		this.relation = l1.relation;
		this.leftTable = l1.leftTable;
		this.rightTable = l1.rightTable;
		// Keeps both conditions under one compound node, so the merged link still carries every
		// equality that fed into it.
		this.joinCondition = new CompoundExpression(49, l1.joinCondition, l2.joinCondition);
		this.sourceSide = l1.sourceSide;
		this.targetSide = l1.targetSide;
		this.flagCount = l1.flagCount;
		this.matchedFlags = new boolean[l1.flagCount];
		// Both links need flag arrays of at least flagCount entries, because l2 is read up to l1's
		// length; for example [true,false] OR [false,true] gives [true,true].
		for (int i = 0; i < this.flagCount; ++i) {
			this.matchedFlags[i] = ((l1.matchedFlags[i]) || (l2.matchedFlags[i]));
		}
	}

	/**
	 * Returns null, not an empty list, when no link can be made: the tables can't be materialized,
	 * the condition is not a column-to-column equality, the schemas differ, the schema has no
	 * metadata entry, or the relationship lookup returns null.
	 */
	public static List<ForeignKeyLink> buildLinks(Session session, BaseTable left, BaseTable right, ExpressionNode cond) {
		List links = null;
		boolean directEquality = ((cond.comparison) && (cond.equality));
		if (((left.canMaterialize()) && (right.canMaterialize())) && (directEquality) && ((cond.operands[0] instanceof ColumnRef)) && ((cond.operands[1] instanceof ColumnRef))) {
			ColumnRef lcref = (ColumnRef)cond.operands[0];
			ColumnRef rcref = (ColumnRef)cond.operands[1];
			MaterializedTable ltable = (MaterializedTable)lcref.table;
			MaterializedTable rtable = (MaterializedTable)rcref.table;
			Names.NameSpace lpath = ltable.getSchema().path;
			Names.NameSpace rpath = rtable.getSchema().path;
			// The metadata schema is looked up once by the left side's schema name, so only
			// same-schema pairs go on.
			if (lpath.schema.equals(rpath.schema)) {
				MetaSchema metaSchema = session.database.metaDatabase.getMetaMap().getSchemaByName(lpath.schema.name);
				if (metaSchema != null) {
					DatabaseMetadata db = metaSchema.getDatabase();
					DbTableMeta ltableInfo = ((TableSchema)ltable.getSchema()).tableMeta;
					Column lcol = ltableInfo.findColumn(lcref.getColumnName());
					DbTableMeta rtableInfo = ((TableSchema)rtable.getSchema()).tableMeta;
					Column rcol = rtableInfo.findColumn(rcref.getColumnName());

					List foundRelations = db.findRelationshipsByColumns(ltableInfo, lcol, rtableInfo, rcol);
					if (foundRelations != null) {
						links = new ArrayList();
						for (Iterator relIter = foundRelations.iterator(); relIter.hasNext(); ) {
							JoinRelation rel = (JoinRelation)relIter.next();
							int mcount;
							MaterializedTable sourceTab, destTab;
							// The from-table is compared by reference with the left table's
							// metadata; when it is not the left one, the sides and the column pair
							// swap, so the index always uses the relationship's own from/to order.
							if (rel.getFromTable() == ltableInfo) {
								sourceTab = ltable;
								destTab = rtable;
								mcount = rel.indexOfColumnPair(lcol, rcol);
							} else {
								sourceTab = rtable;
								destTab = ltable;
								mcount = rel.indexOfColumnPair(rcol, lcol);
							}
							links.add(new ForeignKeyLink(left, right, sourceTab, destTab, cond, rel, mcount));
						}
					}
				}
			}
		}
		return links;
	}

	/**
	 * Downward, a link fits when its relationship allows downward and its source side is the
	 * table; upward, it fits when the relationship allows upward and its target side is the table.
	 * A preserved target or a restricted source rules out the upward case. Null entries are
	 * skipped.
	 */
	public static ForeignKeyLink takeMatching(List<ForeignKeyLink> links, MaterializedTable table, boolean allowDownward) {
		for (int idx = 0; idx < links.size(); ++idx) {
			ForeignKeyLink link = links.get(idx);
			if (null == link) continue;
			boolean canExchange;
			if (allowDownward)
				canExchange = link.relation.allowsDownward();
			else {
				canExchange = link.relation.allowsUpward();
			}
			if (canExchange) {
				if ((link.targetSide.preserved) && (table == link.targetSide) && (!(allowDownward)))
					canExchange = false;
				else if ((link.sourceSide.restricted) && (table == link.targetSide) && (!(allowDownward))) {
					canExchange = false;
				}
			}
			if ((canExchange) && (((allowDownward) ? link.sourceSide : link.targetSide) == table)) {
				// The link is taken out of the list, so a later call can't return it again; the
				// method returns at once, so the index shift after removal does no harm.
				return links.remove(idx);
			}
		}

		return null;
	}

	/**
	 * Relation and both tables are compared by reference, then flag by flag; both links need
	 * non-null flag arrays.
	 */
	public boolean isSameLink(ForeignKeyLink link) {
		if ((this.relation != link.relation) || (this.leftTable != link.leftTable) || (this.rightTable != link.rightTable))
			return false;
		for (int i = 0; i < this.flagCount; ++i) {
			if (this.matchedFlags[i] != link.matchedFlags[i])
				return false;
		}
		return true;
	}
}
