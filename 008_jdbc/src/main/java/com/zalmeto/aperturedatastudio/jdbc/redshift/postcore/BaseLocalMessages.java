package com.zalmeto.aperturedatastudio.jdbc.redshift.postcore;

import com.zalmeto.aperturedatastudio.jdbc.redshift.util.UtilLocalMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of one bundle, keyed by message number, with the prefixes put before them.
 */
public class BaseLocalMessages extends UtilLocalMessages {

    public void setResourceBundle(ResourceBundle bundle) {
        setMessageBundle(bundle);
    }

    /**
     * The text stored under the code; the arguments are filled in later by BaseMessages.
     *
     * @throws MissingResourceException if the bundle has no such message
     */
    public String getMessageText(int code, String[] args) throws MissingResourceException {
        return getMessage(code, args);
    }

    public String getMessagePrefix() {
        return "[ApertureDataStudio]";
    }

    public String getProductSuffix(String driverName) {
        return "[" + driverName + " JDBC Driver]";
    }

    public String getDriverInfo(String driverName) {
        return driverName.isEmpty() ? "" : "[" + driverName + "]";
    }
}
