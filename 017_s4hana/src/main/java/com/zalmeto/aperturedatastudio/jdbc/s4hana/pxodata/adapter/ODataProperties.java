package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.props.DriverPropertyNames;

/**
 * Keys of the driver properties understood by the OData adapter.
 */
public interface ODataProperties extends DriverPropertyNames {
    /** List of OData services. */
    public final static String SERVICE_LIST = "ServiceList";

    /** Path of the services relative to the service root. */
    public final static String SERVICE_RELATIVE_PATH = "ServiceRelativePath";

    /** Path used for service discovery. */
    public final static String SERVICE_DISCOVERY_PATH = "ServiceDiscoveryPath";

    /** Whether to provide generated key metadata. */
    public final static String GENERATED_KEYS = "GeneratedKeys";

    /** Maximum size to use as a character column size. */
    public final static String MAX_VARCHAR_SIZE = "MaxVarcharSize";

    /** Maximum size to use as a binary column size. */
    public final static String MAX_BINARY_SIZE = "MaxBinarySize";

    /** Scale to use for decimals if the server does not advertise a value. */
    public final static String DEFAULT_DECIMAL_SCALE = "DefaultDecimalScale";

    /** Precision to use for decimals if the server does not advertise a value. */
    public final static String DEFAULT_DECIMAL_PRECISION = "DefaultDecimalPrecision";

    /** Scale to use for Datetime if the server does not advertise a value. */
    public final static String DEFAULT_DATETIME_SCALE = "DefaultDatetimeScale";

    /** Whether to use the names of the entity types. */
    public final static String USE_ENTITY_TYPE_NAMES = "UseEntityTypeNames";

    /** Name of the property for the minimum service version */
    public final static String MIN_SERVICE_VERSION = "MinServiceVersion";

    /** Name of the property for the maximum service version */
    public final static String MAX_SERVICE_VERSION = "MaxServiceVersion";

    /** Name of the property for the service version; one of the SERVICE_VERSION_VALUES */
    public final static String SERVICE_VERSION = "ServiceVersion";

    /**
     * Allowed values of SERVICE_VERSION.
     */
    public final static String LATEST = "Latest";
    public final static String ALL = "All";
    /**
     * The order of this array must match LATEST_INDEX and ALL_INDEX below. Reordering it changes
     * which value each index refers to.
     */
    public final static String[] SERVICE_VERSION_VALUES = { LATEST, ALL };
    public final static int LATEST_INDEX = 0;
    public final static int ALL_INDEX = 1;

    /** Collation mode controlling string comparisons; one of the COLLATION_MODE_VALUES */
    public final static String STRING_COLLATION_MODE = "StringCollationMode";
    /**
     * Allowed values of STRING_COLLATION_MODE.
     */
    public final static String MATCH = "Match";
    public final static String CASE_MATCH = "CaseMatch";
    public final static String NO_MATCH = "NoMatch";
    /**
     * Positions in this array must stay in step with MATCH_INDEX, CASE_MATCH_INDEX and
     * NO_MATCH_INDEX.
     */
    public final static String[] COLLATION_MODE_VALUES = { MATCH, CASE_MATCH, NO_MATCH };
    public final static int MATCH_INDEX = 0;
    public final static int CASE_MATCH_INDEX = 1;
    public final static int NO_MATCH_INDEX = 2;
}
