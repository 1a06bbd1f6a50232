package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props;

import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.StringUtils;

import java.util.Arrays;

/**
 * Definition of a property: its name, choices, flags, type, value and limits.
 */
public class PropertyDefinition {

	@SuppressWarnings("unused")
	static String footprint = "$Revision$";

	/**
	 * Each flag is one bit, so flags combine with '|', e.g. FLAG_REQUIRED | FLAG_ADVANCED is 33.
	 */
	@SuppressWarnings("hiding") public static final int FLAG_REQUIRED = 1;
	@SuppressWarnings("hiding") public static final int FLAG_SECRET_OR_HIDDEN = 2;
	@SuppressWarnings("hiding") public static final int FLAG_FILE_PATH = 4;
	@SuppressWarnings("hiding") public static final int FLAG_ALLOW_EMPTY = 8;
	@SuppressWarnings("hiding") public static final int FLAG_DEPRECATED = 16;
	@SuppressWarnings("hiding") public static final int FLAG_ADVANCED = 32;
	@SuppressWarnings("hiding") public static final int FLAG_HIDDEN = 64;

	/**
	 * Constructor, with all properties of the definition.
	 * @param name Name of property.
	 * @param choicesString Choices this value can accept.
	 * @param flags Gives characteristics of property definition.
	 * @param resources Resources the description is looked up in.
	 * @param type The {@code PropertyType} of the value.
	 * @param value The value of the property.
	 * @param min Minimum of the property. May be {@code null}.
	 * @param max Maximum of the property. May be {@code null}.
	 * @param valueKind The kind of value this property expects.
	 */
	public PropertyDefinition(String name, String choicesString, int flags, PropertyResources resources, PropertyType type, Object value, Object min, Object max, PropertyValueKind valueKind)
	{
		this.name = name;
		this.choices = parseChoices(choicesString);
		this.description = resources.getString(this.name, null);
		this.type = type;
		this.minimum = min;
		this.maximum = max;
		this.valueKind = valueKind;

		if (value == null)
		{
			this.value = null;
		}
		else if (this.type == PropertyType.SECRET || this.type == PropertyType.STRING)
		{
			if (value instanceof char[]) this.value = this.type == PropertyType.SECRET ? (char[])value : new String((char[])value);
			else this.value = this.type == PropertyType.SECRET ? value.toString().toCharArray() : value.toString();
		}
		else
		{
			this.value = value;
		}

		// For the SECRET type the secret bit is set and the file-path bit is cleared, so isSecret
		// reports true and isFilePath reports false. For example, flags 7 become 3.
		if (type == PropertyType.SECRET)
		{
			flags = (flags | FLAG_SECRET_OR_HIDDEN) &~ FLAG_FILE_PATH;
		}

		this.flags = flags;
	}

	/**
	 * Splits choices into tokens made of letters, digits, '.' and '_'; any other character
	 * separates them. Example: "Yes, No | Auto" gives {"Yes", "No", "Auto"}. Returns null when
	 * there is no token, including for null or empty input.
	 */
	private static String[]
	parseChoices(String choicesString)
	{
		String[] returning = null;

		if (!StringUtils.isEmpty(choicesString))
		{
			StringBuilder builder = new StringBuilder();
			// The appended space makes the loop flush the final token.
			String trimmedString = choicesString.trim() + ' ';

			for (int i = 0, length = trimmedString.length(); i < length; ++i)
			{
				char c = trimmedString.charAt(i);
				if ((c >= 'a' && c <= 'z') ||
					(c >= 'A' && c <= 'Z') ||
					(c >= '0' && c <= '9') ||
					(c == '.' || c == '_')) builder.append(c);
				else if (builder.length() > 0)
				{
					if (returning == null)
					{
						returning = new String[] { builder.toString() };
					}
					else
					{
						returning = Arrays.copyOf(returning, returning.length + 1);
						returning[returning.length - 1] = builder.toString();
					}

					builder.setLength(0);
				}
			}
		}

		return returning;
	}

	/** The canonical name of this {@code PropertyDefinition}. */
	private final String name;

	/** The name of this {@code PropertyDefinition}. */
	public String getName()
	{
		return this.name;
	}

	/** The enumerated choices this property may take, if any. */
	private final String[] choices;

	/** True for case-insensitive match of property value to one of the choices. */
	public boolean hasChoice(String choice)
	{
		// A null choice, or a definition without choices, never matches.
		if (choice != null && choices != null)
		{
			for (String choiceName : choices)
			{
				if (choiceName.equalsIgnoreCase(choice)) return true;
			}
		}

		return false;
	}

	/** The enumerated choices this property may take, if any. */
	public String[]
	getChoices()
	{
		// Callers get a shared empty array rather than null.
		return choices == null ? EMPTY_CHOICES : choices;
	}

	private static final String[] EMPTY_CHOICES = new String[]{};

	/** The description of this {@code PropertyDefinition}. */
	private final String description;

	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Flags, each flag is a bit in an integer.
	 */
	private final int flags;

	/** True if this {@code PropertyDefinition} is required */
	public boolean isRequired()
	{
		return (this.flags & FLAG_REQUIRED) != 0;
	}

	/** True if this {@code PropertyDefinition} is a secret. (User should not see the value, and should not be shown it.). */
	public boolean isSecret()
	{
		return (this.flags & FLAG_SECRET_OR_HIDDEN) != 0;
	}

	/** True if this {@code PropertyDefinition} is a file. */
	public boolean isFilePath()
	{
		return (this.flags & FLAG_FILE_PATH) != 0;
	}

	/** True if this {@code PropertyDefinition} allows an empty value */
	public boolean allowsEmpty()
	{
		return (this.flags & FLAG_ALLOW_EMPTY) != 0;
	}

	/** True if this {@code PropertyDefinition} is deprecated */
	public boolean isDeprecated()
	{
		return (this.flags & FLAG_DEPRECATED) != 0;
	}

	/** True if this {@code PropertyDefinition} is 'advanced' */
	public boolean isAdvanced()
	{
		return (this.flags & FLAG_ADVANCED) != 0;
	}

	/** True if this {@code PropertyDefinition} should be visible to the UI/user */
	public boolean isVisible()
	{
		// isVisible and isHidden are exact opposites over FLAG_HIDDEN.
		return (this.flags & FLAG_HIDDEN) == 0;
	}

	/** True if this {@code PropertyDefinition} should be hidden from the UI/user */
	public boolean isHidden()
	{
		return (this.flags & FLAG_HIDDEN) != 0;
	}

	/** The type of this {@code PropertyDefinition}. */
	private final PropertyType type;

	public PropertyType getType()
	{
		return this.type;
	}

	/** The value of this {@code PropertyDefinition}, where supplied. */
	private final Object value;

	public Object getValue()
	{
		return this.value;
	}

	/** The kind of value this {@code PropertyDefinition} expects.*/
	private final PropertyValueKind valueKind;

	public PropertyValueKind getValueKind()
	{
		return this.valueKind;
	}

	/** The minimum value of this {@code PropertyDefinition}, where supplied. */
	private final Object minimum;

	public Object getMinimum()
	{
		return this.minimum;
	}

	/** The maximum value of this {@code PropertyDefinition}, where supplied. */
	private final Object maximum;

	public Object
	getMaximum()
	{
		return this.maximum;
	}
}
