package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.parser.ReservedWords;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * SQL naming rules, and a utility to handle support same.
 *
 */
public class NameMapper
{
	private HashMap<String, String> reverseNames = new HashMap<>();
	private HashMap<String, String> names = new HashMap<>();
	private final boolean upperCase;
	private final String reservedSuffix;

	static public final int MAX_NAME_LENGTH = 128;

	/**
	 * The number of leading chars kept of each name segment when shortening a name.
	 */
	public static final int SUFFIX_LIMIT = 3;

	public NameMapper(boolean forceUpperCase, String reservedSuffix)
	{
		upperCase = forceUpperCase;
		this.reservedSuffix = reservedSuffix;
	}

	private static String sanitizeName(String owner, String reservedSuffix)
	{
		/*
		 * Strip invalid chars.
		 */
		String sqlName;
		int length = owner.length();
		int j = 0;
		StringBuilder buffer = new StringBuilder();

		// Leading chars that cannot start an identifier are dropped; after the first valid start
		// char, only identifier-part chars are kept.
		while (j < length)
		{
			char c = owner.charAt(j++);

			if (Character.isUnicodeIdentifierStart(c))
			{
				buffer.append(c);
				break;
			}
		}

		for (int i = j; i < length; ++i)
		{
			char c = owner.charAt(i);

			if (Character.isUnicodeIdentifierPart(c))
			{
				buffer.append(c);
			}
		}

		sqlName = buffer.toString();

		/*
		 * append a reservedSuffix if necessary
		 */
		if (ReservedWords.isReserved(sqlName))
		{
			sqlName += reservedSuffix;
		}

		/*
		 * Keep the name if nothing changed, else
		 * make it unique with a suffix derived from the original name.
		 */
		if (sqlName.equals(owner))
		{
			return owner;
		}
		// Any change, including an added reserved-word suffix, also appends "_" and a UUID derived
		// from the original name with '-' replaced by '_', so a changed name maps the same on each call.
		sqlName += "_" + UUID.nameUUIDFromBytes(owner.getBytes(StandardCharsets.UTF_8)).toString().replace('-', '_');
		return sqlName;
	}

	/**
	 * The first argument is the lookup key and the second its candidate mapped name; names and
	 * reverseNames are kept as inverses of each other.
	 */
	private String registerName(String sqlName, String nativeName)
	{
		String previous = reverseNames.get(nativeName);

		/*
		 * If the name is not unique, then append
		 * an underscore and an integer suffix.
		 */
		if (previous != null)
		{
			int i = 1;
			String newSqlName = null;

			// Numbering starts at _2 and takes the first free slot, e.g. with "P.T" and "P.T_2"
			// both taken the result is "P.T_3".
			while (null != reverseNames.get(newSqlName = nativeName + '_' + ++i))
			{
			}

			// Swap the names if necessary.
			if (sqlName.equals(nativeName))
			{
				names.put(sqlName, nativeName);
				reverseNames.put(nativeName, sqlName);
				names.put(previous, newSqlName);
				reverseNames.put(newSqlName, previous);
			}
			else
			{
				names.put(sqlName, newSqlName);
				reverseNames.put(newSqlName, sqlName);
			}
		}
		else
		{
			names.put(sqlName, nativeName);
			reverseNames.put(nativeName, sqlName);
		}
		return names.get(sqlName);
	}

	public void addFieldMapping(String packageName, String objectName, String fieldName)
	{
		addMapping(packageName, objectName, objectName, fieldName);
	}

	public void addMapping(String packageName, String objectName, String sqlObjectName, String fieldName)
	{
		/*
		 * The mapping tables contain the forward and
		 * reverse full names of packages, objects and fields.
		 */
		if (packageName == null)
		{
			packageName = "";
		}

		// The package is mapped first, so later object and field keys always find a package entry.
		if (getMappedName(packageName) == null)
		{
			String name = sanitizeName(packageName, reservedSuffix);

			if (upperCase)
			{
				name = name.toUpperCase();
			}
			registerName(packageName, name);
		}

		if (null != objectName)
		{
			String fullname = getMappedMember(packageName, objectName);

			if (fullname == null)
			{
				String sqlName = sanitizeName(sqlObjectName, reservedSuffix);

				if (upperCase)
				{
					sqlName = sqlName.toUpperCase();
				}
				fullname = packageName + '.' + sqlName;
				fullname = registerName(packageName + '.' + objectName, fullname);
			}

			if (null != fieldName)
			{
				String sqlFieldName = sanitizeName(fieldName, reservedSuffix);

				if (upperCase)
				{
					sqlFieldName = sqlFieldName.toUpperCase();
				}
				// getMappedAttribute reads only the text after the last dot of this value.
				registerName(packageName + '.' + objectName + '.' + fieldName, packageName + '.' + fullname + '.' + sqlFieldName);
			}
		}
	}

	public String getMappedAttribute(String packageName, String objectName, String fieldName)
	{
		String name = names.get(packageName + '.' +
			objectName + '.' + fieldName);
		if (name != null)
		{
			name = name.substring(name.lastIndexOf('.') + 1);
		}
		return name;
	}

	public String getMappedMember(String packageName, String objectName)
	{
		String name = names.get(packageName + '.' + objectName);
		if (name != null)
		{
			// Everything after the first dot is returned, which relies on the mapped package name
			// holding no dot.
			name = name.substring(name.indexOf('.') + 1);
		}
		return name;
	}

	public String getMappedName(String packageName)
	{
		return names.get(packageName);
	}

	public String getFullMappedName(String packageName, String objectName, String fieldName)
	{
		// The package must already be mapped.
		StringBuilder buf = new StringBuilder(getMappedName(packageName));

		buf.append('.');
		buf.append(getMappedMember(packageName, objectName));
		buf.append('.');
		buf.append(getMappedAttribute(packageName, objectName, fieldName));
		return buf.toString();
	}

	/**
	 * Returns a name, at most MAX_NAME_LENGTH chars long,
	 * that is not in the lookup set.
	 */
	public static String uniqueName(String packageName, HashSet<String> lookupMap)
	{
		String newName = packageName;

		if (packageName.length() > MAX_NAME_LENGTH)
		{
			newName = packageName.substring(0, MAX_NAME_LENGTH);
		}

		/*
		 * Terminate the loop, when an
		 * unused name is found.
		 */
		for (int j = 1;; ++j)
		{
			if (!lookupMap.contains(newName))
			{
				return newName;
			}
			String newPrefix = "_" + Integer.toString(j);

			// The base keeps shrinking so base plus suffix stays within MAX_NAME_LENGTH, e.g. a
			// 128-char base with "_1" is cut to 126 chars.
			if (packageName.length() + newPrefix.length() > MAX_NAME_LENGTH)
			{
				packageName = packageName.substring(0, MAX_NAME_LENGTH - newPrefix.length());
			}
			newName = packageName + newPrefix;
		}
	}

	public static String replaceUnderscorePrefix(String packageName, String newPrefix)
	{
		// A non-null name must be non-empty; a new prefix of "_" leaves the name as it is.
		if (null != packageName && !"_".equals(newPrefix) && packageName.charAt(0) == '_')
		{
			packageName = newPrefix + packageName.substring(1);
		}
		return packageName;
	}

	public static String shortenName(String newName)
	{
		// Try to remove from each token.
		String packageName = newName;
		String subNames[] = packageName.split("_");

		if (subNames.length > 1)
		{
			newName = packageName;

			/*
			 * truncate the names.
			 */
			for (int i = 0; i < subNames.length; ++i)
			{
				// Segments are cut to three chars one at a time from the left, returning as soon
				// as the rejoined name is under MAX_NAME_LENGTH, e.g. "customer_address" becomes
				// "cus_address" even though it was already short.
				if (subNames[i].length() > SUFFIX_LIMIT)
				{
					subNames[i] = subNames[i].substring(0, 3);
					newName = "";

					for (int j = 0; j < subNames.length; ++j)
					{
						newName += subNames[j];
						if (j + 1 < subNames.length)
						{
							newName += '_';
						}
					}

					if (newName.length() < MAX_NAME_LENGTH)
					{
						return newName;
					}
				}
			}
		}

		/*
		 * If we're still too big, then truncate
		 * from the left if possible.
		 */
		while (newName.length() > MAX_NAME_LENGTH)
		{
			do
			{
				/*
				 * Truncate from the left.
				 */
				newName = newName.substring(1);
			} while (1 != newName.length() && newName.charAt(0) == '_');
		}

		return newName;
	}
}
