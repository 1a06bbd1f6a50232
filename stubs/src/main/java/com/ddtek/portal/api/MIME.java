/*
 * Stand-in for the host portal framework (com.ddtek.portal), which is outside code that cannot be had:
 * only the types and members the drivers call, written from those callers.
 */
package com.ddtek.portal.api;

import java.util.Locale;

/** Content types of portal responses. */
public enum MIME
{
    JSON("application/json"),
    HTML("text/html"),
    TEXT("text/plain"),
    PNG("image/png"),
    ZIP("application/zip");

    private final String type;

    MIME(String type)
    {
        this.type = type;
    }

    /** The type of a file, by its extension (a trailing .gz is skipped); null when unknown. */
    public static MIME fromFile(String fileName)
    {
        return fromFile(fileName, null);
    }

    public static MIME fromFile(String fileName, MIME otherwise)
    {
        String name = fileName.toLowerCase(Locale.ROOT);
        if (name.endsWith(".gz"))
            name = name.substring(0, name.length() - 3);
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension)
        {
            case "json": return JSON;
            case "html": case "htm": return HTML;
            case "txt": return TEXT;
            case "png": return PNG;
            case "zip": return ZIP;
            default: return otherwise;
        }
    }

    @Override
    public String toString()
    {
        return type;
    }
}
