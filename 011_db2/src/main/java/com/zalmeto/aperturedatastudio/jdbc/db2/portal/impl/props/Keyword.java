/*
 * Describes one connection keyword: name, aliases, label, type, a value with default and fallback,
 * a validator and bit flags. The constructor normalises everything once: the alias string is split
 * into tokens, the label is resolved from the name, a STRING or SECRET value is converted, and a
 * SECRET keyword drops two flags. All fields are final and only getters follow.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.props;

import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.StringUtils;

import java.util.Arrays;

public class Keyword {
  static String footprint = "$Revision$";
  public static final int FLAG_1 = 0x1;
  public static final int FLAG_2 = 0x2;
  public static final int FLAG_4 = 0x4;
  public static final int FLAG_8 = 0x8;
  public static final int FLAG_16 = 0x10;
  public static final int FLAG_32 = 0x20;
  public static final int FLAG_64 = 0x40;

  private final String name;
  private final String[] aliases;
  private final String label;
  private final KeywordType type;
  private final Object value;
  private final Object defaultValue;
  private final Object fallbackValue;
  private final KeywordValidator validator;
  private final int flags;

  public Keyword(String name, String aliases, int flags, LabelResolver labelResolver,
                 KeywordType type, Object value,
                 Object defaultValue, Object fallbackValue,
                 KeywordValidator validator) {
    this.name = name;
    this.aliases = split(aliases);
    this.label = labelResolver.getLabel(this.name, null);
    this.type = type;
    this.defaultValue = defaultValue;
    this.fallbackValue = fallbackValue;
    this.validator = validator;

    if (value == null)
      this.value = null;
    else if (this.type == KeywordType.SECRET || this.type == KeywordType.STRING) {
      // SECRET values end up as char[] and STRING values as String whatever form was passed: a
      // char[] for STRING becomes a new String, any other object for SECRET becomes the chars of
      // its toString.
      if (value instanceof char[])
        this.value = (this.type == KeywordType.SECRET ? (char[]) value : new String((char[]) value));
      else
        this.value = (this.type == KeywordType.SECRET ? value.toString().toCharArray() : value.toString());
    } else {
      // Other types keep the object as passed.
      this.value = value;
    }

    // Secret keywords never keep FLAG_2 and FLAG_4
    if (type == KeywordType.SECRET)
      flags = flags & ~0x6;
    this.flags = flags;
  }

  /**
   * Splits on every character except ASCII letters, digits, '.' and '_', dropping empty tokens;
   * "a, b.c  d" gives {a, b.c, d}. The appended space flushes the last token. Returns null when
   * there are no tokens; getAliases replaces that with an empty array.
   */
  private static String[] split(String value) {
    String[] aliases = null;
    if (!StringUtils.isEmpty(value)) {
      StringBuilder buf = new StringBuilder();
      value = value.trim() + ' ';
      int n = value.length();
      for (int i = 0; i < n; i++) {
        char c = value.charAt(i);
        if ((c >= 'a' && c <= 'z')
            || (c >= 'A' && c <= 'Z')
            || (c >= '0' && c <= '9')
            || c == '.' || c == '_') {
          buf.append(c);
          continue;
        } else if (buf.length() > 0) {
          if (aliases == null)
            aliases = new String[]{buf.toString()};
          else {
            // Grows the array by one per token.
            aliases = Arrays.copyOf(aliases, aliases.length + 1);
            aliases[aliases.length - 1] = buf.toString();
          }
          buf.setLength(0);
        }
      }
    }
    return aliases;
  }

  public String getName() {
    return name;
  }

  /**
   * Compares case-insensitively against the aliases only, not the keyword's own name.
   */
  public boolean isAlias(String value) {
    if (value == null || aliases == null)
      return false;
    for (String alias : aliases) {
      if (alias.equalsIgnoreCase(value))
        return true;
    }
    return false;
  }

  public String[] getAliases() {
    return aliases == null ? EMPTY_ALIASES : aliases;
  }

  private static final String[] EMPTY_ALIASES = new String[0];

  public String getLabel() {
    return label;
  }

  public boolean isFlag1() {
    return (flags & FLAG_1) != 0;
  }

  public boolean isFlag2() {
    return (flags & FLAG_2) != 0;
  }

  public boolean isFlag4() {
    return (flags & FLAG_4) != 0;
  }

  public boolean isFlag8() {
    return (flags & FLAG_8) != 0;
  }

  public boolean isFlag16() {
    return (flags & FLAG_16) != 0;
  }

  public boolean isFlag32() {
    return (flags & FLAG_32) != 0;
  }

  public boolean isNotFlag64() {
    return (flags & FLAG_64) == 0;
  }

  public boolean isFlag64() {
    return (flags & FLAG_64) != 0;
  }

  public KeywordType getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public KeywordValidator getValidator() {
    return validator;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public Object getFallbackValue() {
    return fallbackValue;
  }
}
