package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the driver's numbered messages, from the bundle DRIVERLocal beside the driver's classes
 * (DB2Local.properties); a number the bundle does not hold reads as "Driver error N: args".
 */
public class BaseMessages
{
    private static BaseMessages instance;
    private final String driverName;
    private final ResourceBundle bundle;

    public BaseMessages(String driverName)
    {
        this.driverName = driverName;
        this.bundle = ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.db2." + driverName + "Local");
    }

    public static synchronized BaseMessages getInstance()
    {
        if (instance == null) instance = new BaseMessages("DB2");
        return instance;
    }

    public String getDriverName()
    {
        return driverName;
    }

    /** The text of message id with its arguments. */
    public String getMessage(int id, String[] args)
    {
        try {
            return getText(id, args);
        } catch (MissingResourceException e) {
            StringBuilder sb = new StringBuilder("Driver error ").append(id);
            if (args != null) {
                for (int i = 0; i < args.length; i++) sb.append(i == 0 ? ": " : ", ").append(args[i]);
            }
            return sb.toString();
        }
    }

    /** The catalog the texts are looked up in: these messages. */
    public BaseMessages getCatalog()
    {
        return this;
    }

    /** The text of message id with its arguments; MissingResourceException when the bundle has none. */
    public String getText(int id, String[] args)
    {
        String text = bundle.getString(Integer.toString(id));
        return args == null ? text : MessageFormat.format(text, (Object[]) args);
    }
}
