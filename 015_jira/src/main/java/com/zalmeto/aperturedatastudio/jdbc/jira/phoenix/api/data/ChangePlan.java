package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

/**
 * What a change does, row by row: the operation (1 insert, 2 delete, 3 update, 4 upsert), the
 * row's key values and the body to send, and the number of rows it changes.
 */
public class ChangePlan
{
    public final int[] operations;
    public final Object[][] keyValues;
    public final DataBody[] bodies;
    public int affectedRows;

    public ChangePlan(int[] operations, Object[][] keyValues, DataBody[] bodies)
    {
        this.operations = operations;
        this.keyValues = keyValues;
        this.bodies = bodies;
        this.affectedRows = operations.length;
    }
}
