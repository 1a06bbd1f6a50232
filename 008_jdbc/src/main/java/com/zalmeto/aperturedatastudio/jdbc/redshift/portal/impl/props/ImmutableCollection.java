/*
 * Read-only view over a collection supplied by the caller: queries and toArray are forwarded to
 * it, while every mutating Collection method throws UnsupportedOperationException. The wrapped
 * collection is held by reference, so changes its owner makes show through this view.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class ImmutableCollection<E> implements Collection<E> {
	private final Collection<E> collection;

	public ImmutableCollection(Collection<E> collection)
	{
		this.collection = collection;
	}

	@Override
	public int size() {
		return collection.size();
	}

	@Override
	public boolean isEmpty() {
		return collection.isEmpty();
	}

	@Override
	public boolean contains(Object o) {
		return collection.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		// The unmodifiable wrapper makes the iterator's remove throw UnsupportedOperationException
		// as well.
		return Collections.unmodifiableCollection(collection).iterator();
	}

	@Override
	public Object[] toArray() {
		return collection.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return collection.toArray(a);
	}

	@Override
	public boolean add(E e) {
		throw new UnsupportedOperationException("ImmutableCollection.add(E e)");
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException("ImmutableCollection.remove(Object o)");
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return collection.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		throw new UnsupportedOperationException("ImmutableCollection.addAll(Collection<? extends E> c)");
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("ImmutableCollection.retainAll(Collection<?> c)");
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("ImmutableCollection.removeAll(Collection<?> c)");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("ImmutableCollection.clear()");
	}
}
