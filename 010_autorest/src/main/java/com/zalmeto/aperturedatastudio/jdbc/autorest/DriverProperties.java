package com.zalmeto.aperturedatastudio.jdbc.autorest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Build settings of the driver, read from driver.properties beside this class; a system property
 * "autorest." + key overrides a value. restricted refuses the Config and Sample options,
 * configEnabled uses the bundled user.rest, checksum is the expected checksum of user.rest in hex.
 */
public final class DriverProperties
{
    private static final Properties PROPS = new Properties();

    static
    {
        try (InputStream in = DriverProperties.class.getResourceAsStream("driver.properties"))
        {
            if (in != null)
            {
                PROPS.load(in);
            }
        }
        catch (IOException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    private DriverProperties()
    {
    }

    private static String get(String key)
    {
        return System.getProperty("autorest." + key, PROPS.getProperty(key, "")).trim();
    }

    public static boolean isRestricted()
    {
        return Boolean.parseBoolean(get("restricted"));
    }

    public static boolean isConfigEnabled()
    {
        return Boolean.parseBoolean(get("configEnabled"));
    }

    /**
     * The expected checksum, or null when none is set.
     */
    public static byte[] getChecksum()
    {
        String hex = get("checksum");
        if (hex.isEmpty())
        {
            return null;
        }
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
