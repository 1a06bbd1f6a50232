package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** The rows an index is built over, as the index sees them. */
public interface IndexedSource
{
	int hashIdentity();
	int getCardinality();
	int getMinCardinality();
	boolean[] createFlags();
	boolean isDistinct();
	IndexSpec findIndex(IndexScan scan);
}
