package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props;

/**
 * Holds property names for connection options and the allowed values of enumerated options. Each
 * *_OPTIONS array lists the choices, and each *_INDEX constant gives a choice's position in its
 * array; for example, SCHEMA_FORMAT_OPTIONS[SCHEMA_FORMAT_MIXED_INDEX] is "Mixed". PropertyConfig
 * implements this interface to inherit the names.
 */
public interface PropertyKeys {

    String ARRAY_NORMALIZATION_THRESHOLD = "ArrayNormalizationThreshold";

    String COMPRESS_MAP = "CompressMap";

    String CUSTOM_PREFIX = "CustomPrefix";
    String CUSTOM_PREFIX_STRIP = "Strip";
    String CUSTOM_PREFIX_INCLUDE = "Include";
    /**
     * The index constants below must match this array order, with Strip at 0 and Include at 1;
     * reordering the array without updating them makes lookups return the wrong choice.
     */
    String[] CUSTOM_PREFIX_OPTIONS = { CUSTOM_PREFIX_STRIP, CUSTOM_PREFIX_INCLUDE };
    int CUSTOM_PREFIX_STRIP_INDEX = 0;
    int CUSTOM_PREFIX_INCLUDE_INDEX = 1;
    String CUSTOM_PREFIX_NAME = "CustomPrefixName";

    String CUSTOM_SUFFIX = "CustomSuffix";
    String CUSTOM_SUFFIX_STRIP = "Strip";
    String CUSTOM_SUFFIX_INCLUDE = "Include";
    /**
     * Holds the same strings as CUSTOM_PREFIX_OPTIONS but is a separate array, and its indexes
     * mirror its own order.
     */
    String[] CUSTOM_SUFFIX_OPTIONS = { CUSTOM_SUFFIX_STRIP, CUSTOM_SUFFIX_INCLUDE };
    int CUSTOM_SUFFIX_STRIP_INDEX = 0;
    int CUSTOM_SUFFIX_INCLUDE_INDEX = 1;

    String DELETED_ROWS_BEHAVIOR = "DeletedRowsBehavior";
    String DELETED_ROWS_INCLUDE = "Include";
    String DELETED_ROWS_EXCLUDE = "Exclude";
    /**
     * "Include" is at 0 and "Exclude" at 1. These strings also appear in the prefix and suffix
     * options, so a value alone does not show which option it came from.
     */
    String[] DELETED_ROWS_OPTIONS = { DELETED_ROWS_INCLUDE, DELETED_ROWS_EXCLUDE };
    int DELETED_ROWS_INCLUDE_INDEX = 0;
    int DELETED_ROWS_EXCLUDE_INDEX = 1;

    String ENABLE_CATALOG_SUPPORT = "EnableCatalogSupport";

    String FLATTEN_ARRAY_BASE = "FlattenArrayBase";

    String IDENTIFIER_CASE = "IdentifierCase";
    String IDENTIFIER_CASE_UPPER = "Upper";
    String IDENTIFIER_CASE_LOWER = "Lower";
    String[] IDENTIFIER_CASE_OPTIONS = { IDENTIFIER_CASE_UPPER, IDENTIFIER_CASE_LOWER };
    int IDENTIFIER_CASE_UPPER_INDEX = 0;
    int IDENTIFIER_CASE_LOWER_INDEX = 1;

    String JSON_COLUMNS = "JSONColumns";

    String KEYWORD_CONFLICT_SUFFIX = "KeywordConflictSuffix";

    String LEGACY_VIRTUAL_KEYS = "LegacyVirtualKeys";
    String LOCAL_TABLES = "LocalTables";

    String MAP_SYSTEM_COLUMN_NAMES = "MapSystemColumnNames";

    String PERSIST_META_MAP = "PersistMetaMap";
    String POSITION_NAME = "PositionName";

    String QUALIFY_NORMALIZED_NAMES = "QualifyNormalizedNames";

    /**
     * The schema depth choices are declared before the SCHEMA_DEPTH name itself; indexes 0 to 2
     * follow SCHEMA_DEPTH_OPTIONS order.
     */
    String SCHEMA_DEPTH_NO = "No";
    String SCHEMA_DEPTH_TABLE = "Table";
    String SCHEMA_DEPTH_FULL_PATH = "FullPath";
    String[] SCHEMA_DEPTH_OPTIONS = { SCHEMA_DEPTH_NO, SCHEMA_DEPTH_TABLE, SCHEMA_DEPTH_FULL_PATH };
    int SCHEMA_DEPTH_NO_INDEX = 0;
    int SCHEMA_DEPTH_TABLE_INDEX = 1;
    int SCHEMA_DEPTH_FULL_PATH_INDEX = 2;
    String SCHEMA_DEPTH = "SchemaDepth";

    String SCHEMA_FORMAT = "SchemaFormat";
    String SCHEMA_FORMAT_NORMALIZE_ALL = "NormalizeAll";
    String SCHEMA_FORMAT_FLATTEN = "Flatten";
    String SCHEMA_FORMAT_MIXED = "Mixed";
    String SCHEMA_FORMAT_NORMALIZE_NON_FROZEN = "NormalizeNonFrozen";
    String SCHEMA_FORMAT_NORMALIZE_NONE = "NormalizeNone";

    /**
     * Five choices indexed 0 to 4 below; for example, index 3 is "NormalizeNonFrozen".
     */
    String[] SCHEMA_FORMAT_OPTIONS = { SCHEMA_FORMAT_NORMALIZE_ALL, SCHEMA_FORMAT_FLATTEN, SCHEMA_FORMAT_MIXED,
            SCHEMA_FORMAT_NORMALIZE_NON_FROZEN, SCHEMA_FORMAT_NORMALIZE_NONE };
    int SCHEMA_FORMAT_NORMALIZE_ALL_INDEX = 0;
    int SCHEMA_FORMAT_FLATTEN_INDEX = 1;
    int SCHEMA_FORMAT_MIXED_INDEX = 2;
    int SCHEMA_FORMAT_NORMALIZE_NON_FROZEN_INDEX = 3;
    int SCHEMA_FORMAT_NORMALIZE_NONE_INDEX = 4;

    String SHOW_INTERNAL_TABLES = "ShowInternalTables";

    String SPECIAL_CHAR_BEHAVIOR = "SpecialCharBehavior";
    String SPECIAL_CHAR_STRIP = "Strip";
    String SPECIAL_CHAR_INCLUDE = "Include";
    String SPECIAL_CHAR_REPLACE = "Replace";
    /**
     * Three choices: "Strip" at 0, "Include" at 1, "Replace" at 2.
     */
    String[] SPECIAL_CHAR_OPTIONS = { SPECIAL_CHAR_STRIP, SPECIAL_CHAR_INCLUDE, SPECIAL_CHAR_REPLACE };
    int SPECIAL_CHAR_STRIP_INDEX = 0;
    int SPECIAL_CHAR_INCLUDE_INDEX = 1;
    int SPECIAL_CHAR_REPLACE_INDEX = 2;

    String SUBTRACT_TABLES = "SubtractTables";

    String UPPERCASE_IDENTIFIERS = "UppercaseIdentifiers";
    String USE_INTEGRATION_NAMES = "UseIntegrationNames";
}
