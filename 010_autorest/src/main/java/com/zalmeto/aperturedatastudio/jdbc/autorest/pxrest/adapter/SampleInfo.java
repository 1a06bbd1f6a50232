package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * An endpoint to sample: the table name it builds and its URI.
 */
public class SampleInfo
{
    private final String name;
    private final URI uri;

    /**
     * A null or empty url leaves the URI null; a Windows drive path becomes a file URI.
     */
    public SampleInfo(String name, String url) throws URISyntaxException
    {
        this.name = name;
        if (url == null || url.isEmpty())
        {
            uri = null;
        }
        else if (url.matches("^[a-zA-Z]:.*"))
        {
            uri = new File(url).toURI();
        }
        else
        {
            uri = new URI(url);
        }
    }

    public String getName()
    {
        return name;
    }

    public URI getUri()
    {
        return uri;
    }
}
