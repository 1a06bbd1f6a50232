package com.zalmeto.aperturedatastudio.jdbc.rightnowcloud;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the spy (logging) attributes of a data source from a logging configuration file.
 */
public class LogConfigReader {

    /**
     * The value of "&lt;databaseName&gt;.spyAttributes", else of "spyAttributes", in the file;
     * null when the file can't be read or holds neither.
     */
    public static String readSpyAttributes(String fileName, String databaseName) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            props.load(in);
        } catch (IOException e) {
            return null;
        }
        String value = databaseName == null ? null : props.getProperty(databaseName + ".spyAttributes");
        return value != null ? value : props.getProperty("spyAttributes");
    }
}
