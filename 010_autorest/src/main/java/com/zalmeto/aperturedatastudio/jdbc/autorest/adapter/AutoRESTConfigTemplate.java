package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.props.JsonHelper;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.props.PendingItem;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.PropertyValidator;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.Validators;

import java.net.URI;

/**
 * Silences unused warnings; many public names, defaults and bounds declared here are never read by
 * this class itself.
 */
@SuppressWarnings("unused")
public class AutoRESTConfigTemplate extends JsonHelper
{
    /**
     * Default ArrayNormalizationThreshold option value
     */
    public static final int ARRAY_NORMALIZATION_THRESHOLD_DEFAULT = 12;

    /**
     * Default CompressMap option value
     */
    public static final int COMPRESS_MAP_DEFAULT = 10 << 10;

	/**
	 * Required minimum value of ArrayNormalizationThreshold (inclusive)
	 */
	public static final int ARRAY_NORMALIZATION_THRESHOLD_MIN = 0;

	/**
	 * Maximum value of CompressMap (inclusive)
	 */
	public static final int COMPRESS_MAP_MAX = 100 << 20;

	/**
	 * Option name for Config
	 */
	public static final String CONFIG = "Config";

	/**
	 * Actions that can be configured in the CustomPrefix option
	 */
	public static final String INCLUDE = "Include";

	/**
	 * Actions that can be configured in the CustomSuffix and specialCharBehavior
	 * options.
	 */
	public static final String STRIP = "Strip";

	/**
	 * Option name for DefaultBinarySize
	 */
	public static final String DEFAULT_BINARY_SIZE = "DefaultBinarySize";

	/**
	 * DefaultBinarySize option default value
	 */
	public static final String DEFAULT_BINARY_SIZE_DEFAULT = "1.5x";

	/**
	 * Option name for DefaultVarcharSize
	 */
	public static final String DEFAULT_VARCHAR_SIZE = "DefaultVarcharSize";

	/**
	 * DefaultVarcharSize option default value
	 */
	public static final String DEFAULT_VARCHAR_SIZE_DEFAULT = "1.5x";

	/**
	 * Actions that can be configured in the DeletedRowsBehaviour option.
	 */
	public static final String EXCLUDE = "Exclude";

	/**
	 * Option name for DetectBinary
	 */
	public static final String DETECT_BINARY = "DetectBinary";

	/**
	 * DetectBinary option default value
	 */
	public static final boolean DETECT_BINARY_DEFAULT = true;

	/**
	 * EnableCatalogSupport option default value
	 */
	public static final boolean ENABLE_CATALOG_SUPPORT_DEFAULT = false;

	/**
	 * Default FlattenArrayBase option value
	 */
	public static final int FLATTEN_ARRAY_BASE_DEFAULT = 1;

	/**
	 * Required minimum value of FlattenArrayBase (inclusive)
	 */
	public static final int FLATTEN_ARRAY_BASE_MIN = 0;

	/**
	 * Maximum value of FlattenArrayBase (inclusive)
	 */
	public static final int FLATTEN_ARRAY_BASE_MAX = 1;

	/**
	 * Actions that can be configured in the identifierCase option.
	 */
	public static final String UPPER = "Upper";

    /**
     * Default JSONColumns option value
     */
    public static final boolean JSON_COLUMNS_DEFAULT = false;

    /**
     * Option name for JSONRoot
     */
    public static final String JSON_ROOT = "JSONRoot";

    /**
     * Option name for JSONType
     */
    public static final String JSON_TYPE = "JSONType";

    /**
     * Actions that can be configured in the jsonType option.
     */
    public static final String JSON = "JSON";

    /**
     * Values that can be configured in the JSONType option.
     */
    public static final String LONG_VARCHAR = "LongVarchar";

    /**
     * Values that can be configured in the JSONType option.
     */
    public static final String VARCHAR = "Varchar";

    /**
     * Indexes of the JSONType option values
     */
    public static final int JSON_TYPE_INDEX_JSON = 0;
    /**
     * These indexes must match positions in JSON_TYPES: JSON is 0, LONG_VARCHAR is 1, VARCHAR is
     * 2. Reordering the array without updating them breaks lookups by index.
     */
    public static final int JSON_TYPE_INDEX_LONG_VARCHAR = 1;
    public static final int JSON_TYPE_INDEX_VARCHAR = 2;

    /**
     * JSONType option values
     */
    public static final String[] JSON_TYPES = { JSON, LONG_VARCHAR, VARCHAR };

    /**
     * JSONType option default value
     */
    public static final String JSON_TYPE_DEFAULT = JSON;

	/**
	 * Default KeywordConflictSuffix option value
	 */
	public static final String KEYWORD_CONFLICT_SUFFIX_DEFAULT = "_";

	/**
	 * Required minimum value of KeywordConflictSuffix length (inclusive)
	 */
	public static final int KEYWORD_CONFLICT_SUFFIX_MIN = 0;

	/**
	 * Maximum value of KeywordConflictSuffix length (inclusive)
	 */
	public static final int KEYWORD_CONFLICT_SUFFIX_MAX = 5;

	/**
	 * Option default value for LegacyVirtualKeys
	 */
	public static final boolean LEGACY_VIRTUAL_KEYS_DEFAULT = false;

	/**
	 * Option default value for LocalTables
	 */
	public static final boolean LOCAL_TABLES_DEFAULT = false;

	/**
	 * Option default value for MapSystemColumnNames
	 */
	public static final boolean MAP_SYSTEM_COLUMN_NAMES_DEFAULT = false;

	/**
	 * Option name for MaxBinarySize
	 */
	public static final String MAX_BINARY_SIZE = "MaxBinarySize";

	/**
	 * Required minimum value of MaxBinarySize (inclusive)
	 */
	public static final int MAX_BINARY_SIZE_MIN = 1;

	/**
	 * MaxBinarySize option default value
	 */
	public static final int MAX_BINARY_SIZE_DEFAULT = 4000;

	/**
	 * Option name for MaxVarcharSize
	 */
	public static final String MAX_VARCHAR_SIZE = "MaxVarcharSize";

	/**
	 * Required minimum value of MaxVarcharSize (inclusive)
	 */
	public static final int MAX_VARCHAR_SIZE_MIN = 1;

	/**
	 * MaxVarcharSize option default value
	 */
	public static final int MAX_VARCHAR_SIZE_DEFAULT = 4000;

	/**
	 * Option name for MinBinarySize
	 */
	public static final String MIN_BINARY_SIZE = "MinBinarySize";

	/**
	 * Required minimum value of MinBinarySize (inclusive)
	 */
	public static final int MIN_BINARY_SIZE_MIN = 1;

	/**
	 * MinBinarySize option default value
	 */
	public static final int MIN_BINARY_SIZE_DEFAULT = 1;

	/**
	 * Option name for MinVarcharSize
	 */
	public static final String MIN_VARCHAR_SIZE = "MinVarcharSize";

	/**
	 * Required minimum value of MinVarcharSize (inclusive)
	 */
	public static final int MIN_VARCHAR_SIZE_MIN = 1;

	/**
	 * MinVarcharSize option default value
	 */
	public static final int MIN_VARCHAR_SIZE_DEFAULT = 64;

	/**
	 * Option default value for PersistMetaMap
	 */
	public static final boolean PERSIST_META_MAP_DEFAULT = false;

	/**
	 * Default PositionName option value
	 */
	public static final String POSITION_NAME_DEFAULT = "position";

	/**
	 * Minimum value for PositionName option (inclusive)
	 */
	public static final int POSITION_NAME_MIN = 1;

	/**
	 * Maximum value for PositionName option (inclusive)
	 */
	public static final int POSITION_NAME_MAX = 20;

    /**
     * Option name for PrettyPrint
     */
    public static final String PRETTY_PRINT = "PrettyPrint";

    /**
     * Default PrettyPrint option value
     */
    public static final boolean PRETTY_PRINT_DEFAULT = true;

	/**
	 * Default qualifyNormalizedNames option value.
	 */
	public static final String QUALIFY_NORMALIZED_NAMES_DEFAULT = "No";

	/**
	 * Option name for RESTConfigFile
	 */
	public static final String REST_CONFIG_FILE = "RESTConfigFile";

	/**
	 * Option name for RESTSamplePath
	 */
	public static final String REST_SAMPLE_PATH = "RESTSamplePath";

	/**
	 * Option name for Sample
	 */
	public static final String SAMPLE = "Sample";

    /**
     * Default SchemaDepth option value
     */
    public static final int SCHEMA_DEPTH_DEFAULT = 100;

	/**
	 * Required minimum value of SchemaDepth (inclusive)
	 */
	public static final int SCHEMA_DEPTH_MIN = 0;

	/**
	 * Maximum value of SchemaDepth (inclusive)
	 */
	public static final int SCHEMA_DEPTH_MAX = 100;

	/**
	 * SchemaFormat option values
	 */
	public static final String[] SCHEMA_FORMATS = { "NormalizeAll", "Flatten", "Mixed", null, null };

	/**
	 * Default SchemaFormat option value
	 */
	public static final String SCHEMA_FORMAT_DEFAULT = "Mixed";

	/**
	 * Option default value for ShowInternalTables
	 */
	public static final boolean SHOW_INTERNAL_TABLES_DEFAULT = true;

	/**
	 * SpecialCharBehavior option default value
	 */
	public static final String SPECIAL_CHAR_BEHAVIOR_DEFAULT = STRIP;

	/**
	 * Required minimum number of views in subtractTables array (inclusive)
	 */
	public static final int SUBTRACT_TABLES_MIN = 0;

	/**
	 * Maximum number of views in subtractTables array (inclusive)
	 */
	public static final int SUBTRACT_TABLES_MAX = 10 << 10;

	/**
	 * Option name for Table
	 */
	public static final String TABLE = "Table";

	/**
	 * Option name for Threshold
	 */
	public static final String THRESHOLD = "Threshold";
	
	/**
	 * Minimum value for Threshold
	 */
	public static final double THRESHOLD_MIN = 0.0;
	
	/**
	 * Default Threshold option value
	 */
	public static final double THRESHOLD_DEFAULT = 0.0;
	
	/**
	 * Maximum value for Threshold
	 */
	public static final double THRESHOLD_MAX = 100.0;

	/**
	 * Default UppercaseIdentifiers option value.
	 */
	public static final boolean UPPERCASE_IDENTIFIERS_DEFAULT = true;

	/**
	 * Default UseIntegrationNames option value
	 */
	public static final boolean USE_INTEGRATION_NAMES_DEFAULT = true;

	/**
	 * Option name for UseTZTypes
	 */
	public static final String USE_TZ_TYPES = "UseTZTypes";

	/**
	 * Default UseTZTypes option value
	 */
	public static final boolean USE_TZ_TYPES_DEFAULT = false;

	/**
	 *  Holds the singleton instance.
	 */
	public static final AutoRESTConfigTemplate INSTANCE = new AutoRESTConfigTemplate();

	/**
	 * Configuration properties template helper constructor.
	 */
	private AutoRESTConfigTemplate()
	{
		// The owner class is named by a plain string, so renaming or moving that class leaves this
		// value stale with no compile error.
		super("com.zalmeto.aperturedatastudio.jdbc.autorest.AutoRESTLocal");

		// Each add registers an option by full name and a short alias. Bounded options pass an
		// inclusive minimum and maximum; Integer.MAX_VALUE leaves the upper end open.
		getTemplate().add("ArrayNormalizationThreshold", "art", 78,
				ARRAY_NORMALIZATION_THRESHOLD_DEFAULT, ARRAY_NORMALIZATION_THRESHOLD_MIN, Integer.MAX_VALUE, null);
		// Range 0 to 100 << 20 = 104,857,600 inclusive; default 10 << 10 = 10,240.
		getTemplate().add("CompressMap", "csm", 74, COMPRESS_MAP_DEFAULT, 0, COMPRESS_MAP_MAX, null);
		// The casts pick the URI overload of add for a null default.
		getTemplate().add(CONFIG, "cfg", 103, (URI) null, (PropertyValidator) ConfigOptionValidator.INSTANCE);
		// INCLUDE_VALIDATOR and the other unqualified *_VALIDATOR names are not declared in this
		// file and there is no static import, so they are inherited through JsonHelper.
		getTemplate().add("CustomPrefix", "cpx", 75, INCLUDE, INCLUDE_VALIDATOR, null);
		// A null default with bounds 0 to Integer.MAX_VALUE; the (Object) cast picks the bounded
		// overload, as for JSONRoot and Table.
		getTemplate().add("CustomPrefixName", "cpxn", 75, (Object) null, 0, Integer.MAX_VALUE, (PropertyValidator) null);
		// CustomSuffix is the only entry with two validators: the inherited STRIP_VALIDATOR and
		// PendingItem.STRIP_VALIDATOR.
		getTemplate().add("CustomSuffix", "csx", 75, STRIP, STRIP_VALIDATOR, PendingItem.STRIP_VALIDATOR);
		// The default is the string "1.5x", not a number, so the 0 to Integer.MAX_VALUE range
		// alone does not describe valid input; Validators.DEFAULT_SIZE also checks it.
		// DefaultVarcharSize repeats this.
		getTemplate().add(DEFAULT_BINARY_SIZE, "dfbs", 66, DEFAULT_BINARY_SIZE_DEFAULT, 0, Integer.MAX_VALUE, Validators.DEFAULT_SIZE);
		getTemplate().add(DEFAULT_VARCHAR_SIZE, "dfvs", 66, DEFAULT_VARCHAR_SIZE_DEFAULT, 0, Integer.MAX_VALUE, Validators.DEFAULT_SIZE);
		getTemplate().add("DeletedRowsBehavior", "drb", 75, EXCLUDE, EXCLUDE_VALIDATOR, null);
		getTemplate().add(DETECT_BINARY, "dbin", 67, DETECT_BINARY_DEFAULT, null);
		getTemplate().add("EnableCatalogSupport", "ecs", 75, ENABLE_CATALOG_SUPPORT_DEFAULT, null);
		// Only 0 and 1 are accepted; the default is 1.
		getTemplate().add("FlattenArrayBase", "fab", 79, FLATTEN_ARRAY_BASE_DEFAULT, FLATTEN_ARRAY_BASE_MIN, FLATTEN_ARRAY_BASE_MAX, null);
		getTemplate().add("IdentifierCase", "idc", 75, UPPER, UPPER_VALIDATOR, null);
		getTemplate().add("JSONColumns", "jcs", 79, JSON_COLUMNS_DEFAULT, null);
		getTemplate().add(JSON_ROOT, "jr", 98, (Object) null, 0, Integer.MAX_VALUE, (PropertyValidator) null);
		// JSON_TYPES and SCHEMA_FORMATS are arrays, not compile-time constants, so they are
		// assigned in declaration order. Both are declared above INSTANCE and are therefore set
		// when this constructor runs; moving INSTANCE above them would pass null here. The default
		// JSON sits at JSON_TYPE_INDEX_JSON.
		getTemplate().add(JSON_TYPE, "jt", 67, JSON_TYPE_DEFAULT, JSON_TYPES, null);
		// The 0 to 5 bounds apply to the suffix length; 0 permits an empty suffix. The default "_"
		// has length 1.
		getTemplate().add("KeywordConflictSuffix", "kcs", 67, KEYWORD_CONFLICT_SUFFIX_DEFAULT, KEYWORD_CONFLICT_SUFFIX_MIN, KEYWORD_CONFLICT_SUFFIX_MAX, null);
		getTemplate().add("LegacyVirtualKeys", "lvk", 78, LEGACY_VIRTUAL_KEYS_DEFAULT, null);
		getTemplate().add("LocalTables", "ltb", 75, LOCAL_TABLES_DEFAULT, null);
		getTemplate().add("MapSystemColumnNames", "mscn", 75, MAP_SYSTEM_COLUMN_NAMES_DEFAULT, null);
		// Size defaults sit inside their ranges: MaxBinarySize and MaxVarcharSize 4000,
		// MinBinarySize 1, MinVarcharSize 64, each with a minimum of 1 and no upper bound.
		getTemplate().add(MAX_BINARY_SIZE, "mxbs", 66, MAX_BINARY_SIZE_DEFAULT, MAX_BINARY_SIZE_MIN, Integer.MAX_VALUE, null);
		getTemplate().add(MAX_VARCHAR_SIZE, "mxvs", 66, MAX_VARCHAR_SIZE_DEFAULT, MAX_VARCHAR_SIZE_MIN, Integer.MAX_VALUE, null);
		getTemplate().add(MIN_BINARY_SIZE, "mnbs", 66, MIN_BINARY_SIZE_DEFAULT, MIN_BINARY_SIZE_MIN, Integer.MAX_VALUE, null);
		getTemplate().add(MIN_VARCHAR_SIZE, "mnvs", 66, MIN_VARCHAR_SIZE_DEFAULT, MIN_VARCHAR_SIZE_MIN, Integer.MAX_VALUE, null);
		getTemplate().add("PersistMetaMap", "pmap", 75, PERSIST_META_MAP_DEFAULT, null);
		// The default "position" is 8 characters, inside the 1 to 20 bounds.
		getTemplate().add("PositionName", "posn", 67, POSITION_NAME_DEFAULT, POSITION_NAME_MIN, POSITION_NAME_MAX, null);
		getTemplate().add(PRETTY_PRINT, "pp", 74, PRETTY_PRINT_DEFAULT, null);
		// Defaults to the string "No", checked by the inherited NO_VALIDATOR.
		getTemplate().add("QualifyNormalizedNames", "qnn", 98, QUALIFY_NORMALIZED_NAMES_DEFAULT, NO_VALIDATOR, null);
		// Shares ConfigOptionValidator with Config above.
		getTemplate().add(REST_CONFIG_FILE, "rcf", 72, (URI) null, (PropertyValidator) ConfigOptionValidator.INSTANCE);
		// RESTSamplePath and Sample both validate with SampleURIValidator.
		getTemplate().add(REST_SAMPLE_PATH, "rsp", 72, (URI) null, (PropertyValidator) SampleURIValidator.INSTANCE);
		getTemplate().add(SAMPLE, "su", 103, (URI) null, (PropertyValidator) SampleURIValidator.INSTANCE);
		// Range 0 to 100 inclusive; the default equals the maximum.
		getTemplate().add("SchemaDepth", "snd", 74, SCHEMA_DEPTH_DEFAULT, SCHEMA_DEPTH_MIN, SCHEMA_DEPTH_MAX, null);
		getTemplate().add("SchemaFormat", "sfmt", 74, SCHEMA_FORMAT_DEFAULT, SCHEMA_FORMATS, null);
		getTemplate().add("ShowInternalTables", "sit", 64, SHOW_INTERNAL_TABLES_DEFAULT, null);
		// SPECIAL_CHAR_BEHAVIOR_DEFAULT is STRIP, the same "Strip" value CustomSuffix defaults to.
		getTemplate().add("SpecialCharBehavior", "scb", 67, SPECIAL_CHAR_BEHAVIOR_DEFAULT, SPECIAL_CHAR_VALIDATOR, null);
		// Bounds the number of entries, 0 to 10 << 10 = 10,240; TableValidator.SUBTRACT checks
		// them further.
		getTemplate().add("SubtractTables", "subt", 75, (Object) null, SUBTRACT_TABLES_MIN, SUBTRACT_TABLES_MAX, (PropertyValidator) TableValidator.SUBTRACT);
		getTemplate().add(TABLE, "tbl", 98, (Object) null, 0, Integer.MAX_VALUE, (PropertyValidator) null);
		// Double option registered with a default of 0.0 only.
		getTemplate().add(THRESHOLD, "tth", 66, THRESHOLD_DEFAULT, null);
		getTemplate().add("UppercaseIdentifiers", "uci", 67, UPPERCASE_IDENTIFIERS_DEFAULT, null);
		getTemplate().add("UseIntegrationNames", "uin", 75, USE_INTEGRATION_NAMES_DEFAULT, null);
		getTemplate().add(USE_TZ_TYPES, "extz", 74, USE_TZ_TYPES_DEFAULT, null);
	}
}
