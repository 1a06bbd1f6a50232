package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.HashSet;

/** The rights of a database: the schemas whose objects may be referred to. */
public class AccessControl
{
	/** The qualified name rights are given on: an object's name and its owner (schema). */
	public static class Grant
	{
		public final String name;
		/** The owning schema; null for a schema. */
		public final Grant owner;

		public Grant(String name, Grant owner)
		{
			this.name = name;
			this.owner = owner;
		}

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof Grant) || !((Grant) o).name.equals(name))
				return false;
			Grant other = ((Grant) o).owner;
			return owner == null ? other == null : owner.equals(other);
		}

		@Override
		public int hashCode()
		{
			return name.hashCode();
		}
	}

	private final HashSet<Grant> allowed = new HashSet<Grant>();

	public void allow(Grant grant)
	{
		allowed.add(grant);
	}

	public boolean isAllowed(Grant grant)
	{
		return grant != null && allowed.contains(grant);
	}
}
