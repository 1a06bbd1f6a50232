package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.ArrayList;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter;

/**
 * An equality join between a column of one table and a column of another, found in a join
 * condition. Edges are taken out of their list as the query tree is built from them.
 */
public class JoinEdge
{
	public final MetadataContext left;
	public final MetadataContext right;
	final int leftColumn;
	final int rightColumn;
	final int pass;
	/** The scan on the far side of the edge and the relation the two tables are joined by. */
	public CloudTableScan scan;
	public Adapter binding;
	public Adapter adapter;

	JoinEdge(MetadataContext left, MetadataContext right, int leftColumn, int rightColumn, int pass)
	{
		this.left = left;
		this.right = right;
		this.leftColumn = leftColumn;
		this.rightColumn = rightColumn;
		this.pass = pass;
	}

	/** Removes and gives the first edge that touches the given scan, with its far side set. */
	public static JoinEdge find(ArrayList<JoinEdge> edges, CloudTableScan from, boolean remove)
	{
		for (int i = 0; i < edges.size(); i++)
		{
			JoinEdge e = edges.get(i);
			MetadataContext other = e.left == from ? e.right : e.right == from ? e.left : null;
			if (other instanceof CloudTableScan)
			{
				edges.remove(i);
				e.scan = (CloudTableScan) other;
				return e;
			}
		}
		return null;
	}

	public static JoinEdge findEdge(ArrayList<JoinEdge> edges, CloudTableScan from, boolean remove)
	{
		return find(edges, from, true);
	}
}
