/*
 * Two table kinds, each with an int code: TABLE is 4 and VIEW is 8. parse trims and upper-cases
 * its text and falls back to TABLE for null, empty or unknown input.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

public enum TableType {
    TABLE(4), 
    VIEW(8);
    
    private final int type;
    private static final TableType defaultType;
    static {
        defaultType = TABLE;
    }
    
    TableType(int type) {
        this.type = type;
    }
    
    public int getType() {
        return type;
    }
    
    public boolean isDefault() {
        return this == defaultType;
    }
    
    public static TableType parse(String input) {
        try {
            if (null == input || input.isEmpty())
                return defaultType;
            
            return valueOf(input.trim().toUpperCase());
        }
        catch (IllegalArgumentException ex) {
            return defaultType;
        }
    }
}
