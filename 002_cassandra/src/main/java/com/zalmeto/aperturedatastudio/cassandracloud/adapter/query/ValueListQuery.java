package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

import java.util.List;

/**
 * A child query that reads one row per value of a list.
 */
public abstract class ValueListQuery implements QueryParameter {
    public final List<Object> values;

    protected ValueListQuery(List<Object> values) {
        this.values = values;
    }
}
