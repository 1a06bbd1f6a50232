package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The converters of the code pages a connection uses, by CCSID number (such as "500" or "1208")
 * or by Java charset name, keeping the most recently used ones.
 */
public class CodePageTable {

  /** Supplies the converter of a code page name ahead of the built-in table; null when it has none. */
  public interface Provider {
    CharConverter getConverter(String name) throws DrdaException;
  }

  /** CCSIDs whose Java charset is not named Cp followed by the number (at least 3 digits). */
  private static final Map<String, String> CHARSETS = Map.ofEntries(
      Map.entry("1208", "UTF-8"), Map.entry("1200", "UTF-16BE"), Map.entry("13488", "UTF-16BE"),
      Map.entry("17584", "UTF-16BE"), Map.entry("819", "ISO-8859-1"), Map.entry("367", "US-ASCII"),
      Map.entry("1383", "GB2312"), Map.entry("1386", "GBK"), Map.entry("1392", "GB18030"),
      Map.entry("954", "EUC-JP"), Map.entry("970", "EUC-KR"), Map.entry("5348", "windows-1252"));

  private final Provider provider;
  private final Map<String, CharConverter> cache;

  public CodePageTable(int capacity, Provider provider) {
    this.provider = provider;
    this.cache = new LinkedHashMap<>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, CharConverter> eldest) {
        return size() > capacity;
      }
    };
  }

  /** The converter of the code page; an unknown one throws DrdaException 6024. */
  public synchronized CharConverter getConverter(String name) throws DrdaException {
    CharConverter converter = cache.get(name);
    if (converter == null) {
      converter = provider == null ? null : provider.getConverter(name);
      if (converter == null) {
        String charset = CHARSETS.get(name);
        converter = CharConverter.forName(charset != null ? charset
            : !name.isEmpty() && name.chars().allMatch(Character::isDigit) ? String.format("Cp%03d", Integer.parseInt(name)) : name, null);
      }
      cache.put(name, converter);
    }
    return converter;
  }
}
