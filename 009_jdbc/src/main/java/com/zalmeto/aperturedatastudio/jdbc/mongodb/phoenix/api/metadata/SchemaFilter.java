package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;

/**
 * Implements rule-based filtering in the MetaSchema builder.
 */
public class SchemaFilter {
	/**
	 * A filter rule.
	 */
	private static class FilterRule {
		final Pattern catalogPattern;
		final Pattern schemaPattern;
		final Pattern tablePattern;

		private FilterRule(Pattern catalogPattern, Pattern schemaPattern, Pattern tablePattern) {
			super();
			this.catalogPattern = catalogPattern;
			this.schemaPattern = schemaPattern;
			this.tablePattern = tablePattern;
		}

		/**
		 * @param catalog the name of a catalog
		 * @return true if catalog matches this catalog rule
		 */
		boolean matchesCatalog(String catalog) {
			// A null name or null pattern counts as a match. This lets callers test only the tiers
			// they pass.
			return catalog == null || catalogPattern == null || catalogPattern.matcher(catalog).matches();
		}

		/**
		 * @param catalog actual name of a catalog (or null if the database only uses schemas and not catalogs)
		 * @param schema actual name of a schema (can be null if only matching a catalog name)
		 * @return true if the catalog matches and the schema matches
		 */
		boolean matchesSchema(String catalog, String schema) {
			return matchesCatalog(catalog) && (schema == null || schemaPattern == null || schemaPattern.matcher(schema).matches());
		}

		/**
		 * @return true if the catalog, schema, and table name all match
		 */
		boolean matchesTable(String catalog, String schema, String table) {
			return matchesSchema(catalog, schema) && (table == null || tablePattern == null || tablePattern.matcher(table).matches());
		}
	}

	private final boolean threeTier;
	private final List<FilterRule> rules;
	
	private final String spec;
	private int offset;

	public SchemaFilter(String spec, boolean catalogAndSchema) {
		this.rules = new LinkedList<FilterRule>();
		this.threeTier = catalogAndSchema;
		
		this.spec = spec;
		this.offset = 0;
		
		// Parsing happens once, here. A malformed spec fails construction rather than a later
		// match.
		parseRules();
	}

	/**
	 * @param catname a catalog name
	 * @return true if the name is allowed
	 */
	public boolean matchesCatalog(String catname) {
		if (!this.threeTier)
			throw new IllegalArgumentException("Cannot use 3-tier option with 2-tier SchemaFilter instance");
		
		return matchesAny(catname, null, null);
	}
	
	/**
	 * @param schema a schema name
	 * @return true if the name is allowed
	 */
	public boolean matchesSchema(String schema) {
		if (this.threeTier)
			throw new IllegalArgumentException("Cannot use 2-tier option with 3-tier SchemaFilter instance");
		
		return matchesAny(null, schema, null);
	}
	
	/**
	 * @param catname catalog name
	 * @param schema schema name
	 * @return true if both the catalog and schema satisfy a filter rule
	 */
	public boolean matchesPair(String catname, String schema) {
		// There is no tier check. In two-tier mode the catalog pattern is always null, so only the
		// schema is compared.
		return matchesAny(catname, schema, null);
	}
	
	/**
	 * @return true if both the schema and table names match a rule
	 */
	public boolean matchesSchemaTable(String schema, String table) {
		if (this.threeTier)
			throw new IllegalArgumentException("Cannot use 2-tier option with 3-tier SchemaFilter instance");
		
		return matchesAny(null, schema, table);
	}

	/**
	 * @return true if the catalog, schema, and table names match a rule
	 */
	public boolean matchesTriple(String catalog, String schema, String table) {
		if (!this.threeTier)
			throw new IllegalArgumentException("Cannot use 3-tier option with 2-tier SchemaFilter instance");

		return matchesAny(catalog, schema, table);
	}
	
	/**
	 * @return true if there are no rules or any rule matches the arguments
	 */
	private boolean matchesAny(String catalog, String schema, String table) {
		// With no rules, nothing is excluded.
		if (this.rules.isEmpty())
			return true;
		
		for (FilterRule rule : this.rules) {
			if (rule.matchesTable(catalog, schema, table))
				return true;
		}
		
		return false;
	}
	
	/*-------------------------------------------------------------------------
	 * Scanning methods
	 *-----------------------------------------------------------------------*/
	
	int peekChar() {
		// -1 marks end of input. Characters are non-negative, so the sentinel cannot collide with
		// one.
		return (this.offset == spec.length()) ? -1 : spec.charAt(this.offset);
	}
	
	boolean atWhitespace() {
		int ch = peekChar();
		return (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t');
	}
	
	int skipWhitespace() {
		for (;;) {
			if (!atWhitespace())
				return peekChar();
			++this.offset;
		}
	}
	
	/*-------------------------------------------------------------------------
	 * Parsing methods
	 *-----------------------------------------------------------------------*/
	
	void parseRules() {
		while ( peekChar() != -1 ) {
			// In three-tier mode the first segment is the catalog, so reaching a table needs two
			// colons, as in "cat:sch:tbl".
			Pattern catPattern = (this.threeTier) ? compilePattern(readPattern()) : null;
			Pattern schPattern = null, tablePattern = null;
			
			if (this.threeTier) {
				if ( peekChar() == ':' ) {
					++this.offset;
					schPattern = compilePattern(readPattern());		
				}
			}
			else
				schPattern = compilePattern(readPattern());
			
			if (peekChar() == ':') {
				++this.offset;
				tablePattern = compilePattern(readPattern());
			}
			
			this.rules.add(new FilterRule(catPattern, schPattern, tablePattern));
			
			// A trailing comma is allowed. A comma followed only by whitespace adds a rule with
			// all parts empty, and that rule matches every name.
			final int next = skipWhitespace();
			if (next == -1)
				break;
			
			// Rules may be separated only by a comma. Anything else is an error reported with its
			// offset.
			if (next != ',')
				throw ExceptionFactory.newException(9973, new Object[] { this.offset });
			
			++this.offset;
		}
	}
	
	String readPattern() {
		int ch = skipWhitespace();
		// A missing part reads as empty, and compilePattern treats that as "any name".
		if (ch == -1 || ch == ':' || ch == ',')
			return "";
		
		return (peekChar() == '/') ? readRegexPattern() : readPlainPattern();
	}
	
	String readRegexPattern() {
		// the returned text keeps both slashes; compilePattern strips them
		final int start = this.offset++;
		for (;;) {
			int ch = peekChar();
	
			if (ch == '/') {
				// end is just past the closing slash, so the returned text keeps both slashes.
				// After it, only whitespace and then a separator or the end may follow.
				final int end = ++this.offset;
				ch = skipWhitespace();
				if (ch == -1 || ch == ':' || ch == ',')
					return this.spec.substring(start, end);
				
				throw ExceptionFactory.newException(9975, new Object[] { this.offset, (char) ch });
			}
			
			// An unclosed regex runs to the end of input and is an error.
			if (ch == -1)
				throw ExceptionFactory.newException(9974, new Object[] { this.offset });
			
			++this.offset;
		}
	}
	
	String readPlainPattern() {
		int say = this.offset;
		int flag;
		
		for (;;) {
			flag = peekChar();
			// Plain patterns cannot contain whitespace, ':' or ','.
			if (flag == -1 || flag == ':' || flag == ',' || atWhitespace())
				break;
			++this.offset;
		}
		
		// The end is taken before whitespace is skipped, so trailing spaces are not part of the
		// name. Text after the spaces must be a separator.
		final int until = this.offset;
		if (atWhitespace()) {
			switch ( flag = skipWhitespace() ) {
				case -1:
				case ',':
				case ':':
					break;
				default:
					throw ExceptionFactory.newException(9976, new Object[] { this.offset, (char) flag });
			}
		}
		
		return this.spec.substring(say, until);
	}
	
	/*-------------------------------------------------------------------------
	 * Utility methods
	 *-----------------------------------------------------------------------*/
	
	Pattern compilePattern(String text) {
		if (text.isEmpty() || text.equals("*"))
			return null;
		
		// Plain text is matched literally and in full, so "a.b" matches only "a.b". An invalid
		// regex throws from Pattern.compile.
		return ( text.charAt(0) == '/' ) ?
			Pattern.compile( text.substring(1, text.length()-1) ) :
			Pattern.compile( text, Pattern.LITERAL );
	}
	
}
