package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.IdentifierQuoter;

/** Identifier checks of the engine. */
public class IdentifierUtil
{
	/** Names the source whose schemas lose their grants. */
	public static class Invalidation
	{
		public final Object source;

		public Invalidation(Object source)
		{
			this.source = source;
		}
	}

	/** True when the name must be quoted to be read back as written. */
	public static boolean needsQuoting(String name)
	{
		return name != null && (!IdentifierQuoter.getInstance().isRegular(name) || IdentifierQuoter.getInstance().isReserved(name));
	}
}
