package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.props;

import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConfigTemplate;

/**
 * Base of a driver's option template; holds the allowed values of the choice options.
 */
public class JsonHelper
{
    public static final String[] INCLUDE_VALIDATOR = { "Include", "Strip" };
    public static final String[] STRIP_VALIDATOR = { "Strip", "Include" };
    public static final String[] EXCLUDE_VALIDATOR = { "Exclude", "Include" };
    public static final String[] UPPER_VALIDATOR = { "Upper", "Lower", "Mixed" };
    public static final String[] NO_VALIDATOR = { "No", "Yes" };
    public static final String[] SPECIAL_CHAR_VALIDATOR = { "Strip", "Include" };

    private final ConfigTemplate template;

    /**
     * @param owner name of the driver class the options belong to
     */
    protected JsonHelper(String owner)
    {
        template = new ConfigTemplate(owner);
        // Options of every REST driver: failed samples allowed before loading fails (-1 no limit).
        template.add("SamplingFailureTolerance", "SamplingFailureTolerance", 0, (Object) 0, -1, Integer.MAX_VALUE, null);
    }

    public ConfigTemplate getTemplate()
    {
        return template;
    }
}
