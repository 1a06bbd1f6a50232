package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/** A {call name(arguments)} escape: the procedure name and its argument text as written. */
public class ProcedureCall {
    private final String name;
    private final String arguments;

    public ProcedureCall(String name, String arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public String getArguments() {
        return arguments;
    }
}
