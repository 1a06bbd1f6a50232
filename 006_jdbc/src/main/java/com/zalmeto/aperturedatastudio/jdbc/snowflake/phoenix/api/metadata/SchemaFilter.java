/*
 * Parses a comma separated filter text into rules at construction, then answers whether names pass
 * any rule. Parsing is a hand-written scanner that moves one shared offset through filterText:
 * parseRules splits rules on ',' and slots on ':', parseToken reads either a /regex/ or a plain
 * word, and compilePattern turns each token into a Pattern, or null meaning any name. In
 * three-tier mode a rule is catalog[:schema][:table]; in two-tier mode it is schema[:table] and
 * the catalog slot stays null. The public match methods check the tier mode and place names in the
 * rule's three slots.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;

/**
 * Filters catalogs, schemas and tables by a comma separated list of rules
 */

public class SchemaFilter
{
	private static class FilterRule
	{
		final Pattern catalogPattern;
		final Pattern schemaPattern;
		final Pattern tablePattern;

		private FilterRule( Pattern catalogPattern, Pattern schemaPattern, Pattern tablePattern )
		{
			this.catalogPattern = catalogPattern;
			this.schemaPattern = schemaPattern;
			this.tablePattern = tablePattern;
		}

		boolean matchesCatalog( String catalogName )
		{
			return catalogName == null || this.catalogPattern == null || this.catalogPattern.matcher(catalogName).matches();
		}

		boolean matchesSchema( String catalogName, String schemaName )
		{
			return this.matchesCatalog(catalogName) && (schemaName == null || this.schemaPattern == null || this.schemaPattern.matcher(schemaName).matches());
		}

		boolean matchesRule( String catalogName, String schemaName, String tableName )
		{
			return this.matchesSchema(catalogName, schemaName) && (tableName == null || this.tablePattern == null || this.tablePattern.matcher(tableName).matches());
		}
	}

	/**
	 * Empty when the filter text holds no rules, which makes every name pass.
	 */
	private final List<FilterRule> rules = new LinkedList<FilterRule>();
	private final boolean threeTier;
	private final String filterText;
	/**
	 * Current read position in filterText, advanced by the parse methods in the order they are
	 * called.
	 */
	private int offset;

	public SchemaFilter( String filterText, boolean threeTier )
	{
		this.threeTier = threeTier;
		this.filterText = filterText;
		this.offset = 0;
		parseRules();
	}

	public boolean matchesSchemaOnly( String schemaName )
	{
		if ( ! threeTier )
			throw new IllegalArgumentException("Cannot use 3-tier option with 2-tier SchemaFilter instance");

		return matchesAnyRule(schemaName, null, null);
	}

	/**
	 * The name goes into the second slot, which holds the rule's first token in two-tier mode.
	 */
	public boolean matchesTableOnly( String tablename )
	{
		if ( threeTier )
			throw new IllegalArgumentException("Cannot use 2-tier option with 3-tier SchemaFilter instance");

		return matchesAnyRule(null, tablename, null);
	}

	/**
	 * Passes schemaName to the first slot and tableName to the second, with no tier check.
	 */
	public boolean matchesSchemaTable( String schemaName, String tableName )
	{
		return matchesAnyRule(schemaName, tableName, null);
	}

	/**
	 * Two-tier rules keep their patterns in the second and third slots, so the first slot is left
	 * null.
	 */
	public boolean matchesSchemaTableTwoTier( String schemaName, String tableName )
	{
		if ( threeTier )
			throw new IllegalArgumentException("Cannot use 2-tier option with 3-tier SchemaFilter instance");

		return matchesAnyRule(null, schemaName, tableName);
	}

	public boolean matchesCatalogSchemaTable( String catalogName, String schemaName, String tableName )
	{
		if ( ! threeTier )
			throw new IllegalArgumentException("Cannot use 3-tier option with 2-tier SchemaFilter instance");

		return matchesAnyRule(catalogName, schemaName, tableName);
	}

	private boolean matchesAnyRule( String catalogName, String schemaName, String tableName )
	{
		if ( rules.isEmpty() )
			return true;	// No rules means all rules pass

		for ( FilterRule rule : rules )
		{
			if ( rule.matchesRule(catalogName, schemaName, tableName) )
				return true;
		}

		return false;
	}

	/**
	 * Returns -1 at the end of the text, which every loop uses as its stop signal.
	 */
	int peekChar()
	{
		return offset == filterText.length() ? -1 : filterText.charAt(offset);
	}

	boolean isWhitespace()
	{
		final int c = peekChar();
		return c == ' ' || c == '\n' || c == '\r' || c == '\t';
	}

	int skipWhitespace()
	{
		while ( isWhitespace() )
			offset += 1;

		return peekChar();
	}

	void parseRules()
	{
		for ( int c = peekChar() ; c != -1 ; c = peekChar() )
		{
			// The catalog token is parsed first and only in three-tier mode, so the same text
			// layout yields different slots per mode.
			final Pattern catalogToken = threeTier ? compilePattern(parseToken()) : null;
			final Pattern schemaToken;
			if ( threeTier )
			{
				if ( peekChar() == ':' )
				{
					offset += 1;
					schemaToken = compilePattern(parseToken());
				}
				else
				{
					schemaToken = null;
				}
			}
			else
			{
				schemaToken = compilePattern(parseToken());
			}

			final Pattern tableToken;
			// Without a ':' the table slot is null and any table passes.
			if ( peekChar() == ':' )
			{
				offset += 1;
				tableToken = compilePattern(parseToken());	// Token may be empty
			}
			else
			{
				tableToken = null;
			}

			rules.add(new FilterRule(catalogToken, schemaToken, tableToken));
			// After a rule only the end, or a ',' before the next rule, may follow; any other
			// character raises error 9973 with its offset. A trailing comma simply ends the loop.
			c = skipWhitespace();
			if ( c == -1 )
				break;
			else if ( c == ',' )
				offset += 1;
			else
				throw PhoenixErrorFactory.createErrorWithArgs(9973, new Object[]{ offset });
		}
	}

	/**
	 * An empty token, at the end or just before a separator, becomes "" and compiles to a null
	 * wildcard.
	 */
	String parseToken()
	{
		final int c = skipWhitespace();
		if ( c == -1 || c == ':' || c == ',' )
			return "";		// Unfiltered
		else if ( peekChar() == '/' )
			return parseRegexToken();
		else
			return parseWordToken();
	}

	String parseRegexToken()
	{
		final int beginIndex = offset;
		// Scans from the opening '/' to the next '/' with no escape handling, so the regex itself
		// cannot contain '/'; reaching the end first raises error 9974.
		for ( offset += 1 ; true ; offset += 1 )
		{
			final int c = peekChar();
			if ( c == '/' )
				break;
			if ( c == -1 )
				throw PhoenixErrorFactory.createErrorWithArgs(9974, new Object[]{ offset });
		}

		// The returned substring keeps both slashes; compilePattern strips them.
		offset += 1;
		final int endIndex = offset;
		final int c = skipWhitespace();
		if ( c != -1 && c != ':' && c != ',' )
			throw PhoenixErrorFactory.createErrorWithArgs(9975, new Object[]{ offset, (char) c });

		return filterText.substring(beginIndex, endIndex);
	}

	/**
	 * A word stops at whitespace, ':' or ',', so a name with an inner space fails: "MY TABLE"
	 * raises error 9976 at the 'T'.
	 */
	String parseWordToken()
	{
		final int beginIndex = offset;
		for ( int c = peekChar() ; c != -1 && c != ':' && c != ',' && ! isWhitespace() ; c = peekChar() )
			offset += 1;

		final int endIndex = offset;

		// Check the character that follows the token
		final int c = skipWhitespace();
		switch ( c )
		{
		case -1:
		case ':':
		case ',':
			break;
		default:
			throw PhoenixErrorFactory.createErrorWithArgs(9976, new Object[]{ offset, (char) c });
		}

		return filterText.substring(beginIndex, endIndex);
	}

	Pattern compilePattern( String token )
	{
		if ( token.isEmpty() || token.equals("*") )
		{
			return null;
		}
		else if ( token.charAt(0) == '/' )
		{
			return Pattern.compile(token.substring(1, token.length() - 1));
		}

		// Literal patterns used with matches() need the whole name to equal the token, so "ORD*"
		// only matches the name ORD* itself.
		return Pattern.compile(token, Pattern.LITERAL);
	}
}
