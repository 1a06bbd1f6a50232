package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

/**
 * The conditions of a WHERE clause, joined by AND.
 */
public interface ConditionList extends Expression {
    int size();

    Expression get(int index);
}
