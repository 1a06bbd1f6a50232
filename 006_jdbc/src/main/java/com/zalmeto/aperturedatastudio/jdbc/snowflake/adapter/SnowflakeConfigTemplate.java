/*
 * Declares the Snowflake driver's connection properties once, in a singleton. The private
 * constructor passes a qualified name to DriverProperties and then registers each property on
 * getTemplate(). Each call gives a property name, a short key such as "art", a numeric argument
 * and a starting value. It then adds either an allowed range or a list of choices, and a
 * normalizer or null. The public constants hold those starting values, limits and choice strings
 * so other code can compare against the same values. All registration runs while INSTANCE is
 * initialised, so the template is complete before any caller can read it.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.DriverProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.ValueNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropsNormalizer;

public class SnowflakeConfigTemplate extends DriverProperties {
    public static final int DEFAULT_ARRAY_NORMALIZATION_THRESHOLD = 12;
    /**
     * 10 * 1024 = 10240, inside the CompressMap range of MIN_ZERO to MAX_COMPRESS_MAP_SIZE.
     */
    public static final int DEFAULT_COMPRESS_MAP_SIZE = 10 * 1024;
    public static final int MIN_ZERO = 0;
    /**
     * 100 * 1024 * 1024 = 104857600, the CompressMap upper bound; the product fits easily in an
     * int.
     */
    public static final int MAX_COMPRESS_MAP_SIZE = 100 * 1024 * 1024;
    public static final String INCLUDE = "Include";
    public static final String STRIP = "Strip";
    public static final String EXCLUDE = "Exclude";
    public static final boolean DEFAULT_ENABLE_CATALOG_SUPPORT = false;
    public static final int DEFAULT_FLATTEN_ARRAY_BASE = 1;
    public static final int DEFAULT_ZERO = 0;
    public static final int ONE = 1;
    public static final String UPPER = "Upper";
    public static final String INTEGER_FIELD_MAPPING_PROPERTY = "IntegerFieldMapping";
    public static final String BIG_INT = "BigInt";
    public static final String NUMERIC = "Numeric";
    public static final int ZERO_INDEX = 0;
    public static final int ONE_INDEX = 1;
    /**
     * Choice list for IntegerFieldMapping: index 0 (ZERO_INDEX) is BigInt and index 1 (ONE_INDEX)
     * is Numeric, which is also the default.
     */
    public static final String[] INTEGER_FIELD_MAPPING_VALUES = new String[] { BIG_INT, NUMERIC };
    public static final String DEFAULT_INTEGER_FIELD_MAPPING = NUMERIC;
    public static final boolean DEFAULT_JSON_COLUMNS = false;
    public static final int KEYWORD_CONFLICT_SUFFIX_MIN = 0;
    public static final int KEYWORD_CONFLICT_SUFFIX_LIMIT = 5;
    public static final boolean DEFAULT_LEGACY_VIRTUAL_KEYS = false;
    public static final boolean DEFAULT_LOCAL_TABLES = false;
    public static final boolean DEFAULT_MAP_SYSTEM_COLUMN_NAMES = false;
    public static final boolean DEFAULT_PERSIST_META_MAP = false;
    public static final String POSITION_NAME = "position";
    public static final int MIN_POSITION = 1;
    public static final int MAX_POSITION = 20;
    public static final String NO = "No";
    /**
     * Starts at the top of the SchemaDepth range, 0 to 100.
     */
    public static final int DEFAULT_SCHEMA_DEPTH = 100;
    public static final int MIN_SCHEMA_DEPTH = 0;
    public static final int MAX_SCHEMA_DEPTH = 100;
    public static final String MIXED = "Mixed";
    public static final boolean DEFAULT_SHOW_INTERNAL_TABLES = false;
    /**
     * Same text as STRIP; used as the SpecialCharBehavior starting value.
     */
    public static final String STRIP_SPECIAL_CHARS = "Strip";
    public static final int MIN_SUBTRACT_TABLES_SIZE = 0;
    /**
     * Passed as the upper bound of the SubtractTables range, so that property accepts 0 to 10240.
     */
    public static final int DEFAULT_SUBTRACT_TABLES_SIZE = 10 * 1024;
    public static final boolean ENABLED_FLAG = true;
    public static final boolean DEFAULT_USE_INTEGRATION_NAMES = false;

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private SnowflakeConfigTemplate() {
        super("com.zalmeto.aperturedatastudio.jdbc.snowflake.SnowflakeLocal");

        // Start 12 within 0 to Integer.MAX_VALUE (2147483647), so any non-negative int is
        // accepted.
        getTemplate().addRangedProperty("ArrayNormalizationThreshold", "art", 72,
                DEFAULT_ARRAY_NORMALIZATION_THRESHOLD, DEFAULT_ZERO, Integer.MAX_VALUE, null);
        getTemplate().addRangedProperty("CompressMap", "csm", 74,
                DEFAULT_COMPRESS_MAP_SIZE, MIN_ZERO, MAX_COMPRESS_MAP_SIZE, null);
        getTemplate().addChoiceProperty("CustomPrefix", "cpx", 75, INCLUDE, StripIncludeOptions, null);
        // No starting value; the (PropsNormalizer) cast gives the null argument a type, so the
        // call resolves to the overload taking a PropsNormalizer.
        getTemplate().addRangedProperty("CustomPrefixName", "cpxn", 75, null, DEFAULT_ZERO,
                Integer.MAX_VALUE, (PropsNormalizer) null);
        // Unlike the other choices, this one is forced to Strip by a ValueNormalizer.
        getTemplate().addChoiceProperty("CustomSuffix", "csx", 75, STRIP, SuffixOptions,
                new ValueNormalizer(STRIP));
        getTemplate().addChoiceProperty("DeletedRowsBehavior", "drb", 75, EXCLUDE, DeletedRowsOptions,
                null);
        getTemplate().addProperty("EnableCatalogSupport", "ecs", 75,
                DEFAULT_ENABLE_CATALOG_SUPPORT, null);
        // Range 0 to 1 with 1 as the start, so only the two values 0 and 1 pass.
        getTemplate().addRangedProperty("FlattenArrayBase", "fab", 79,
                DEFAULT_FLATTEN_ARRAY_BASE, DEFAULT_ZERO, ONE, null);
        getTemplate().addChoiceProperty("IdentifierCase", "idc", 75, UPPER, IdentifierCaseOptions, null);
        // Choices come from INTEGER_FIELD_MAPPING_VALUES, so changing that array changes what
        // IntegerFieldMapping accepts.
        getTemplate().addChoiceProperty(INTEGER_FIELD_MAPPING_PROPERTY, "ifm", 99,
                DEFAULT_INTEGER_FIELD_MAPPING, INTEGER_FIELD_MAPPING_VALUES, null);
        getTemplate().addProperty("JSONColumns", "jcs", 79, DEFAULT_JSON_COLUMNS, null);
        // No starting value; accepted range DEFAULT_ZERO to KEYWORD_CONFLICT_SUFFIX_LIMIT, that is
        // 0 to 5.
        getTemplate().addRangedProperty("KeywordConflictSuffix", "kcs", 75, null,
                DEFAULT_ZERO, KEYWORD_CONFLICT_SUFFIX_LIMIT, (PropsNormalizer) null);
        getTemplate().addProperty("LegacyVirtualKeys", "lvk", 78, DEFAULT_LEGACY_VIRTUAL_KEYS,
                null);
        getTemplate().addProperty("LocalTables", "ltb", 75, DEFAULT_LOCAL_TABLES, null);
        getTemplate().addProperty("MapSystemColumnNames", "mscn", 75, DEFAULT_MAP_SYSTEM_COLUMN_NAMES,
                null);
        getTemplate().addProperty("PersistMetaMap", "pmap", 75, DEFAULT_PERSIST_META_MAP, null);
        getTemplate().addRangedProperty("PositionName", "posn", 75, POSITION_NAME, MIN_POSITION,
                MAX_POSITION, null);
        getTemplate().addChoiceProperty("QualifyNormalizedNames", "qnn", 74, NO, SchemaDepthOptions, null);
        getTemplate().addRangedProperty("SchemaDepth", "snd", 74, DEFAULT_SCHEMA_DEPTH,
                MIN_SCHEMA_DEPTH, MAX_SCHEMA_DEPTH, null);
        getTemplate().addChoiceProperty("SchemaFormat", "sfmt", 74, MIXED, NormalizationModeOptions, null);
        getTemplate().addProperty("ShowInternalTables", "sit", 75, DEFAULT_SHOW_INTERNAL_TABLES,
                null);
        getTemplate().addChoiceProperty("SpecialCharBehavior", "scb", 75, STRIP_SPECIAL_CHARS,
                SpecialCharBehaviorOptions, null);
        // The only ranged property here with a non-null normalizer: it carries the shared
        // DriverProperties.NoOpNormalizer.instance.
        getTemplate().addRangedProperty("SubtractTables", "subt", 75, null, MIN_SUBTRACT_TABLES_SIZE,
                DEFAULT_SUBTRACT_TABLES_SIZE, (PropsNormalizer) DriverProperties.NoOpNormalizer.instance);
        // ENABLED_FLAG is true, making this the only boolean property in the template that starts
        // enabled.
        getTemplate().addProperty("UppercaseIdentifiers", "uci", 75, ENABLED_FLAG,
                null);
        getTemplate().addProperty("UseIntegrationNames", "uin", 75, DEFAULT_USE_INTEGRATION_NAMES,
                null);

    }
    /**
     * Declared after every other static field. Non-constant statics such as the
     * INTEGER_FIELD_MAPPING_VALUES array are then assigned before the constructor reads them.
     * Moved above that array, it would register a null choice list.
     */
    public static final SnowflakeConfigTemplate INSTANCE = new SnowflakeConfigTemplate();

}
