package com.zalmeto.aperturedatastudio.jdbc.snowflake;

public class SnowflakePortal {
    public static void main(String[] args) {
        // Default to the --config flag when no arguments are given.
        if (args.length == 0) {
            args = new String[] {"--config"};
        }

        SnowflakeDriver.main(args);
    }
}
