/*
 * Describes one way two scan plans of a join can be linked through a stored table relation, with
 * flags for the relation key positions the join condition covers. buildCandidates turns an
 * equality between two column references into one candidate per relation found in the metadata
 * map. It orients each candidate so its source plan is the relation's left side. The pairwise
 * constructor merges candidates, and takeMatching pulls the first usable one out of a list for a
 * given plan and direction.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import java.util.ArrayList;
import java.util.List;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableRelation;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;

public class JoinCandidate
{

	public final ScanPlan source;
	public final ScanPlan target;
	public final TableRelation relation;
	final CacheBinding outerTable;
	final CacheBinding innerTable;
	final DatabaseConnection condition;
	/**
	 * Column count of the source plan's table; it sizes columnFlags and bounds the loops in the
	 * merge constructor and in matches.
	 */
	final int columnCount;
	/**
	 * One flag per source column, set where a key position of the relation is covered; null for
	 * candidates built by the six-argument constructor.
	 */
	final boolean columnFlags[];

	private JoinCandidate(CacheBinding outerTable, CacheBinding innerTable, ScanPlan source, ScanPlan target, DatabaseConnection condition, TableRelation relation, int head)
	{
		this.relation = relation;
		this.outerTable = outerTable;
		this.innerTable = innerTable;
		this.condition = condition;
		this.source = source;
		this.target = target;
		this.columnCount = source.getTable().getColumnCount();
		this.columnFlags = new boolean[columnCount];
		// head comes from TableRelation.keyIndex and must lie in 0..columnCount-1, or the array
		// store throws.
		this.columnFlags[head] = true;
	}

	JoinCandidate(CacheBinding outerTable, CacheBinding innerTable, ScanPlan source, ScanPlan target, DatabaseConnection condition, TableRelation relation)
	{
		this.relation = relation;
		this.outerTable = outerTable;
		this.innerTable = innerTable;
		this.condition = condition;
		this.source = source;
		this.target = target;
		this.columnCount = source.getTable().getColumnCount();
		this.columnFlags = null;
	}

	JoinCandidate(JoinCandidate ca, JoinCandidate cb)
	{
		this.relation = ca.relation;
		this.outerTable = ca.outerTable;
		this.innerTable = ca.innerTable;
		// Both conditions are kept under a LogicalCondition with operator code 49; both candidates
		// must carry non-null flag arrays.
		this.condition = new LogicalCondition(49, ca.condition, cb.condition);
		this.source = ca.source;
		this.target = ca.target;
		this.columnCount = ca.columnCount;
		this.columnFlags = new boolean[ca.columnCount];
		// Flags are OR-ed per position, e.g. [true,false,false] and [false,false,true] give
		// [true,false,true].
		for (int i = 0; i < columnCount; i++)
			columnFlags[i] = ca.columnFlags[i] || cb.columnFlags[i];
	}

	public static List<JoinCandidate> buildCandidates(SqlSession session, CacheBinding outer, CacheBinding inner, DatabaseConnection cond)
	{
		List result = null;
		boolean isOuter = cond.isOuter, isInner = cond.isInner;
		// Returns null, not an empty list, unless both bindings are scan plans, the condition has
		// both isOuter and isInner set, and both operands are column references.
		if (!(outer.isScanPlan() && inner.isScanPlan() && (isOuter && isInner) && (cond.operands[0] instanceof ColumnReference) && (cond.operands[1] instanceof ColumnReference)))
			return result;
		ColumnReference cref0 = (ColumnReference) cond.operands[0];
		ColumnReference cref1 = (ColumnReference) cond.operands[1];
		ScanPlan left0 = (ScanPlan) cref0.owner, right0 = (ScanPlan) cref1.owner;
		ColumnRef nids0 = left0.getTable().getName();
		ColumnRef nids1 = right0.getTable().getName();
		// Candidates are built only when both tables share the same table part of their name, and
		// that part's name is used to find the metadata database.
		if (nids0.table.equals(nids1.table))
		{
			String dbName = nids0.table.name;
			MetaDatabase amdb = session.database.metaMap.findDatabase(dbName);
			if (null == amdb)
				return result;
			MetaMap mm = amdb.getMetaMap();
			TableMeta meta0 = ((UpdatableTable) left0.getTable()).metadata;
			ColumnMetadata2 cm0 = meta0.getColumnByName(cref0.getColumnName());
			TableMeta meta1 = ((UpdatableTable) right0.getTable()).metadata;
			ColumnMetadata2 cm1 = meta1.getColumnByName(cref1.getColumnName());
			List relations = mm.findRelations(meta0, cm0, meta1, cm1);
			if (null == relations)
				return result;
			// From here the result is a list, empty if findRelations returned an empty list.
			result = new ArrayList<>();
			for (TableRelation rd : (List<TableRelation>) relations)
			{
				ScanPlan left, right;
				int head;
				// The plan whose metadata is the relation's left meta becomes the source, and
				// keyIndex receives the two columns in that same order.
				if (rd.getLeftMeta() == meta0)
				{
					left = left0;
					right = right0;
					head = rd.keyIndex(cm0, cm1);
				}
				else
				{
					left = right0;
					right = left0;
					head = rd.keyIndex(cm1, cm0);
				}
				result.add(new JoinCandidate(outer, inner, left, right, cond, rd, head));
			}
		}
		return result;
	}

	public static JoinCandidate takeMatching(List<JoinCandidate> candidates, ScanPlan source, boolean forward)
	{
		for (int i = 0; i < candidates.size(); i++)
		{
			JoinCandidate cand = candidates.get(i);
			if (null == cand)
				continue;
			boolean matched = true;
			if (forward)
				matched = cand.relation.appliesForward();
			else
				matched = cand.relation.appliesBackward();
			if (matched)
			{
				// In backward mode a candidate is refused when its target plan is sealed or its
				// source plan is detached.
				if ((cand.target.isSealed) && (source == cand.target) && !forward)
					matched = false;
				else if ((cand.source.isDetached) && (source == cand.target) && !forward)
					matched = false;
			}
			ScanPlan apply;
			if (forward)
				apply = cand.source;
			else
				apply = cand.target;
			// The first match is removed from the list and returned, so a candidate can be taken
			// only once; null means none applies.
			if ((apply == source) && matched)
				return candidates.remove(i);
		}

		return null;
	}

	public boolean matches(JoinCandidate other)
	{
		// Equality needs the same relation and the same outer and inner bindings, all by identity,
		// plus identical flags; conditions are not compared.
		if ((relation == other.relation) && (outerTable == other.outerTable) && (innerTable == other.innerTable))
		{
			for (int i = 0; i < columnCount; i++)
			{
				if (columnFlags[i] != other.columnFlags[i])
					return false;
			}
			return true;
		}
		return false;
	}
}
