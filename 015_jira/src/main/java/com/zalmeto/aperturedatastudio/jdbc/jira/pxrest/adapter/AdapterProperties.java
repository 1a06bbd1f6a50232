package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.props.CommonProperties;

/*
 * All the properties that are valid options for this adapter.
 */
public interface AdapterProperties extends CommonProperties {

    /** Configuration Source.*/
    String CONFIG = "Config";

    /**
     * Like all constants in an interface, these are implicitly public static final; the string
     * values are the property names themselves. The *_ID constants below are indexes into
     * TYPE_OPTIONS and SCHEMA_FORMAT_OPTIONS, so each array's order must stay in step with its
     * IDs.
     */
    String DEFAULT_BINARY_SIZE = "DefaultBinarySize";
    String DEFAULT_VARCHAR_SIZE = "DefaultVarcharSize";
    String DETECT_BINARY = "DetectBinary";

    /** JSON root property. */
    String JSON_ROOT = "JSONRoot";
    /** JSON type property. */
    String JSON_TYPE = "JSONType";

    /** JSON text type option. */
    String JSON = "JSON";
    /** LongVarchar text type option. */
    String LONG_VARCHAR = "LongVarchar";
    /** Varchar text type option. */
    String VARCHAR = "Varchar";
    /** The different text type options.*/
    String[] TYPE_OPTIONS = {JSON, LONG_VARCHAR, VARCHAR};
    /** Index of JSON in the text type options. */
    int JSON_TYPE_ID = 0;
    /** Index of LongVarchar in the text type options. */
    int LONG_VARCHAR_TYPE_ID = 1;
    /** Index of Varchar in the text type options. */
    int VARCHAR_TYPE_ID = 2;

    /** Property holding the keyword conflict suffix. */
    String KEYWORD_CONFLICT_SUFFIX = "KeywordConflictSuffix";

    /** Maximum binary size. */
    String MAX_BINARY_SIZE = "MaxBinarySize";
    /** Maximum character size. */
    String MAX_VARCHAR_SIZE = "MaxVarcharSize";
    /** Minimum binary size. */
    String MIN_BINARY_SIZE = "MinBinarySize";
    /** Minimum character size. */
    String MIN_VARCHAR_SIZE = "MinVarcharSize";

    /** Pretty print JSON requests. */
    String PRETTY_PRINT = "PrettyPrint";
    /** Sample property. */
    String SAMPLE = "Sample";
    /** Schema format key. */
    String SCHEMA_FORMAT = "SchemaFormat";
    /** Schema Normalize All.*/
    String NORMALIZE_ALL = "NormalizeAll";
    /** Schema Flatten.*/
    String FLATTEN = "Flatten";
    /** Schema Mixed.*/
    String MIXED = "Mixed";
    /** Schema Normalize Non Frozen.*/
    String NORMALIZE_NON_FROZEN = "NormalizeNonFrozen";
    /** Schema Normalize None.*/
    String NORMALIZE_NONE = "NormalizeNone";

    /** Different options available for schema format.*/
    String[] SCHEMA_FORMAT_OPTIONS = {NORMALIZE_ALL, FLATTEN, MIXED, NORMALIZE_NON_FROZEN, NORMALIZE_NONE};
    /** ID to represent Normalize All.*/
    int NORMALIZE_ALL_ID = 0;
    /** ID to represent Flatten.*/
    int FLATTEN_ID = 1;
    /** ID to represent Mixed.*/
    int MIXED_ID = 2;
    /** ID to represent Normalize Non Frozen.*/
    int NORMALIZE_NON_FROZEN_ID = 3;
    /** ID to represent Normalize None.*/
    int NORMALIZE_NONE_ID = 4;

    /** Show internal tables. */
    String SHOW_INTERNAL_TABLES = "ShowInternalTables";
    /** Table property. */
    String TABLE = "Table";
    /** Threshold property. */
    String THRESHOLD = "Threshold";
    /** Use Database integration names. */
    String USE_INTEGRATION_NAMES = "UseIntegrationNames";
    /** Use TZ types */
    String USE_TZ_TYPES = "UseTZTypes";
}
