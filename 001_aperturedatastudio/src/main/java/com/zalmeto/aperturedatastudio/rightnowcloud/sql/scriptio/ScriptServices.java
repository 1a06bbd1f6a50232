package com.zalmeto.aperturedatastudio.rightnowcloud.sql.scriptio;

/** The formats a database script can be written in, by format number. */
public class ScriptServices
{
	public static final String[] FORMAT_NAMES = { "TEXT", "BINARY", null, "COMPRESSED" };
}
