package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.Base64Codec;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits an expression into plain text plus insertion points. Placeholders are written {name} or
 * {name[n]}. A backslash escapes '{', '}' or '\'.
 */
public class PlaceholderTemplate
{
	protected final String expression;
	protected final String plainText;
	// keyed by the position in plainText after which the placeholder value is inserted, plus the
	// number of placeholders before it, so that placeholders next to each other keep their own keys
	protected final Map<Integer, Placeholder> placeholders;
	private static final Pattern PLACEHOLDER_PATTERN = Pattern
			.compile("^\\s*([^\\[\\]]+?)\\s*(\\[\\s*(\\d+)\\s*\\])?\\s*$");
	/**
	 * Matches a backslash followed by '{', '}' or '\'. Replacing with "$2" keeps only the escaped
	 * character, so "\{" becomes "{".
	 */
	private static final Pattern ESCAPE_PATTERN = Pattern.compile("(\\\\([{}\\\\]{1}))");

	public static class Placeholder
	{
		private String name;
		private int index;

		public Placeholder(String name, int index)
		{
			this.name = name;
			this.index = index;
		}

		public String getName()
		{
			return name;
		}

		public int getIndex()
		{
			return index;
		}
	}

	public PlaceholderTemplate(String expression)
	{
		if (expression == null)
			throw new IllegalArgumentException("Input expression cannot be null");
		this.expression = expression;
		SortedMap<Integer, Placeholder> _placeholders = new TreeMap<>();
		char[] chars = expression.toCharArray();
		StringBuilder urlEncoded = new StringBuilder(chars.length);
		int[] indexes = { -1, -1 };
		int lastEnd = 0, charCount;

		// indexes[1] starts at -1, so the first search begins at 0. Each later search begins just
		// after the previous closing brace.
		while ((indexes = findPlaceholder(chars, indexes[1] + 1)) != null) {
			if (indexes.length < 2 || indexes[0] >= indexes[1])
				throw ApiException.create(9821, new Object[] { expression });

			urlEncoded.append(unescapeSegment(chars, lastEnd, indexes[0] - lastEnd));
			charCount = urlEncoded.length();
			// The key is the plainText position of the last character before the placeholder, or
			// -1 when the placeholder leads, plus the number of placeholders before it. Example:
			// "a{x}b" gives plainText "ab" and key 0; "{x}{y}" gives keys -1 and 0.
			_placeholders.put(charCount - 1 + _placeholders.size(), parsePlaceholder(
					new String(chars, indexes[0] + 1, indexes[1] - (indexes[0] + 1))));
			lastEnd = indexes[1] + 1;
		}
		urlEncoded.append(unescapeSegment(chars, lastEnd, chars.length - lastEnd));
		this.plainText = urlEncoded.toString();
		this.placeholders = Collections.unmodifiableSortedMap(_placeholders);
	}

	protected String unescapeSegment(char[] chars, int start, int length)
	{
		Matcher matcher = ESCAPE_PATTERN.matcher(new String(chars, start, length));
		return matcher.replaceAll("$2");
	}

	/**
	 * Finds the next unescaped pair of curly braces starting at the given
	 * position.
	 * 
	 * @return start and end index of the braces, or <code>null</code> if none
	 *         is found
	 */
	protected int[] findPlaceholder(char[] chars, int start)
	{
		int[] indexes = { -1, -1 };
		boolean escaped = false;
		for (int i = start; i < chars.length; i++)
			if (escaped)
				escaped = false;
			else
				switch (chars[i]) {
				case '\\':
					escaped = true;
					break;
				case '{':
					indexes[0] = i;
					break;
				case '}':
					if (indexes[0] != -1) {
						indexes[1] = i;
						return indexes;
					}
				}
		return null;
	}

	/**
	 * Without "[n]" the index is 0, which render treats like 1. An explicit index is 1-based and
	 * must be at least 1. Only the first escape level is removed from the name.
	 */
	protected Placeholder parsePlaceholder(String s)
	{
		Matcher matcher = PLACEHOLDER_PATTERN.matcher(s);
		if (matcher.matches()) {
			String name = matcher.group(1);
			int index = 0;
			if (matcher.group(3) != null)
				if ((index = Integer.parseInt(matcher.group(3))) < 1)
					throw ApiException.create(9821, new Object[] { expression });
			// Lowercased because render looks up replacement names in lower case, which makes
			// matching case-insensitive.
			name = ESCAPE_PATTERN.matcher(name).replaceAll("$2").toLowerCase();
			return new Placeholder(name, index);
		}
		throw ApiException.create(9821, new Object[] { expression });
	}

	public Collection<Placeholder> getPlaceholders()
	{
		return placeholders.values();
	}

	public String render(Map<String, String[]> replacements)
	{
		StringBuilder urlEncoded = new StringBuilder();
		int lastEnd = 0, before = 0;
		char[] unescaped = plainText.toCharArray();
		Map<String, String[]> toLower = new HashMap<>();
		for (Map.Entry<String, String[]> replacement : replacements.entrySet())
			toLower.put(replacement.getKey().toLowerCase(), replacement.getValue());

		for (Map.Entry<Integer, Placeholder> placeholder : placeholders.entrySet()) {
			Placeholder p = placeholder.getValue();
			String[] replacement = toLower.get(p.getName());
			if (replacement == null || replacement.length < Math.max(p.getIndex(), 1))
				throw ApiException.create(9822, new Object[] { p.getName(), expression });
			// Copies plainText up to and including the character at the key less the placeholders
			// before it. A key of -1 therefore inserts before any text.
			int at = placeholder.getKey() - before++;
			urlEncoded.append(unescaped, lastEnd, at + 1 - lastEnd);
			urlEncoded.append(replacement[p.getIndex() == 0 ? 0 : p.getIndex() - 1]);
			lastEnd = at + 1;
		}

		if (lastEnd < unescaped.length)
			urlEncoded.append(unescaped, lastEnd, unescaped.length - lastEnd);

		String plainText = urlEncoded.toString();
		// Text between the first "BASE64(" and the last ")" is Base64-encoded, and the wrapper is
		// dropped. Example: "a BASE64(u:p) b" becomes "a " + encode("u:p") + " b". Only one such
		// span is handled.
		int last = plainText.lastIndexOf(")");
		int b64idx = last == -1 ? last : plainText.indexOf("BASE64(");
		if (b64idx != -1 && b64idx < last) {
			urlEncoded.setLength(0);
			urlEncoded.append(plainText.subSequence(0, b64idx));
			urlEncoded.append(Base64Codec.encode(plainText.substring(b64idx + 7, last)));
			urlEncoded.append(plainText.substring(last + 1));
			plainText = urlEncoded.toString();
		}
		return plainText;
	}

	@Override
	public String toString()
	{
		return expression;
	}
}
