package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/** DDL text to hand to the data source unchanged. */
public class NativeDdlStatement {
    private final String ddl;

    public NativeDdlStatement(String ddl) {
        this.ddl = ddl;
    }

    public String getDdl() {
        return ddl;
    }
}
