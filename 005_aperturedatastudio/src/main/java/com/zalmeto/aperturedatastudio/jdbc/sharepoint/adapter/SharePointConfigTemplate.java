/*
 * Defines the SharePoint connection options as one shared template. The private constructor
 * registers each option with the inherited template, giving it a name, a short alias, a number, a
 * default, and a range, a list of allowed values or a filter. The public constants below supply
 * those defaults, bounds and choice lists, and other classes read them too; the metadata enricher,
 * for example, looks up AuditColumnsKey and compares the result with AuditColumnsNone. Because the
 * constructor is private, INSTANCE is the only instance.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.props.ConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.props.PropertyFilters;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertyFilter;

public class SharePointConfigTemplate extends ConfigTemplate
{
    private SharePointConfigTemplate()
    {
        // Each option is added through getTemplate(), so the options are held by the object that
        // accessor returns rather than by fields of this class.
        super("com.zalmeto.aperturedatastudio.jdbc.sharepoint.SharePointLocal");

        // Integer options take the default, minimum and maximum in that order; here the default is
        // 12 and any non-negative int is allowed.
        getTemplate().addIntegerOption("ArrayNormalizationThreshold", "art", 72, ArrayNormalizationThresholdDefault, 0, Integer.MAX_VALUE, null);
        // AuditColumns defaults to "None". The enricher treats "None" in any letter case as
        // turning audit columns off and any other value as turning them on.
        getTemplate().addChoiceOption(AuditColumnsKey, "audc", 99, AuditColumnsNone, AuditColumnsValues, null);
        // The range is 0 to 100 * 1024 * 1024 = 104857600, with a default of 10240.
        getTemplate().addIntegerOption("CompressMap", "csm", 74, CompressMapDefault, CompressMapMin, CompressMapMax, null);
        // Choice lists such as CustomPrefixValues are not declared in this class and there are no
        // static imports, so they resolve to static fields inherited from ConfigTemplate.
        getTemplate().addChoiceOption("CustomPrefix", "cpx", 75, CustomPrefixInclude, CustomPrefixValues, null);
        getTemplate().addStringOption("CustomPrefixName", "cpxn", 75, null, 0, Integer.MAX_VALUE, null);
        // Only this option and SubtractTables pass a filter; every other option passes null.
        getTemplate().addChoiceOption("CustomSuffix", "csx", 75, CustomSuffixStrip, CustomSuffixValues, PropertyFilters.SuffixFilter);
        // Datetime scale ranges from 0 to 9 with a default of 0. The two decimal options below
        // allow 0 to 256, with defaults of 22 for precision and 10 for scale.
        getTemplate().addIntegerOption(DefaultDatetimeScaleKey, "ddts", 74, DefaultDatetimeScaleDefault, DefaultDatetimeScaleMin, DefaultDatetimeScaleMax, null);
        getTemplate().addIntegerOption(DefaultDecimalPrecisionKey, "ddp", 74, DefaultDecimalPrecisionDefault, DefaultDecimalPrecisionMin, DefaultDecimalPrecisionMax, null);
        getTemplate().addIntegerOption(DefaultDecimalScaleKey, "dds", 74, DefaultDecimalScaleDefault, DefaultDecimalScaleMin, DefaultDecimalScaleMax, null);
        // The choice defaults "Exclude", "Upper", "No", "Mixed" and "Strip" are declared in this
        // class, while their allowed-value lists are inherited.
        getTemplate().addChoiceOption("DeletedRowsBehavior", "drb", 75, DeletedRowsExclude, DeletedRowsBehaviorValues, null);
        getTemplate().addBooleanOption("EnableCatalogSupport", "ecs", 75, EnableCatalogSupportDefault, null);
        // Only 0 and 1 are accepted, and the default is 1.
        getTemplate().addIntegerOption("FlattenArrayBase", "fab", 79, FlattenArrayBaseDefault, FlattenArrayBaseMin, FlattenArrayBaseMax, null);
        getTemplate().addBooleanOption(GeneratedKeysKey, "gkys", 74, GeneratedKeysDefault, null);
        getTemplate().addChoiceOption("IdentifierCase", "idc", 75, IdentifierCaseUpper, IdentifierCaseValues, null);
        getTemplate().addBooleanOption("JSONColumns", "jcs", 79, JSONColumnsDefault, null);
        // String options also take a default and two bounds; KeywordConflictSuffix has no default
        // and bounds of 0 to 5.
        getTemplate().addStringOption("KeywordConflictSuffix", "kcs", 99, null, KeywordConflictSuffixMin, KeywordConflictSuffixMax, null);
        getTemplate().addBooleanOption("LegacyVirtualKeys", "lvk", 78, LegacyVirtualKeysDefault, null);
        getTemplate().addBooleanOption("LocalTables", "ltb", 75, LocalTablesDefault, null);
        getTemplate().addBooleanOption("MapSystemColumnNames", "mscn", 75, MapSystemColumnNamesDefault, null);
        getTemplate().addIntegerOption(MaxBinarySizeKey, "mxbs", 74, MaxBinarySizeDefault, MaxBinarySizeMin, MaxBinarySizeMax, null);
        // The minimum and maximum service version options have no default and accept any
        // non-negative int.
        getTemplate().addIntegerOption(MaxServiceVersionKey, "maxsver", 75, null, 0, Integer.MAX_VALUE, null);
        getTemplate().addIntegerOption(MaxVarcharSizeKey, "mxvs", 74, MaxVarcharSizeDefault, MaxVarcharSizeMin, MaxVarcharSizeMax, null);
        getTemplate().addIntegerOption(MinServiceVersionKey, "minsver", 75, null, 0, Integer.MAX_VALUE, null);
        getTemplate().addBooleanOption("PersistMetaMap", "pmap", 75, PersistMetaMapDefault, null);
        // This option defaults to "position", with bounds of 1 to 20.
        getTemplate().addStringOption("PositionName", "posn", 75, PositionName, PositionNameMin, PositionNameMax, null);
        getTemplate().addChoiceOption("QualifyNormalizedNames", "qnn", 74, QualifyNormalizedNamesNo, QualifyNormalizedNamesValues, null);
        // The default of 100 equals the maximum.
        getTemplate().addIntegerOption("SchemaDepth", "snd", 74, SchemaDepthDefault, SchemaDepthMin, SchemaDepthMax, null);
        getTemplate().addChoiceOption("SchemaFormat", "sfmt", 74, SchemaFormatMixed, SchemaFormatValues, null);
        getTemplate().addStringOption(ServiceDiscoveryPathKey, "sdp", 75, null, 0, Integer.MAX_VALUE, null);
        getTemplate().addStringOption(ServiceListKey, "slist", 75, null, 0, Integer.MAX_VALUE, null);
        getTemplate().addStringOption(ServiceRelativePathKey, "srp", 75, null, 0, Integer.MAX_VALUE, null);
        // ServiceVersion is the only choice option registered with a null default; its allowed
        // values are "Latest" and "All".
        getTemplate().addChoiceOption(ServiceVersionKey, "sver", 75, null, ServiceVersionValues, null);
        getTemplate().addBooleanOption("ShowInternalTables", "sit", 75, ShowInternalTablesDefault, null);
        getTemplate().addChoiceOption("SpecialCharBehavior", "scb", 75, SpecialCharBehaviorStrip, SpecialCharBehaviorValues, null);
        // The default "Match" is the same text as StringCollationMatch, which sits at index 0 of
        // the values array.
        getTemplate().addChoiceOption(StringCollationModeKey, "stcom", 74, StringCollationModeDefault, StringCollationModeValues, null);
        getTemplate().addStringOption("SubtractTables", "subt", 75, null, SubtractTablesMin, SubtractTablesMax, ConfigTemplate.Filters.SubtractFilter);
        getTemplate().addBooleanOption("UppercaseIdentifiers", "uci", 75, UppercaseIdentifiersDefault, null);
        getTemplate().addBooleanOption(UseEntityTypeNamesKey, "uetn", 75, UseEntityTypeNamesDefault, null);
        getTemplate().addBooleanOption("UseIntegrationNames", "uin", 75, UseIntegrationNamesDefault, null);
    }

    public static final int ArrayNormalizationThresholdDefault = 12;
    public static final String AuditColumnsKey = "AuditColumns";
    public static final String AuditColumnsNone = "None";
    public static final String AuditColumnsAll = "All";
    /**
     * Each ...Index constant is the position of its value in the matching values array: None 0 and
     * All 1 here, Latest 0 and All 1 for service version, and Match 0, CaseMatch 1 and NoMatch 2
     * for collation.
     */
    public static final int AuditColumnsNoneIndex = 0;
    public static final int AuditColumnsAllIndex = 1;
    public static final String[] AuditColumnsValues = new String[] {AuditColumnsNone, AuditColumnsAll, null, null, null, null};
    public static final String NoneLiteral = "None";
    public static final int CompressMapDefault = 10240;
    public static final int CompressMapMin = 0;
    public static final int CompressMapMax = 100 * 1024 * 1024;
    public static final String CustomPrefixInclude = "Include";
    public static final String CustomSuffixStrip = "Strip";
    public static final String DefaultDatetimeScaleKey = "DefaultDatetimeScale";
    public static final int DefaultDatetimeScaleMin = 0;
    public static final int DefaultDatetimeScaleDefault = 0;
    public static final int DefaultDatetimeScaleMax = 9;
    public static final String DefaultDecimalPrecisionKey = "DefaultDecimalPrecision";
    public static final int DefaultDecimalPrecisionDefault = 22;
    public static final int DefaultDecimalPrecisionMin = 0;
    public static final int DefaultDecimalPrecisionMax = 256;
    public static final String DefaultDecimalScaleKey = "DefaultDecimalScale";
    public static final int DefaultDecimalScaleDefault = 10;
    public static final int DefaultDecimalScaleMin = 0;
    public static final int DefaultDecimalScaleMax = 256;
    public static final String DeletedRowsExclude = "Exclude";
    public static final boolean EnableCatalogSupportDefault = false;
    public static final int FlattenArrayBaseDefault = 1;
    public static final int FlattenArrayBaseMin = 0;
    public static final int FlattenArrayBaseMax = 1;
    public static final String GeneratedKeysKey = "GeneratedKeys";
    public static final boolean GeneratedKeysDefault = false;
    public static final String IdentifierCaseUpper = "Upper";
    public static final boolean JSONColumnsDefault = false;
    public static final int KeywordConflictSuffixMin = 0;
    public static final int KeywordConflictSuffixMax = 5;
    public static final boolean LegacyVirtualKeysDefault = false;
    public static final boolean LocalTablesDefault = false;
    public static final boolean MapSystemColumnNamesDefault = false;
    public static final String MaxBinarySizeKey = "MaxBinarySize";
    public static final int MaxBinarySizeDefault = 2000;
    public static final int MaxBinarySizeMin = 0;
    public static final int MaxBinarySizeMax = Integer.MAX_VALUE;
    public static final String MaxServiceVersionKey = "MaxServiceVersion";
    public static final String MaxVarcharSizeKey = "MaxVarcharSize";
    public static final int MaxVarcharSizeDefault = 2000;
    public static final int MaxVarcharSizeMin = 0;
    public static final int MaxVarcharSizeMax = Integer.MAX_VALUE;
    public static final String MinServiceVersionKey = "MinServiceVersion";
    public static final boolean PersistMetaMapDefault = false;
    public static final String PositionName = "position";
    public static final int PositionNameMin = 1;
    public static final int PositionNameMax = 20;
    public static final String QualifyNormalizedNamesNo = "No";
    public static final int SchemaDepthDefault = 100;
    public static final int SchemaDepthMin = 0;
    public static final int SchemaDepthMax = 100;
    public static final String SchemaFormatMixed = "Mixed";
    public static final String ServiceDiscoveryPathKey = "ServiceDiscoveryPath";
    public static final String ServiceListKey = "ServiceList";
    public static final String ServiceRelativePathKey = "ServiceRelativePath";
    public static final String ServiceVersionKey = "ServiceVersion";
    public static final String ServiceVersionLatest = "Latest";
    public static final String ServiceVersionAll = "All";
    public static final int ServiceVersionLatestIndex = 0;
    public static final int ServiceVersionAllIndex = 1;
    public static final String[] ServiceVersionValues = new String[] {ServiceVersionLatest, ServiceVersionAll};
    public static final boolean ShowInternalTablesDefault = false;
    public static final String SpecialCharBehaviorStrip = "Strip";
    public static final String StringCollationModeKey = "StringCollationMode";
    public static final String StringCollationMatch = "Match";
    public static final String StringCollationCaseMatch = "CaseMatch";
    public static final String StringCollationNoMatch = "NoMatch";
    public static final int StringCollationMatchIndex = 0;
    public static final int StringCollationCaseMatchIndex = 1;
    public static final int StringCollationNoMatchIndex = 2;
    /**
     * The order of this array must stay in step with the three collation index constants above it.
     */
    public static final String[] StringCollationModeValues = new String[] {StringCollationMatch, StringCollationCaseMatch, StringCollationNoMatch};

    public static final String StringCollationModeDefault = "Match";
    public static final int SubtractTablesMin = 0;
    /**
     * These bounds of 0 to 10240 apply together with the SubtractFilter that is registered on the
     * same option.
     */
    public static final int SubtractTablesMax = 10240;
    /**
     * UppercaseIdentifiers is the only boolean option that defaults to true.
     */
    public static final boolean UppercaseIdentifiersDefault = true;
    public static final String UseEntityTypeNamesKey = "UseEntityTypeNames";
    public static final boolean UseEntityTypeNamesDefault = false;
    public static final boolean UseIntegrationNamesDefault = false;

    /**
     * This declaration must stay last. Static fields initialize in textual order, and the
     * constructor reads AuditColumnsValues, ServiceVersionValues and StringCollationModeValues,
     * which are arrays rather than compile-time constants. Moving INSTANCE above them would pass
     * null to addChoiceOption, whereas the primitive and String constants are inlined and would be
     * unaffected.
     */
    public static final SharePointConfigTemplate INSTANCE = new SharePointConfigTemplate();
}
