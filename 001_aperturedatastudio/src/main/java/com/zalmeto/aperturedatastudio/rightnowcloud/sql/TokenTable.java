package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.HashMap;
import java.util.Locale;

/** The codes of the words a statement can start with. */
public class TokenTable
{
	static final int CALL = 23;
	static final int DELETE = 62;
	static final int INSERT = 79;
	static final int MERGE = 112;
	static final int SELECT = 193;
	static final int UPDATE = 222;
	static final int OPEN_BRACKET = 313;
	static final int EXPLAIN = 393;

	private static final HashMap<String, Integer> codes = new HashMap<String, Integer>();

	static
	{
		codes.put("CALL", CALL);
		codes.put("DELETE", DELETE);
		codes.put("INSERT", INSERT);
		codes.put("MERGE", MERGE);
		codes.put("SELECT", SELECT);
		codes.put("UPDATE", UPDATE);
		codes.put("(", OPEN_BRACKET);
		codes.put("EXPLAIN", EXPLAIN);
	}

	/** The code of the word, or -1. */
	static int get(String token)
	{
		Integer code = codes.get(token.toUpperCase(Locale.ROOT));
		return code == null ? -1 : code.intValue();
	}
}
