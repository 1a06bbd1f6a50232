package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.props;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyGroup;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyPostProcessor;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a driver's option template: the template itself and the choices its options share.
 */
public class TemplateBase
{
    public static final String[] includeOptions = { "Strip", "Include" };
    public static final String[] stripOptions = { "Strip", "Include" };
    public static final String[] excludeOptions = { "Include", "Exclude" };
    public static final String[] identifierCaseOptions = { "Upper", "Lower" };
    public static final String[] qualifyNamesOptions = { "No", "Table", "FullPath" };
    public static final String[] specialCharOptions = { "Strip", "Include", "Replace" };

    private final PropertyGroup template;

    /**
     * @param owner name of the driver class the options belong to
     */
    protected TemplateBase(String owner)
    {
        template = new PropertyGroup(owner);
    }

    public PropertyGroup getTemplate()
    {
        return template;
    }

    /** Handlers shared by templates. */
    public static final class Options
    {
        /** A comma-separated list of table names: entries trimmed, empty entries dropped. */
        public static final PropertyPostProcessor subtractListHandler = new PropertyPostProcessor()
        {
            @Override
            public void apply(FactoryAPI factoryAPI, PropertyContext context, PropertySet properties)
            {
                String name = context.getProperty().getName();
                String list = properties.getString(name);
                if (list != null)
                {
                    List<String> tables = new ArrayList<>();
                    for (String t : list.split(","))
                    {
                        if (!t.trim().isEmpty())
                        {
                            tables.add(t.trim());
                        }
                    }
                    properties.setString(name, String.join(",", tables));
                }
            }
        };

        private Options()
        {
        }
    }
}
