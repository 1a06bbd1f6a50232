/*
 * Base metadata for named schema objects that keeps a native name and a normalized name. The
 * constructor derives the normalized name from the native one, uppercasing it when the uppercase
 * flag is set. The useNative flag then selects which of the two names getEffectiveName, toString
 * and compareTo use. setNormalizedName caps names at 128 characters. It first shortens
 * underscore-separated parts to 3 characters and, if that is not enough, drops leading characters.
 * The node also carries visibility, internal, editable and exportable flags, plus attribute name
 * constants used when reading and writing XML.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetadataBase;

/**
 * Metadata for database schema objects.
 */
public abstract class SchemaNode extends MetadataBase implements Comparable<SchemaNode>
	{
	static String revisionTag = "$Revision$";
	protected String nativeName;
	protected String normalizedName;
	/**
	 * True only when the node was built with a non-null native name; otherwise it stays false and
	 * normalizedName stays null.
	 */
	protected boolean useNative;
	public boolean enabled;
	public boolean exportable;
	public boolean editable;
	public final int MAX_NAME_LENGTH = 128;
	public final int ABBREVIATED_PART_LENGTH = 3;
	public boolean visible;
	public boolean internal;

	public static final String MAPPED_NAME = "mappedName";
	public static final String NATIVE_NAME = "nativeName";
	public static final String SIMPLE_NAME = "simpleName";
	public static final String VISIBLE = "visible";
	public static final String INTERNAL = "internal";
	public static final String NATIVE = "NATIVE";
	public static final String USER_DEFINED = "USER_DEFINED";
	public static final String MAPPED_SQL_TYPE = "mappedSqlType";
	public static final String MAPPED_LENGTH = "mappedLength";
	public static final String MAPPED_NATIVE_TYPE_NAME = "mappedNativeTypeName";
	public static final String NORMAL_BASE = "normalBase";
	public static final String TRUE_VALUE = "true";
	public static final String FALSE_VALUE = "false";

	protected boolean upperCase;

	public SchemaNode(String nativeName, boolean uppercase)
		{
		this.nativeName = nativeName;
		this.upperCase = uppercase;
		// With a null native name, getEffectiveName and toString return null.
		if (null != nativeName)
			{

			if (uppercase)
				{
				// The constructor assigns directly, so the 128-character cap in setNormalizedName
				// is not applied here.
				normalizedName = nativeName.toUpperCase();
				}
			else
				{
				normalizedName = nativeName;
				}

			// Default to native if nothing more is done
			useNative = true;
			}
		visible = true;
		editable = true;
		exportable = true;
		enabled = true;
		}

	public void setUseNative(boolean value)
		{
		useNative = value;
		}

	public String getNativeName()
		{
		return nativeName;
		}

	public void setNativeName(String nativeName, boolean newOwns)
		{
		this.nativeName = nativeName;
		// When newOwns is false, only the native name changes and the normalized name keeps its
		// old value.
		if (newOwns)
			{
			if (upperCase)
				{
				this.setNormalizedName(nativeName.toUpperCase());
				}
			else
				{
				this.setNormalizedName(nativeName);
				}
			}
		}

	public String getNormalizedName()
		{
		return normalizedName;
		}

	public void setNormalizedName(String normalizedName)
		{
		// Only names longer than 128 are shortened; a name of exactly 128 is kept.
		if (null != normalizedName && normalizedName.length() > MAX_NAME_LENGTH)
			{
			normalizedName = abbreviate(normalizedName);
			}
		this.normalizedName = normalizedName;
		}

	public void setNormalizedNameWith(String name, AbstractCloudAdapter inspector)
		{
		setNormalizedName(name);
		}

	protected static String replaceLeadingUnderscore(String name, String leadingUnderscoreReplacement)
		{
		if (null == name)
			return name;
		// A replacement of "_" leaves the name unchanged; any other replacement needs a non-empty
		// name, for example "_id" with "x" gives "xid".
		if (!"_".equals(leadingUnderscoreReplacement))
			{
			if (name.charAt(0) == '_')
				return leadingUnderscoreReplacement + name.substring(1);
			}
		return name;
		}

	private final String abbreviate(String name)
		{

		String result = name;
		// A name with no underscore yields one part and goes straight to the trimming loop.
		String[] parts = name.split("_");
		if (parts.length > 1)
			{
			for (int i = 0; i < parts.length; i++)
				{
				// Parts are cut one at a time, left to right, and the joined string is rebuilt
				// after each cut. For example, 40 parts of "abcdef" total 279 characters; after
				// all 40 cuts the result is 159, still too long, so the trimming loop below
				// removes characters from the front.
				if (parts[i].length() > ABBREVIATED_PART_LENGTH)
					{
					parts[i] = parts[i].substring(0, ABBREVIATED_PART_LENGTH);
					result = "";

					for (int j = 0; j < parts.length; j++)
						{
						result += parts[j];
						if (j + 1 < parts.length)
							result += "_";
						}
					// The test is strictly less than, so a joined result of exactly 128 goes on to
					// cut further parts.
					if (result.length() < MAX_NAME_LENGTH)
						return result;
					}
				}
			}

		// we get there if either we just had one part
		// or we could not truncate beyond certain length
		// so, just truncate, considering processing leading _
		while (result.length() > MAX_NAME_LENGTH)
			{
			result = result.substring(1);
			// Leading underscores are stripped after each removal, so the trimmed name does not
			// start with "_" unless only "_" is left. The result may end up shorter than 128.
			while (result.charAt(0) == '_' && 1 != result.length())
				{
				result = result.substring(1);
				}
			}
		return result;
		}

	@Override
	public String getEffectiveName()
		{
		return useNative ? nativeName : normalizedName;
		}

	public void setVisible(boolean visiblity /*true is visible*/)
		{
		this.visible = visiblity;
		}

	public boolean isVisible()
		{
		return visible;
		}

	public void setInternal(boolean boolValue)
		{
		internal = boolValue;
		}

	public boolean isInternal()
		{
		return internal;
		}

	/**
	 * Copies the normalized name and the flags, but not nativeName, useNative or upperCase.
	 */
	protected void copyBase(SchemaNode schemaNode)
		{
		this.normalizedName = schemaNode.normalizedName;
		this.enabled = schemaNode.enabled;
		this.exportable = schemaNode.exportable;
		this.editable = schemaNode.editable;
		this.visible = schemaNode.visible;
		this.internal = schemaNode.internal;
		}

	@Override
	public String toString()
		{
		return useNative ? nativeName : normalizedName;
		}

	@Override
	public int compareTo(SchemaNode another)
		{
		// Only this node's useNative flag decides which name pair is compared, and both names must
		// be non-null.
		if (useNative)
			{
			return this.nativeName.compareTo(another.getNativeName());
			}
		else
			{

			return this.normalizedName.compareTo(another.getNormalizedName());
			}

		}

	}
