package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** The naming of a column: its name, the name the service uses for it, and its label. */
public abstract class AbstractColumn implements MetadataColumn
{
    protected String name;
    /** The service's name of the field, when it differs from name; else null. */
    protected String nativeName;
    protected String label;

    protected AbstractColumn(String name)
    {
        this.name = name;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getNativeName()
    {
        return nativeName != null ? nativeName : name;
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }
}
