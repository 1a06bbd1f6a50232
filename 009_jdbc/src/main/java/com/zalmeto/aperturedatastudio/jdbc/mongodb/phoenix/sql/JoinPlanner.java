/*
 * Finds join groups between the scan plans of one statement and runs the first usable one.
 * collectGroups calls openChildren on every scan plan, then closeChildren on every scan plan,
 * passing this planner each time. It then keeps the groups that report themselves satisfied.
 * hasPlan and executePlan must only run after collectGroups, since satisfiedGroups is set only
 * there.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnAlias;

public class JoinPlanner
{
	private List<JoinGroup> groups;
	private List<JoinGroup> satisfiedGroups;
	private final ScanStatement planSource;

	JoinPlanner(ScanStatement source)
	{
		this.groups = new ArrayList<>();
		this.planSource = source;
	}

	void collectGroups(SqlSession session)
	{
		for (CacheBinding binding : planSource.sources)
		{
			if (binding.isScanPlan())
				((ScanPlan) binding).openChildren(session, this);
		}

		for (CacheBinding binding : planSource.sources)
		{
			if (binding.isScanPlan())
				((ScanPlan) binding).closeChildren(session, this);
		}

		satisfiedGroups = groups.stream().filter(g -> g.isSatisfied(session)).collect(Collectors.toList());
	}

	boolean hasPlan(SqlSession session)
	{
		if (satisfiedGroups.isEmpty())
			return false;

		// Only a statement with exactly two sources gets a plan, even when satisfied groups exist.
		if (planSource.sources.length != 2)
			return false;

		return true;
	}

	void executePlan(SqlSession session)
	{
		JoinGroup group = satisfiedGroups.get(0);
		group.execute(session);
	}

	void addGroup(JoinGroup newGroup)
	{
		// A new group is dropped if an existing one covers it, merged into the first compatible
		// one, and appended otherwise.
		for (JoinGroup group : groups)
		{
			if (group.covers(newGroup))
				return;

			if (group.isCompatible(newGroup))
			{
				group.absorb(newGroup);
				return;
			}
		}
		groups.add(newGroup);
	}

	void linkReferences(SqlSession session, ColumnReference cr1, ColumnReference cr2)
	{
		ScanPlan sp1 = cr1.getScanPlan(), sp2 = cr2.getScanPlan();
		// References without a scan plan, or both on the same plan, produce no group.
		if ((sp1 == null) || (sp2 == null) || (sp1 == sp2))
			return;

		ColumnMetadata2 column1 = sp1.tempTable.metadata.getColumnByName(cr1.columnName);
		ColumnMetadata2 column2 = sp2.tempTable.metadata.getColumnByName(cr2.columnName);
		// Links are made in both directions, so either plan can act as the left side.
		linkSides(session, sp1, column1, sp2, column2);
		linkSides(session, sp2, column2, sp1, column1);
	}

	void notifyChange(SqlSession session, ColumnReference columnRef)
	{
		for (JoinGroup jg : groups)
			jg.recordReference(session, columnRef);
	}

	private void linkSides(SqlSession session, ScanPlan sourcePlan, ColumnMetadata2 sourceColumn, ScanPlan targetPlan, ColumnMetadata2 targetColumn)
	{
		for (List testKeys : targetPlan.getKeyGroups(session))
		{
			for (ColumnAlias bindKey : (List<ColumnAlias>) testKeys)
			{
				// A group is created for each key group of the target plan that contains the
				// target column, keyed by that key group's list.
				if (bindKey.getColumn() != targetColumn)
					continue;

				JoinGroup newGroup = new JoinGroup(sourcePlan, targetPlan, sourceColumn, targetColumn, testKeys);
				addGroup(newGroup);
			}
		}
	}
}
