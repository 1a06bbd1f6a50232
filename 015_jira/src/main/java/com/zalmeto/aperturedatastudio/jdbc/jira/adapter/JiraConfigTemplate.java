/*
 * Builds the single shared table of Jira driver connection properties. The private constructor
 * registers each property once, in a fixed order, on the template inherited from TemplateBase, and
 * the static instance field holds the only object this class creates. Each add call gives a long
 * property name, a short alias and a numeric code, then a default value. It then gives either a
 * min/max pair or a list of allowed string values, and last an optional value handler. The public
 * constants hold those defaults, limits and names so other code can read them without going
 * through the template.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.props.PropertyConstants;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.props.TemplateBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.ValueHandler;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.BinarySizeDefaults;

import java.net.URI;

/**
 * This class encapsulates the configuration parameters
 */
public class JiraConfigTemplate extends TemplateBase {

  /** the default value for the array normalization threshold value */
  public static final int arrayNormalizationThresholdDefault = 12;
  /** the default value for CompressMap */
  public static final int compressMapDefaultSize = 10240;
  /**
   * Passed as the lower bound for several entries below, including some whose default is a string
   * or null rather than an integer.
   */
  public static final int minimumZero = 0;

  /** the maximum value for CompressMap */
  public static final int compressMapMaxSize = 100 * 1024 * 1024;

  /**
   * Same text as the Config entry's name in the constructor, which uses the literal rather than
   * this constant, so a rename must change both.
   */
  public static final String configName = "Config";

  public static final String includeValue = "Include";

  public static final String stripValue = "Strip";

  public static final String defaultBinarySizeName = "DefaultBinarySize";
  /**
   * Size defaults are a factor string, not a number; the binary and varchar entries each pass it
   * with an integer range and the BinarySizeDefaults handler.
   */
  public static final String defaultBinarySizeFactor = "1.5x";

  public static final String defaultVarcharSizeName = "DefaultVarcharSize";
  public static final String defaultVarcharSizeFactor = "1.5x";

  public static final String excludeValue = "Exclude";

  public static final String detectBinaryName = "DetectBinary";
  public static final boolean defaultTrue = true;
  public static final boolean defaultFalse = false;

  /** the default value for flatten array base */
  public static final int flattenArrayBaseDefault = 1;
  public static final int zeroOrdinal = 0;
  public static final int oneOrdinal = 1;

  public static final String upperValue = "Upper";

  public static final boolean identifierCaseDefault = false;

  public static final String jsonRootName = "JSONRoot";

  public static final String jsonTypeName = "JSONType";
  public static final String jsonValue = "JSON";
  public static final String longVarcharValue = "LongVarchar";
  public static final String varcharValue = "Varchar";

  /**
   * These indexes match positions in jsonTypeValues (0 JSON, 1 LongVarchar, 2 Varchar), so
   * reordering that array breaks them.
   */
  public static final int jsonTypeIndex = 0;
  public static final int longVarcharTypeIndex = 1;
  public static final int varcharTypeIndex = 2;

  public static final String[] jsonTypeValues = { jsonValue, longVarcharValue,
      varcharValue };

  public static final String jsonTypeDefault = jsonValue;

  /**
   * The default suffix is a single underscore, registered with bounds 0 and 5.
   */
  public static final String keywordConflictSuffixValue = "_";
  public static final int keywordConflictSuffixMin = 0;
  public static final int keywordConflictSuffixMax = 5;

  public static final boolean localTablesDefault = false;

  public static final boolean persistMetaMapDefault = false;

  public static final boolean mapSystemColumnNamesDefault = false;

  public static final String maxBinarySizeName = "MaxBinarySize";
  public static final int maxBinarySizeDefault = 4000;
  public static final int maxBinarySizeMin = 1;

  public static final String maxVarcharSizeName = "MaxVarcharSize";
  public static final int maxVarcharSizeDefault = 4000;
  public static final int maxVarcharSizeMin = 1;

  public static final String minBinarySizeName = "MinBinarySize";
  public static final int minBinarySizeDefault = 1;
  public static final int minBinarySizeMin = 1;

  public static final String minVarcharSizeName = "MinVarcharSize";
  public static final int minVarcharSizeDefault = 64;
  public static final int minVarcharSizeMin = 1;

  public static final boolean showInternalTablesDefault = false;

  public static final String positionValue = "position";
  public static final int positionMin = 1;
  public static final int positionMax = 20;

  public static final String prettyPrintName = "PrettyPrint";
  public static final boolean prettyPrintDefault = true;

  public static final String noValue = "No";

  public static final String sampleName = "Sample";

  public static final int schemaDepthDefault = 100;
  public static final int schemaDepthMin = 0;
  public static final int schemaDepthMax = 100;

  /**
   * The default mixedValue equals the third element here; the array has five slots and the last
   * two are null.
   */
  public static final String[] schemaFormatValues = {
      "NormalizeAll", "Flatten", "Mixed", null, null };

  public static final String mixedValue = "Mixed";

  public static final boolean useTzTypesDefault = false;

  public static final String specialCharStripValue = "Strip";

  public static final int subtractTablesMin = 0;
  public static final int subtractTablesMax = 10240;

  public static final String tableName = "Table";

  public static final String thresholdName = "Threshold";
  public static final double thresholdMin = 0.0d;
  /**
   * thresholdMin doubles as the default, so the Threshold entry starts at 0.0.
   */
  public static final double thresholdDefault = thresholdMin;
  public static final double thresholdMax = 100.0d;

  public static final boolean uppercaseIdentifiersDefault = true;

  public static final boolean useIntegrationNamesDefault = true;

  public static final String useTzTypesName = "UseTZTypes";

  /** alternate catalog support - default to false */
  public static final boolean enableCatalogSupportDefault = false;

  /**
   * the singleton instance of the JDBC specific configuration properties
   */
  public static final JiraConfigTemplate instance = new JiraConfigTemplate();

  /**
   * Private, so instance is the only object; everything below runs once, during class
   * initialization, before any caller can read instance.
   */
  private JiraConfigTemplate() {
    // TemplateBase receives the JiraLocal class name as a string, and every add below goes through
    // getTemplate(), so the template must exist once this call returns.
    super( "com.zalmeto.aperturedatastudio.jdbc.jira.JiraLocal" );
    // Integer defaults are boxed with Integer.valueOf; here the default is 12, with bounds 0 and
    // Integer.MAX_VALUE.
    getTemplate().add("ArrayNormalizationThreshold", "art", 72, Integer.valueOf(arrayNormalizationThresholdDefault), minimumZero, Integer.MAX_VALUE, null);
    // The upper bound works out to 100 * 1024 * 1024 = 104,857,600, with a default of 10240.
    getTemplate().add("CompressMap", "csm", 74, Integer.valueOf(compressMapDefaultSize), minimumZero, compressMapMaxSize, null);
    // The nulls are cast to URI and ValueHandler so Java selects the intended add overload; an
    // uncast null could match more than one overload and fail to compile.
    getTemplate().add("Config", "cfg", 79, (URI)null, (ValueHandler)null );
    // includeOptions, stripOptions, excludeOptions and the other option arrays are inherited
    // rather than declared here, and list the allowed values for these string-valued entries.
    getTemplate().add("CustomPrefix", "cpx", 75, includeValue, includeOptions, null);
    // The (Object)null cast selects the overload that takes an Object default and a min/max pair,
    // here 0 to Integer.MAX_VALUE.
    getTemplate().add("CustomPrefixName", "cpxn", 75, (Object)null, minimumZero, Integer.MAX_VALUE, (ValueHandler)null);
    // Among the entries that take an options list, only this one passes a handler; the rest pass
    // null.
    getTemplate().add("CustomSuffix", "csx", 75, stripValue, stripOptions, PropertyConstants.customSuffixHandler);
    // Both size-default entries share BinarySizeDefaults.INSTANCE as their handler.
    getTemplate().add(defaultBinarySizeName, "dfbs", 74, defaultBinarySizeFactor, minimumZero, Integer.MAX_VALUE, BinarySizeDefaults.INSTANCE);
    getTemplate().add(defaultVarcharSizeName, "dfvs", 74, defaultVarcharSizeFactor, minimumZero, Integer.MAX_VALUE, BinarySizeDefaults.INSTANCE);
    getTemplate().add("DeletedRowsBehavior", "drb", 75, excludeValue, excludeOptions, null);
    getTemplate().add(detectBinaryName, "dbin", 75, Boolean.valueOf(defaultTrue), null);
    getTemplate().add("EnableCatalogSupport", "ecs", 75, Boolean.valueOf(enableCatalogSupportDefault), null);
    // Bounds are 0 and oneOrdinal (1) with a default of 1, so the base is either 0 or 1.
    getTemplate().add("FlattenArrayBase", "fab", 79, Integer.valueOf(flattenArrayBaseDefault), minimumZero, oneOrdinal, null);
    getTemplate().add("IdentifierCase", "idc", 75, upperValue, identifierCaseOptions, null);
    // JSONColumns and LegacyVirtualKeys both take identifierCaseDefault (false) as their default,
    // while IdentifierCase itself defaults to the string upperValue.
    getTemplate().add("JSONColumns", "jcs", 79, Boolean.valueOf(identifierCaseDefault), null);
    getTemplate().add(jsonRootName, "jr", 72, (Object)null, minimumZero, Integer.MAX_VALUE, (ValueHandler)null);
    // The default JSON is element 0 of jsonTypeValues, matching jsonTypeIndex.
    getTemplate().add(jsonTypeName, "jt", 75, jsonTypeDefault, jsonTypeValues, null);
    getTemplate().add("KeywordConflictSuffix", "kcs", 75, keywordConflictSuffixValue, keywordConflictSuffixMin, keywordConflictSuffixMax, null);
    getTemplate().add("LegacyVirtualKeys", "lvk", 78, Boolean.valueOf(identifierCaseDefault), null);
    getTemplate().add("LocalTables", "ltb", 75, Boolean.valueOf(localTablesDefault), null);
    getTemplate().add( "MapSystemColumnNames", "mscn", 75, Boolean.valueOf( mapSystemColumnNamesDefault ), null );
    getTemplate().add(maxBinarySizeName, "mxbs", 74, Integer.valueOf(maxBinarySizeDefault), maxBinarySizeMin, Integer.MAX_VALUE, null);
    getTemplate().add(maxVarcharSizeName, "mxvs", 74, Integer.valueOf(maxVarcharSizeDefault), maxVarcharSizeMin, Integer.MAX_VALUE, null);
    getTemplate().add(minBinarySizeName, "mnbs", 74, Integer.valueOf(minBinarySizeDefault), minBinarySizeMin, Integer.MAX_VALUE, null);
    getTemplate().add(minVarcharSizeName, "mnvs", 74, Integer.valueOf(minVarcharSizeDefault), minVarcharSizeMin, Integer.MAX_VALUE, null);
    getTemplate().add("PersistMetaMap", "pmap", 75, Boolean.valueOf(persistMetaMapDefault), null);
    // The default text is "position", registered with bounds 1 and 20.
    getTemplate().add("PositionName", "posn", 75, positionValue, positionMin, positionMax, null);
    getTemplate().add(prettyPrintName, "pp", 74, Boolean.valueOf(defaultTrue), null);
    getTemplate().add("QualifyNormalizedNames", "qnn", 74, noValue, qualifyNamesOptions, null);
    getTemplate().add(sampleName, "su", 72, (Object)null, minimumZero, Integer.MAX_VALUE, (ValueHandler)null);
    // The default of 100 equals schemaDepthMax, with bounds 0 to 100.
    getTemplate().add("SchemaDepth", "snd", 74, Integer.valueOf(schemaDepthDefault), schemaDepthMin, schemaDepthMax, null);
    getTemplate().add("SchemaFormat", "sfmt", 74, mixedValue, schemaFormatValues, null);
    getTemplate().add("ShowInternalTables", "sit", 72, Boolean.valueOf(showInternalTablesDefault), null);
    getTemplate().add("SpecialCharBehavior", "scb", 75, specialCharStripValue, specialCharOptions, null);
    // Unlike the other null-default entries, this one gets a handler,
    // TemplateBase.Options.subtractListHandler, with bounds 0 to 10240.
    getTemplate().add("SubtractTables", "subt", 75, (Object)null, subtractTablesMin, subtractTablesMax, (ValueHandler)TemplateBase.Options.subtractListHandler);
    getTemplate().add(tableName, "tbl", 72, (Object)null, minimumZero, Integer.MAX_VALUE, (ValueHandler)null);
   // Passed as a Double through the short overload the Boolean entries use: name, alias, code,
   // default and handler, with no bounds.
   getTemplate().add(thresholdName, "tth", 74, Double.valueOf(thresholdDefault), null);
    getTemplate().add("UppercaseIdentifiers", "uci", 75, Boolean.valueOf(uppercaseIdentifiersDefault), null);
    getTemplate().add("UseIntegrationNames", "uin", 75, Boolean.valueOf(useIntegrationNamesDefault), null);
    // UseTZTypes defaults to false through useTzTypesDefault and is the last entry registered.
    getTemplate().add(useTzTypesName, "extz", 74, Boolean.valueOf(useTzTypesDefault), null);

  }
}
