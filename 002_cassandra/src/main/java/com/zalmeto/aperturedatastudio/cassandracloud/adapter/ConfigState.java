package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

import com.zalmeto.aperturedatastudio.cassandracloud.sql.AdapterException;

import java.util.HashMap;

/**
 * The schema options of a database: how identifiers are cased and compared, plus the adapter's own
 * settings.
 */
public abstract class ConfigState extends PropertySet {
    protected boolean caseSensitive;
    protected String identifierCase;

    protected ConfigState(HashMap<String, String> names, String properties, AdapterErrors errors) {
        super(names, properties, errors);
    }

    @Override
    protected void parseProperties() throws AdapterException {
        super.parseProperties();
    }

    /**
     * Writes the framework's settings, e.g. "identifiercase=lower;casesensitive=false;".
     */
    protected void appendSettings(StringBuilder sb) {
        sb.append("identifiercase=").append(identifierCase).append(';');
        sb.append("casesensitive=").append(caseSensitive).append(';');
    }

    public abstract String getSettings();

    public abstract String getSettingsWithVersions();
}
