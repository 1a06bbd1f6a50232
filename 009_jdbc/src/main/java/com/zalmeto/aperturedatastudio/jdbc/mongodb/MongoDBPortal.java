package com.zalmeto.aperturedatastudio.jdbc.mongodb;

/**
 * Starts the driver, defaulting to the --config argument when none is given.
 */
public class MongoDBPortal {
    public static void main(String args[]) {
        // Any argument at all replaces the default. "--config" is not added to arguments that are
        // given.
        if (args.length == 0) {
            args = new String[]{"--config"};
        }
        MongoDBDriver.main(args);  
    }
}
