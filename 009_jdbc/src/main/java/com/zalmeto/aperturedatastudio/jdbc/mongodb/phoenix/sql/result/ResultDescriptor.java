package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ValueHolder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * The columns of a result, or the parameters of a statement (HSQLDB's ResultMetaData): for each its
 * label, type and origin, and for parameters their nullability and mode.
 */
public class ResultDescriptor implements SqlHeader {

    public static final ResultDescriptor EMPTY_DESCRIPTOR = create(0);

    public String[] labels;
    public SqlTypes[] types;
    public ValueHolder[] holders;
    public String[] tableNames;
    public String[] typeNames;
    /** Driver-specific text per column, such as a native type detail. */
    public String[] extras;
    /** Parameters: 0 no nulls, 1 nullable, 2 unknown (the ParameterMetaData values). */
    public byte[] nullabilities;
    /** Parameters: the native type of each parameter's column. */
    public int[] nativeTypeIds;
    /** Parameters: the name of each parameter's column. */
    public String[] columnSizes;
    /** Parameters: the mode of each, 1 for IN. */
    public byte[] flags;
    private final int columnCount;

    private ResultDescriptor(int count) {
        this.columnCount = count;
        this.labels = new String[count];
        this.types = new SqlTypes[count];
        this.holders = new ValueHolder[count];
    }

    /** The layout of a result of count columns. */
    public static ResultDescriptor create(int count) {
        ResultDescriptor d = new ResultDescriptor(count);
        d.tableNames = new String[count];
        d.typeNames = new String[count];
        d.extras = new String[count];
        return d;
    }

    /** The layout of count parameters, each nullable-unknown and IN. */
    public static ResultDescriptor createForParameters(int count) {
        ResultDescriptor d = createSized(count);
        java.util.Arrays.fill(d.nullabilities, (byte) 2);
        java.util.Arrays.fill(d.flags, (byte) 1);
        return d;
    }

    /** A parameter layout of count entries whose nullabilities and modes the caller fills. */
    public static ResultDescriptor createSized(int count) {
        ResultDescriptor d = new ResultDescriptor(count);
        d.nullabilities = new byte[count];
        d.columnSizes = new String[count];
        d.flags = new byte[count];
        return d;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public SqlTypes[] getTypes() {
        return types;
    }

    @Override
    public void addToLog(LogBuilder log) {
        log.addLogPair("columnCount", columnCount);
        for (int i = 0; i < columnCount; i++) {
            log.addLogPair(labels[i] != null ? labels[i] : "column" + (i + 1),
                    types[i] == null ? null : types[i].getTypeName());
        }
    }
}
