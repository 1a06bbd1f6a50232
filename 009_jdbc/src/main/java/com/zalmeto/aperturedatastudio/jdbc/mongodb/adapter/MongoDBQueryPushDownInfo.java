/*
 * Holds the BSON fragments of a query that are sent to the server: the where condition,
 * aggregates, group-by columns, having condition, sort conditions, and skip and limit clauses. It
 * adds these to the skip and limit state inherited from SkipLimit. Every setter only stores the
 * reference it is given, and nothing is checked.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.SkipLimit;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonElement;

public class MongoDBQueryPushDownInfo extends SkipLimit
{
    /**
     * Each fragment is null until its setter is called, so every getter can return null.
     */
    private BsonElement bsonWhereCondition;
    /**
     * The arrays are stored and returned by reference, so changing an array after setting it also
     * changes what the getter returns.
     */
    private BsonElement[] bsonAggregates;
    private BsonElement[] bsonGroupByColumns;
    private BsonElement bsonHavingCondition;
    private BsonElement[] bsonSortConditions;
    /**
     * These are separate from any skip and limit values held by SkipLimit; keeping the two
     * consistent is up to the caller.
     */
    private BsonElement bsonSkipClause;
    private BsonElement bsonLimitClause;

    public BsonElement getBSONWhereCondition()
    {
        return bsonWhereCondition;
    }

    public void setBSONWhereCondition(BsonElement bsonWhereCondition)
    {
        this.bsonWhereCondition = bsonWhereCondition;
    }

    public BsonElement getBSONHavingCondition()
    {
        return bsonHavingCondition;
    }

    public void setBSONHavingCondition(BsonElement bsonHavingCondition)
    {
        this.bsonHavingCondition = bsonHavingCondition;
    }

    public BsonElement[] getBSONAggregates()
    {
        return bsonAggregates;
    }

    public void setBSONAggregates(BsonElement[] bsonAggregates)
    {
        this.bsonAggregates = bsonAggregates;
    }

    public BsonElement[] getBSONGroupByColumns()
    {
        return bsonGroupByColumns;
    }

    public void setBSONGroupByColumns(BsonElement[] bsonGroupByColumns)
    {
        this.bsonGroupByColumns = bsonGroupByColumns;
    }

    public void setBSONSortConditions(BsonElement[] bsonSortConditions)
    {
        this.bsonSortConditions = bsonSortConditions;
    }

    public BsonElement[] getBSONSortConditions()
    {
        return bsonSortConditions;
    }

    public void setBSONSkipClause(BsonElement bsonSkipClause)
    {
        this.bsonSkipClause = bsonSkipClause;
    }

    public BsonElement getBSONSkipClause()
    {
        return bsonSkipClause;
    }

    public void setBSONLimitClause(BsonElement bsonLimitClause)
    {
        this.bsonLimitClause = bsonLimitClause;
    }

    public BsonElement getBSONLimitClause()
    {
        return bsonLimitClause;
    }
}
