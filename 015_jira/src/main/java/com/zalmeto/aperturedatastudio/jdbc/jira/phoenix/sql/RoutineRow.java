package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

/** A routine as the engine's metadata lists it: its schema and its name. */
public class RoutineRow
{
    /** A named object of the engine's metadata. */
    public static final class Info
    {
        public final String name;

        public Info(String name)
        {
            this.name = name;
        }
    }

    private final Info schema;
    private final Info routine;

    public RoutineRow(String schema, String routine)
    {
        this.schema = new Info(schema);
        this.routine = new Info(routine);
    }

    public Info getSchemaInfo()
    {
        return schema;
    }

    public Info getRoutineInfo()
    {
        return routine;
    }

    /** The routine's name qualified by its schema, "SCHEMA.NAME". */
    public String getQualifiedName()
    {
        return schema.name + '.' + routine.name;
    }
}
