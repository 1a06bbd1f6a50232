package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditions on the rows of one table source (after HSQLDB's RangeVariableConditions): the
 * join conditions or the WHERE conditions that refer to it.
 */
public class BranchFilter {

    final CacheBinding owner;
    /** True for the join conditions, false for the WHERE conditions. */
    final boolean isJoin;
    /** The conditions ANDed together, or null when there are none. */
    public DatabaseConnection filter;
    /** Further conditions that a row must meet as well, each checked on its own. */
    public DatabaseConnection[] secondaryFilters;

    BranchFilter(CacheBinding owner, boolean isJoin) {
        this.owner = owner;
        this.isJoin = isJoin;
    }

    void addCondition(DatabaseConnection condition) {
        filter = LogicalCondition.and(filter, condition);
    }

    /** True when the row the source's cursor is on meets every condition. */
    boolean accepts(SqlSession session) {
        if (filter != null && !filter.isTrue(session)) {
            return false;
        }
        if (secondaryFilters != null) {
            for (DatabaseConnection f : secondaryFilters) {
                if (f != null && !f.isTrue(session)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The conditions as a filter of the source query of the scan plan, or null. */
    QueryNode resolve(SqlSession session) {
        return filter == null ? null : filter.toQueryNode(session, (ScanPlan) owner);
    }

    /** Adds the candidates for keyed joins that the equality conditions between two scan plans give. */
    void addCandidates(SqlSession session, List<JoinCandidate> output, ScanPlan plan) {
        for (DatabaseConnection condition : conjuncts()) {
            if (condition.opType != DatabaseConnection.EQUAL || !(condition.operands[0] instanceof ColumnReference)
                    || !(condition.operands[1] instanceof ColumnReference)) {
                continue;
            }
            ColumnReference a = (ColumnReference) condition.operands[0];
            ColumnReference b = (ColumnReference) condition.operands[1];
            CacheBinding other = a.owner == plan ? b.owner : a.owner;
            List<JoinCandidate> found = JoinCandidate.buildCandidates(session, other, plan, condition);
            if (found != null) {
                output.addAll(found);
            }
        }
    }

    /** Tells the planner about every pair of columns of two scan plans that the conditions equate. */
    void attachResult(SqlSession session, JoinPlanner planner) {
        for (DatabaseConnection condition : conjuncts()) {
            if (condition.opType == DatabaseConnection.EQUAL && condition.operands[0] instanceof ColumnReference
                    && condition.operands[1] instanceof ColumnReference) {
                planner.linkReferences(session, (ColumnReference) condition.operands[0], (ColumnReference) condition.operands[1]);
            }
        }
    }

    /** Tells the planner about every column of a scan plan that the conditions read. */
    void detachResult(SqlSession session, JoinPlanner planner) {
        List<ColumnReference> columns = new ArrayList<>();
        collectReferences(filter, columns);
        for (ColumnReference column : columns) {
            if (column.getScanPlan() != null) {
                planner.notifyChange(session, column);
            }
        }
    }

    private static void collectReferences(DatabaseConnection e, List<ColumnReference> out) {
        if (e == null) {
            return;
        }
        if (e instanceof ColumnReference) {
            out.add((ColumnReference) e);
        }
        for (DatabaseConnection operand : e.operands) {
            collectReferences(operand, out);
        }
    }

    /** The conditions ANDed in the filter. */
    List<DatabaseConnection> conjuncts() {
        List<DatabaseConnection> list = new ArrayList<>();
        LogicalCondition.splitAnd(filter, list);
        return list;
    }
}
