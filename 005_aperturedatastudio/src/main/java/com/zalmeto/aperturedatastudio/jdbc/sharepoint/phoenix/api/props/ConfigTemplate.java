package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.props;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertyFilter;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertyTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The configuration options of a driver, named by the driver's configuration name. */
public class ConfigTemplate {
    public static final String[] CustomPrefixValues = {"Strip", "Include"};
    public static final String[] CustomSuffixValues = {"Include", "Strip"};
    public static final String[] DeletedRowsBehaviorValues = {"Include", "Exclude"};
    public static final String[] IdentifierCaseValues = {"Upper", "Lower", "Mixed"};
    public static final String[] QualifyNormalizedNamesValues = {"No", "Yes"};
    public static final String[] SchemaFormatValues = {"Mixed", "Relational"};
    public static final String[] SpecialCharBehaviorValues = {"Include", "Strip"};

    /** Filters of option values. */
    public static final class Filters {
        private Filters() { }

        /** A list of table names, comma separated, without blanks around or empty entries. */
        public static final PropertyFilter SubtractFilter = value -> {
            List<String> names = new ArrayList<>();
            for (String name : value.split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
            return String.join(",", names);
        };
    }

    private final String configName;
    private final PropertyTemplate template = new PropertyTemplate();

    public ConfigTemplate(String configName) {
        this.configName = configName;
    }

    public PropertyTemplate getTemplate() {
        return template;
    }

    /** The settings given, checked against the options, with the defaults of the rest. */
    public PropertySet createSettings(Properties values) {
        return new PropertySet(template, values);
    }
}
