package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

/** DDL text to be sent to the data source as it is. */
public class NativeDdl {

    private final String ddlText;

    public NativeDdl(String ddlText) {
        this.ddlText = ddlText;
    }

    public String getDdlText() {
        return ddlText;
    }
}
