package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/**
 * A row of values in a message: a parameter set of a request or a row of a
 * reply, linked to the next one.
 */
public class ParamSet {

    public Object[] values;
    public ParamSet next;

    public ParamSet(Object[] values) {
        this.values = values;
    }
}
