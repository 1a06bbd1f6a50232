package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

/** A service whose metadata is loaded: its name, its service URL and whether it is the default one. */
public class EdmSource
{
    private String name;
    private String serviceUrl;
    private boolean defaultSource;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getServiceUrl()
    {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl)
    {
        this.serviceUrl = serviceUrl;
    }

    public void setDefault(boolean defaultSource)
    {
        this.defaultSource = defaultSource;
    }
}
