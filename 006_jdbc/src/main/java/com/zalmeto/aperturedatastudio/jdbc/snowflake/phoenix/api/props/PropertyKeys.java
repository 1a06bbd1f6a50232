/*
 * Defines the connection property names and the allowed values for the enumerated ones. Each
 * values array is paired with int constants that give each value's position in that array, so code
 * can compare by index. DriverProperties implements this interface, which lets it and its
 * subclasses use the constants without qualification.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props;

public abstract interface PropertyKeys
{
  public static final String ArrayNormalizationThresholdKey = "ArrayNormalizationThreshold";
  public static final String CompressMapKey = "CompressMap";
  public static final String CustomPrefixKey = "CustomPrefix";
  public static final String StripOption = "Strip";
  public static final String IncludeOption = "Include";
  /**
   * StripOptionIndex and IncludeOptionIndex must match the order in this array; reordering the
   * array silently changes what each index means.
   */
  public static final String[] StripIncludeOptions = { "Strip", "Include" };
  public static final int StripOptionIndex = 0;
  public static final int IncludeOptionIndex = 1;
  public static final String CustomPrefixNameKey = "CustomPrefixName";
  public static final String CustomSuffixKey = "CustomSuffix";
  public static final String SuffixStripOption = "Strip";
  public static final String SuffixIncludeOption = "Include";
  /**
   * Same values and order as StripIncludeOptions, but declared as a separate array with its own
   * index constants, so the two sets must be kept in step by hand.
   */
  public static final String[] SuffixOptions = { "Strip", "Include" };
  public static final int SuffixStripIndex = 0;
  public static final int SuffixIncludeIndex = 1;
  public static final String DeletedRowsBehaviorKey = "DeletedRowsBehavior";
  public static final String DeletedRowsIncludeOption = "Include";
  public static final String DeletedRowsExcludeOption = "Exclude";
  /**
   * The order here is reversed from the Strip and Include arrays: Include is index 0 here but
   * index 1 there, so an index from one family must not be used with another.
   */
  public static final String[] DeletedRowsOptions = { "Include", "Exclude" };
  public static final int DeletedRowsIncludeIndex = 0;
  public static final int DeletedRowsExcludeIndex = 1;
  public static final String EnableCatalogSupportKey = "EnableCatalogSupport";
  public static final String FlattenArrayBaseKey = "FlattenArrayBase";
  public static final String IdentifierCaseKey = "IdentifierCase";
  public static final String UpperCaseOption = "Upper";
  public static final String LowerCaseOption = "Lower";
  /**
   * Upper is index 0 and Lower is index 1.
   */
  public static final String[] IdentifierCaseOptions = { "Upper", "Lower" };
  public static final int UpperCaseIndex = 0;
  public static final int LowerCaseIndex = 1;
  public static final String JsonColumnsKey = "JSONColumns";
  public static final String KeywordConflictSuffixKey = "KeywordConflictSuffix";
  public static final String LegacyVirtualKeysKey = "LegacyVirtualKeys";
  public static final String LocalTablesKey = "LocalTables";
  public static final String MapSystemColumnNamesKey = "MapSystemColumnNames";
  public static final String PersistMetaMapKey = "PersistMetaMap";
  public static final String PositionNameKey = "PositionName";
  public static final String QualifyNormalizedNamesKey = "QualifyNormalizedNames";
  public static final String NoOption = "No";
  public static final String TableOption = "Table";
  public static final String FullPathOption = "FullPath";
  /**
   * These are the allowed SchemaDepth values: No is 0, Table is 1 and FullPath is 2. The key
   * itself is declared just below the array.
   */
  public static final String[] SchemaDepthOptions = { "No", "Table", "FullPath" };
  public static final int NoIndex = 0;
  public static final int TableIndex = 1;
  public static final int FullPathIndex = 2;
  public static final String SchemaDepthKey = "SchemaDepth";
  public static final String SchemaFormatKey = "SchemaFormat";

  public static final String NormalizeAllOption = "NormalizeAll";

  public static final String FlattenOption = "Flatten";

  public static final String MixedOption = "Mixed";

  public static final String NormalizeNonFrozenOption = "NormalizeNonFrozen";

  public static final String NormalizeNoneOption = "NormalizeNone";
  /**
   * Five modes, indexed 0 through 4 in the order listed. The index constants below must follow any
   * change to this array.
   */
  public static final String[] NormalizationModeOptions = { "NormalizeAll", "Flatten", "Mixed", "NormalizeNonFrozen", "NormalizeNone" };
  public static final int NormalizeAllIndex = 0;
  public static final int FlattenIndex = 1;
  public static final int MixedIndex = 2;
  public static final int NormalizeNonFrozenIndex = 3;
  public static final int NormalizeNoneIndex = 4;
  public static final String ShowInternalTablesKey = "ShowInternalTables";
  public static final String SpecialCharBehaviorKey = "SpecialCharBehavior";
  public static final String SpecialCharStripOption = "Strip";
  public static final String SpecialCharIncludeOption = "Include";
  public static final String SpecialCharReplaceOption = "Replace";
  /**
   * Strip, Include and Replace map to 0, 1 and 2. The same strings appear in other value families,
   * so a string alone does not tell which property it belongs to.
   */
  public static final String[] SpecialCharBehaviorOptions = { "Strip", "Include", "Replace" };
  public static final int SpecialCharStripIndex = 0;
  public static final int SpecialCharIncludeIndex = 1;
  public static final int SpecialCharReplaceIndex = 2;
  public static final String SubtractTablesKey = "SubtractTables";
  public static final String UppercaseIdentifiersKey = "UppercaseIdentifiers";
  public static final String UseIntegrationNamesKey = "UseIntegrationNames";
}
