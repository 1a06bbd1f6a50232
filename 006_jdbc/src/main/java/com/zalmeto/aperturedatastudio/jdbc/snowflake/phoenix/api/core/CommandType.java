/*
 * Lists request command kinds. Each constant belongs to a group, which is itself unless one is
 * given, and the group decides whether it counts as data manipulation.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

public enum CommandType {
    INSERT, SELECT, UPDATE, DELETE,
    LOGIN, API,
    GOODBYE, 

    /**
     * HEALTH counts as data manipulation through its SELECT group, while NOAUTH and UDF take API's
     * group and do not.
     */
    HEALTH(SELECT), NOAUTH(API), UDF(API);

    private final CommandType group;
    
    private static String cachedCode = null;

    CommandType() {
        this.group = this;
    }

    CommandType(CommandType group) {
        this.group = group;
    }

    public boolean isDataManipulation() {
        return (group == INSERT || group == SELECT || group == UPDATE || group == DELETE);
    }

    public CommandType getGroup() {
        return group;
    }

    public static String buildCode() {
        if (cachedCode == null) {
            // Takes the lowercased first letter of each constant declared before HEALTH, which
            // gives "isudlag", and caches the result for later calls.
            char[] c = new char[HEALTH.ordinal()];
            for (int i = 0; i < c.length; i++)
                c[i] = Character.toLowerCase(values()[i].name().charAt(0));
            cachedCode = new String(c);
        }
        return cachedCode;
    }

   /**
    * Matches the exact, case-sensitive constant name. A null or unknown name gives null.
    */
   public static CommandType fromString(String name) {
        if (name == null)
            return null;

        for (CommandType type : values()) {
            if (name.equals(type.toString())) {
                return type;
            }
        }
        return null;
    }
}
