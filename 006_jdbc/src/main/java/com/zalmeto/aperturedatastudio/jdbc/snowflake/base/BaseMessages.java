package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the driver's numbered messages, from the BaseLocal resource bundle beside this class.
 * A number the bundle lacks is shown as the number with its arguments.
 */
public class BaseMessages
{
    private static BaseMessages instance;
    private final String driverName;
    private ResourceBundle bundle;

    public BaseMessages()
    {
        this("Snowflake");
    }

    public BaseMessages(String driverName)
    {
        this.driverName = driverName;
        try {
            bundle = ResourceBundle.getBundle(BaseMessages.class.getPackage().getName() + ".BaseLocal");
        } catch (MissingResourceException e) {
            bundle = null;
        }
    }

    public static synchronized BaseMessages getInstance()
    {
        if (instance == null) instance = new BaseMessages();
        return instance;
    }

    public String getDriverName()
    {
        return driverName;
    }

    /** The text of message code with its arguments filled in. */
    public String formatMessage(int code, String[] args)
    {
        String text = null;
        if (bundle != null && bundle.containsKey(Integer.toString(code))) text = bundle.getString(Integer.toString(code));
        if (text == null) {
            StringBuilder sb = new StringBuilder("Error ").append(code);
            for (int i = 0; args != null && i < args.length; i++) sb.append(i == 0 ? ": " : ", ").append(args[i]);
            return sb.toString();
        }
        return args == null ? text : MessageFormat.format(text, (Object[]) args);
    }

    /** As formatMessage, prefixed with the driver name when withDriver is set. */
    public String getMessage(int code, String[] args, boolean withDriver)
    {
        String text = formatMessage(code, args);
        return withDriver ? "[" + driverName + "]" + text : text;
    }

    /** As getMessage. */
    public String formatMessage(int code, String[] args, boolean withDriver)
    {
        return getMessage(code, args, withDriver);
    }

    public String format(int code, String[] args, boolean withDriver)
    {
        return getMessage(code, args, withDriver);
    }
}
