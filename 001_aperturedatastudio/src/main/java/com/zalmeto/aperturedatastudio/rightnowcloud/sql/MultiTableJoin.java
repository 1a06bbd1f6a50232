/*
 * Joins the tables of a multi-table FROM clause by nested iteration and rearranges them during
 * optimisation. open clears the per-child flags, and advance treats the children as a stack whose
 * depth is cursor: a child that yields a row moves the cursor to the next child, and a child that
 * runs out moves it back. A full row is reported when the last child has one. An outer-join child
 * with no rows can still take part once through checkCondition. optimize reorders joins only when
 * there is a placeholder and more than one child, and many other calls just fan out to every
 * child.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Container node that represents a FROM clause with multiple tables (e.g. A,B,C).
 * During open/advance it iterates over children in odometer order — the rightmost
 * child advances on every pass.
 *
 * <p>During optimise it uses pickBestPair to find the most selective
 * table for an index join.
 */
public class MultiTableJoin extends MetadataContext
{
	static String revision = "$Revision$"; //$NON-NLS-1$
	private MetadataContext[] children;
	private int childCount;
	/**
	 * True when the child's last open or advance produced a row, so the next visit advances it
	 * instead of reopening it.
	 */
	private boolean[] childStarted;
	/**
	 * Set when an outer-join child had no row but checkCondition accepted it, meaning this pass
	 * uses its null row.
	 */
	private boolean[] childHasMore;
	/**
	 * Index of the child to open or advance next; -1 means every combination has been produced.
	 */
	private int cursor;

	MultiTableJoin(MetadataContext[] tables)
	{
		setChildren(tables);
	}

	@Override
	final void closeChildren()
	{
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				if (children[i] != null)
				{
					children[i].closeChildren();
				}
			}
		}
	}

	private final void setChildren(MetadataContext[] tables)
	{
		children = tables;
		// The flag arrays are reallocated to match the new children, so this must run whenever the
		// children array is replaced by one of a different length.
		childCount = children.length;
		childStarted = new boolean[childCount];
		childHasMore = new boolean[childCount];
	}

	@Override
	final boolean isPlaceholder()
	{
		return false;
	}

	@Override
	final boolean open(CloudSession session) throws SchemaException
	{
		cursor = 0;
		Arrays.fill(childStarted, false);
		Arrays.fill(childHasMore, false);
		return advance(session);
	}

	@Override
	final boolean advance(CloudSession session) throws SchemaException
	{
		while (cursor >= 0)
		{
			MetadataContext current = children[cursor];
			boolean hasRow;
			boolean moreOuter;
			if (!childStarted[cursor])
			{
				hasRow = current.open(session);
				// A first open with no row still counts when the child is an outer join, no null
				// pass is already pending, it has no match, and checkCondition accepts.
				childHasMore[cursor] = moreOuter = (current.isOuterJoin && !hasRow) && !childHasMore[cursor] && !current.hasMatch && current.checkCondition(session);
				childStarted[cursor] = hasRow;
			}
			else
			{
				hasRow = current.advance(session);
				// This branch runs only when childStarted is true, so the outer-join term is
				// always false here: a child that already yielded rows adds no null pass when it
				// runs out.
				childHasMore[cursor] = moreOuter = (current.isOuterJoin && !hasRow) && !childStarted[cursor] && !childHasMore[cursor] && !current.hasMatch && current.checkCondition(session);
				childStarted[cursor] = hasRow;
			}
			if (hasRow || moreOuter)
			{
				if (cursor < childCount - 1)
				{
					cursor++;
				}
				else
				{
					// Trailing children that only gave a null pass are cleared and stepped over.
					// With three children where child 2 gave a null pass, cursor ends at 1, so the
					// next call advances child 1. If child 2 gave a real row, cursor stays at 2.
					while (childHasMore[cursor])
					{
						childHasMore[cursor--] = false;
					}
					return true;
				}
			}
			else
			{
				// The child is exhausted, so the previous child advances next; once child 0 is
				// exhausted the loop ends with cursor at -1.
				cursor--;
			}
		}
		return false;
	}

	/**
	 * The container exposes no columns of its own, like getValue, getWidth and getColumnIndex
	 * below; column lookups go through the children.
	 */
	@Override
	final ColumnDef getColumn(int column)
	{
		return null;
	}

	@Override
	final SchemaRef findAlias(String schemaName, String tableName)
	{
		// The first child that resolves the name wins, so child order decides ambiguous
		// references.
		for (int i = 0; i < children.length; i++)
		{
			SchemaRef result = children[i].findAlias(schemaName, tableName);
			if (result != null)
			{
				return result;
			}
		}
		return null;
	}

	@Override
	final String toDebugString(CloudSession session)
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(super.toString()).append('\n');
		buffer.append("isOuterJoin=[").append(isOuterJoin).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$

		for (int i = 0; i < children.length; i++)
		{
			String text = children[i].toDebugString(session);
			buffer.append("child=[").append(text).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return buffer.toString();
	}

	@Override
	final Object getValue(int column) throws SchemaException
	{
		return null;
	}

	@Override
	final void markColumnUsed(int column)
	{
	}

	@Override
	final boolean checkCondition(CloudSession session) throws SchemaException
	{
		return false;
	}

	@Override
	final void bindTable(CloudSession session, int index) throws SchemaException
	{
		for (int i = 0; i < children.length; i++)
		{
			children[i].bindTable(session, index);
		}
	}

	@Override
	final void reset()
	{
		for (int i = 0; i < children.length; i++)
		{
			children[i].reset();
		}
	}

	@Override
	final void collectTables(ArrayList<BaseStatement> tables)
	{
		for (int i = 0; i < children.length; i++)
		{
			children[i].collectTables(tables);
		}
	}

	@Override
	final SubqueryScan getTable()
	{
		// Valid only with exactly one child; otherwise checkState fails.
		ErrorFactory.checkState(children.length == 1, "expecting only 1 table"); //$NON-NLS-1$
		return children[0].getTable();
	}

	//------------------------------------------------------------
	// Optimise: choose a join order using pickBestPair, then wrap
	// placeholders in JoinCursor trees and any remaining unprojected
	// children in IndexedJoin nodes.
	//------------------------------------------------------------

	final void optimizeJoinOrder(CloudSession session) throws SchemaException
	{
		ArrayList<JoinEdge> edgeList = new ArrayList<JoinEdge>();

		// get list of all the edges for all the children
		gatherEdges(session, edgeList, 1);

		// pick the most eligible table and then see if the remaining tables can join against it
		boolean pickSomeTable = true;
		// Stops when no edges remain or when a round found no root, so unusable edges cannot keep
		// the loop running.
		while (edgeList.size() > 0 && pickSomeTable)
		{
			pickSomeTable = false;
			JoinCursor bestRoot = pickBestPair(session, edgeList);
			if (bestRoot != null)
			{
				pickSomeTable = true;
				ArrayList<CloudTableScan> usedTables = bestRoot.collectConditions();
				int tableCount = 0;

				for (int i = 0; i < children.length; i++)
				{
					// Tables taken into the new root's JoinCursor are removed; the others are
					// pointed at the root and counted.
					if (usedTables.indexOf(children[i]) != -1)
					{
						children[i] = null;
					}
					else
					{
						children[i].registerParent(bestRoot);
						tableCount++;
					}
				}
				// One extra slot holds the root. With four children of which two were absorbed,
				// tableCount is 2 and temp has length 3.
				MetadataContext[] temp = new MetadataContext[tableCount + 1];

				edgeList.clear();
				bestRoot.collectEdges(session, edgeList, 2);

				// now search for children that are now eligible to be first into the index branch, after the new join
				boolean added = false;
				tableCount = 0;

				for (int i = 0; i < children.length; i++)
				{
					if (children[i] != null)
					{
						temp[tableCount++] = children[i];
					}
					else if (!added)
					{
						// The root takes the place of the first absorbed child only if every
						// edge's right table already sits earlier in temp. An empty edge list
						// always passes.
						boolean canJoin = true;
						int k = 0;
						while (canJoin && k < edgeList.size())
						{
							JoinEdge t = edgeList.get(k++);
							if (indexOfChild(temp, t.right) == -1)
							{
								canJoin = false;
							}
						}
						if (canJoin)
						{
							temp[tableCount++] = bestRoot;
							added = true;
						}
					}
				}
				if (!added)
				{
					// No earlier slot qualified, so the root fills the extra last slot.
					temp[tableCount] = bestRoot;
				}
				setChildren(temp);
				// Refreshes the pass-1 edges from the new children for the next round.
				gatherEdges(session, edgeList, 1);
			}
		}

		// wrap placeholders with complete JoinCursor trees
		for (int i = 0; i < children.length; i++)
		{
			MetadataContext temp = children[i];
			if (temp.isPlaceholder())
			{
				// Remaining placeholders get a JoinCursor of their own with no edge list to
				// estimate from.
				JoinCursor bestRoot = new JoinCursor((CloudTableScan) temp);
				bestRoot.estimateSelectivity(null);
				bestRoot.collectConditions();
				children[i] = bestRoot;
				// Fans out to every current child, the new root included.
				registerParent(bestRoot);
			}
		}

		// set up indexes for remaining unindexed children
		if (children.length > 1)
		{
			for (int i = 0; i < children.length; i++)
			{
				MetadataContext temp = children[i];
				if (!temp.isProjected())
				{
					IndexedJoin indexedChildren = new IndexedJoin(temp);
					// The in-clause check is requested only for the second of exactly two
					// children.
					indexedChildren.setupIndex(session, children.length == 2 && i == 1);
					children[i] = indexedChildren;
					registerParent(indexedChildren);
				}
			}
		}
	}

	private final JoinCursor pickBestPair(CloudSession session, ArrayList<JoinEdge> edgeList) throws SchemaException
	{
		JoinCursor bestRoot = null;

		// Collects each distinct table at either end of any edge; the casts require both ends to
		// be CloudTableScan instances.
		HashSet<CloudTableScan> tables = new HashSet<CloudTableScan>();
		for (int i = 0; i < edgeList.size(); i++)
		{
			JoinEdge edge = edgeList.get(i);
			tables.add((CloudTableScan) edge.left);
			tables.add((CloudTableScan) edge.right);
		}
		Iterator<CloudTableScan> tableIterator = tables.iterator();
		while (tableIterator.hasNext())
		{
			@SuppressWarnings("unchecked")
			ArrayList<JoinEdge> clone = (ArrayList<JoinEdge>) edgeList.clone();
			CloudTableScan candidate = tableIterator.next();

			JoinCursor temp = new JoinCursor(candidate);
			temp.estimateSelectivity(clone);
			if (temp.matches(session))
			{
				// The highest selectivity among candidates that match wins. On a tie the first one
				// seen stays, and HashSet iteration order decides which that is. An empty edge
				// list yields null.
				if (bestRoot == null || temp.selectivity > bestRoot.selectivity)
				{
					bestRoot = temp;
				}
			}
		}
		return bestRoot;
	}

	private static int indexOfChild(MetadataContext[] tables, MetadataContext table)
	{
		for (int i = 0; i < tables.length; i++)
		{
			// Compares by identity, not equals.
			if (tables[i] == table)
			{
				return i;
			}
		}
		return -1;
	}

	@Override
	final void collectEdges(CloudSession session, ArrayList<JoinEdge> edges, int pass)
	{
	}

	private final void gatherEdges(CloudSession session, ArrayList<JoinEdge> edges, int pass)
	{
		// Cleared first so the list reflects only the current children.
		edges.clear();
		for (int i = 0; i < children.length; i++)
		{
			children[i].collectEdges(session, edges, pass);
		}
	}

	@Override
	final MetadataContext optimize(CloudSession session, ArrayList<MetadataContext> ready) throws SchemaException
	{
		// Returns this unless the reordering leaves a single child, in which case that child
		// replaces the container. With no placeholders or a single child nothing changes.
		MetadataContext result = this;
		int normalCount = 0;
		int placeholderCount = 0;

		for (int i = 0; i < children.length; i++)
		{
			if (children[i].isPlaceholder())
			{
				placeholderCount++;
			}
			else
			{
				normalCount++;
			}
		}
		if (placeholderCount > 0 && children.length > 1)
		{
			// most complicated query possible.  guess join ordering.
			optimizeJoinOrder(session);

			// collect the children that are ready
			for (int i = 0; i < children.length; i++)
			{
				MetadataContext temp = children[i];
				if (temp.isReady())
				{
					ready.add(temp);
				}
			}
			if (children.length == 1)
			{
				result = children[0];
			}
		}
		return result;
	}

	@SuppressWarnings("unused")
	private static CloudTableScan pickCheaper(CloudTableScan first, CloudTableScan second)
	{
		// Returns second when first is null or when second has at least as many columns. With 3
		// and 3 columns, second is chosen.
		CloudTableScan result = first;

		if (first == null)
		{
			result = second;
		}
		else
		{
			int thisLength = first.getColumnCount();
			int parentLength = second.getColumnCount();

			if (parentLength >= thisLength)
			{
				result = second;
			}
		}
		return result;
	}

	@Override
	final void attachTo(CloudSession session, MetadataContext parent) throws SchemaException
	{
		for (int i = 0; i < children.length; i++)
		{
			children[i].attachTo(session, parent);
		}
	}

	@Override
	final void reorderChildren()
	{
		boolean reordered = false;
		boolean encountered = false;

		for (int i = 0; i < children.length; i++)
		{
			MetadataContext temp = children[i];
			// Any outer-join child keeps the original order, since the scan finishes before any
			// reordering starts.
			if (temp.isOuterJoin)
			{
				return;
			}
			if (temp.isPlaceholder())
			{
				encountered = true;
			}
			else if (encountered)
			{
				// Reordering is needed only when a non-placeholder follows a placeholder. For
				// example, [P1, T1, P2, T2] becomes [T1, T2, P1, P2], keeping relative order
				// within each group.
				reordered = true;
			}
		}
		if (reordered)
		{
			MetadataContext[] temp = new MetadataContext[children.length];

			int count = 0;

			for (int i = 0; i < children.length; i++)
			{
				MetadataContext test = children[i];
				if (!test.isPlaceholder())
				{
					temp[count++] = test;
				}
			}
			for (int i = 0; i < children.length; i++)
			{
				MetadataContext test = children[i];
				if (test.isPlaceholder())
				{
					temp[count++] = test;
				}
			}
			for (int i = 0; i < children.length; i++)
			{
				// Copies back into the same array, so the flag arrays keep their length.
				children[i] = temp[i];
			}
		}
	}

	@Override
	final void registerConditions(Expression[] conditions, Expression condition) throws SchemaException
	{
		for (int i = 0; i < children.length; i++)
		{
			children[i].registerConditions(conditions, condition);
		}
	}

	@Override
	final void bindCondition(CloudSession session, Expression condition) throws SchemaException
	{
		for (int i = 0; i < children.length; i++)
		{
			children[i].bindCondition(session, condition);
		}
	}

	@Override
	final int getColumnIndex(String schemaName, String tableName, String columnName)
	{
		return -1;
	}

	@Override
	final void registerParent(MetadataContext parent)
	{
		for (int i = 0; i < children.length; i++)
		{
			children[i].registerParent(parent);
		}
	}

	@Override
	final int getWidth()
	{
		return 0;
	}

	@Override
	final boolean isProjected()
	{
		return false;
	}

	@Override
	final boolean isReady()
	{
		return false;
	}

	@Override
	final Expression getFilter()
	{
		return null;
	}

	@Override
	final void collectFilters(SchemaRef ref, String name, ArrayList<Expression> filters) throws SchemaException
	{
		for (int i = 0; i < children.length; i++)
		{
			children[i].collectFilters(ref, name, filters);
		}
	}

	@Override
	final QueryTable getKeyInfo()
	{
		// this routine is invalid on this type of MetadataContext entry.
		return null;
	}

	@Override
	final void setValues(Object[] values)
	{
		// just satisfying an interface requirement.  should never be called.
	}

	@Override
	final int[] getKeys()
	{
		// just satisfying an interface requirement.  should never be called.
		return null;
	}

	@Override
	final void setKeyIndexes(int[] keys)
	{
		// just satisfying an interface requirement.  should never be called.
	}
}
