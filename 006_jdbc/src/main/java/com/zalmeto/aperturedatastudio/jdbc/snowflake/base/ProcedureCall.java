package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

/** A {call ...} escape: the procedure's name and its arguments, already written as text. */
public class ProcedureCall {

    private final String procedureName;
    private final String arguments;

    public ProcedureCall(String procedureName, String arguments) {
        this.procedureName = procedureName;
        this.arguments = arguments;
    }

    public String getProcedureName() {
        return procedureName;
    }

    public String getArguments() {
        return arguments;
    }
}
