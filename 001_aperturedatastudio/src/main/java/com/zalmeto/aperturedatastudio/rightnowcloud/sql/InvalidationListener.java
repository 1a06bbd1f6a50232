package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** Told when the schemas of a source are no longer valid. */
public interface InvalidationListener
{
	void invalidateSchemasFor(IdentifierUtil.Invalidation filter);
}
