package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/**
 * Texts of the driver's numbered messages: the driver name, the number and the arguments.
 */
public class BaseMessages
{
    private static BaseMessages instance;
    private final String driverName;

    public BaseMessages(String driverName)
    {
        this.driverName = driverName;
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
        StringBuilder sb = new StringBuilder("[").append(driverName).append("] Driver error ").append(id);
        if (args != null) {
            for (int i = 0; i < args.length; i++) sb.append(i == 0 ? ": " : ", ").append(args[i]);
        }
        return sb.toString();
    }

    /** The catalog the texts are looked up in: these messages. */
    public BaseMessages getCatalog()
    {
        return this;
    }

    public String getText(int id, String[] args)
    {
        return getMessage(id, args);
    }
}
