/*
 * Read-only Set view; every method is inherited from ImmutableCollection.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props;

import java.util.Set;

public class ImmutableSet<E> extends ImmutableCollection<E> implements Set<E> {
	public ImmutableSet(Set<E> set)
	{
		super(set);
	}
}
