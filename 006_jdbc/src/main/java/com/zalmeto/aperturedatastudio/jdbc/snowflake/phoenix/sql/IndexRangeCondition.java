/*
 * Sorts the conditions a query places on one table into start bounds, end bounds and a leftover
 * other condition, so that a scan can use the table's index. initialize must run first. It sizes
 * the per-column arrays from the index's column count and seeds the first bound. addCondition then
 * folds each later condition into otherCondition and, when the condition is on the next or the
 * current index column, appends or replaces a start or end bound. buildFilter joins the indexed
 * first start condition and the other condition into one query node. rebind, collectSubqueries and
 * the visitor methods walk the stored conditions.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import java.util.List;

/**
 * Describes search conditions on an index column.
 *
 * Holds the start and end conditions that can use the index, the other
 * conditions that cannot, and builds a filter from them.
 */
public class IndexRangeCondition
{
    
    /**
     * Table the conditions are resolved against; buildFilter casts it to MaterializedTable, so it
     * must be one when a filter is built.
     */
    final BaseTable context;
    
    /**
     * One slot per index column, in index order. Only the first startCount slots count as bounds.
     * initialize either allocates it at the index column count or replaces it with the caller's
     * conditions array.
     */
    ExpressionNode [] startConditions;
    /**
     * End bound for each index column slot, kept in step with startConditions by position.
     */
    ExpressionNode [] endConditions;
    
    int[] startTypes;        // condition type of each start condition
    
    int[] endTypes;          // condition type of each end condition
    
    /**
     * All end bounds merged with CompoundExpression.combine; describe, collectSubqueries and the
     * visitors read this merged form rather than endConditions.
     */
    ExpressionNode   endCondition;
    
    /**
     * Number of leading index columns that have a start bound. addStartCondition and
     * addEndCondition each raise it by one, and while it is zero addCondition only merges into
     * otherCondition.
     */
    int startCount;
    
    /**
     * Set by initialize; the bounding code in addCondition and describe dereference it.
     */
    com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.index.IndexScan index;
    
    final boolean descending;
    
    /**
     * Only touched by rebind in this class.
     */
    ExpressionNode   auxCondition;
    
    /**
     * Every non-null condition passed to addCondition, plus any start bound displaced by a better
     * one.
     */
    public ExpressionNode   otherCondition;
    
    /**
     * Last condition seen that is a CompoundExpression flagged isTerminal; it is also kept in
     * otherCondition.
     */
    ExpressionNode   terminalCondition;
    
    /**
     * Type of the last start bound. Types 40 and 47 allow a further column to be bound, and type
     * 48 allows the start bound to be replaced.
     */
    int conditionType;
    
    /**
     * 74 marks that the last start bound has no end bound yet, which lets a type 44 or 45
     * condition on that column fill it.
     */
    int endConditionType;
    
    /**
     * Once set it stays true; no code here clears it.
     */
    boolean alwaysFalse;
    
    boolean inverted;
    
    /**
     * Set only by initialize and required by buildFilter before the index part is built.
     */
    boolean indexed;
    
    
    IndexRangeCondition(final BaseTable tab, final boolean descending)
    {
        context         = tab;
        this.descending = descending;
    }
    
    /**
     * Copies only the table, the order flag and the other condition. Bounds and the index start
     * empty, so initialize has to run again before this copy can use an index.
     */
    IndexRangeCondition(final IndexRangeCondition other)
    {
        context      = other.context;
        descending   = other.descending;
        otherCondition = other.otherCondition;
    }
    
    boolean hasStartConditions()
    {
        return startCount > 0;
    }
    
    
    boolean hasIndex()
    {
        return indexed;
    }
    
    
    /**
     * Adds one condition to this range, first as part of the non-indexed filter and then, if it
     * fits, as an index bound; a null condition is ignored.
     */
    void addCondition(final ExpressionNode condition)
    {
        
        if (condition == null)
        {
            return;
        }
        
        if (condition instanceof CompoundExpression
                && ((CompoundExpression) condition).isTerminal)
        {
            terminalCondition = condition;
        }
        
        // Combining happens before any index check, so every condition reaches the leftover filter
        // even when it also becomes a bound.
        otherCondition = CompoundExpression.combine(otherCondition, condition);
        
        // The check runs on the merged expression, so a contradiction between two conditions can
        // be detected as well as a single false one.
        if (ExpressionNode.FALSE_CHECK.isAlwaysFalse(otherCondition))
        {
            alwaysFalse = true;
        }
        
        // Without an index, or with an index of no columns, there is no bound to extend.
        if (index == null || index.getColumnCount() == 0)
        {
            return;
        }
        // Bounds only grow once initialize has placed a first start bound.
        if (startCount == 0) { return;}
        
        {
            // A condition that cannot be resolved against the table stays only in otherCondition.
            if (condition.resolveNode(context) == null) { return;}
        }
        
        // The condition's column is compared with entries of the index column list to decide which
        // slot it may fill.
        int columnIndex = condition.getColumn().getColumnIndex();
        int[] indexColumns = index.getColumnIndexes();
        
        // Types 41 to 43 compete for a start bound and types 44 and 45 for an end bound; every
        // other type stays only in otherCondition.
        switch (condition.getType())
        {
            case 41 :
            case 42 :
            case 43 :
                // Type 48 is the open start made for an end-only column. A 41 to 43 condition on
                // that same column takes its place. For example, with startCount 2 and
                // indexColumns[1] equal to 5, a condition on column 5 goes into slot 1 and the old
                // start is pushed into otherCondition.
                if (conditionType == 48)
                {
                    if (indexColumns[startCount - 1] != columnIndex) { break;}
                    
                    // replace start condition with a better one
                    otherCondition    = CompoundExpression.combine(otherCondition,  startConditions[startCount - 1]);
                    startConditions[startCount - 1] = condition;
                    conditionType                   = condition.conditionType;
                    startTypes[startCount - 1]      = condition.conditionType;
                    
                    // For a type 42 condition as the only bound, its third argument also narrows
                    // the end side of slot 0.
                    if (condition.getType() == 42
                            && startCount == 1)
                    {
                        endConditions[startCount - 1]     = CompoundExpression.combine(endConditions[startCount - 1],
                                                                                        condition.args[2]);
                    }
                }
                else
                {
                    addStartCondition(condition);
                }
                break;
            case 44 :
            case 45 :
                // An end bound may start a new column only after a start bound of another type;
                // addEndCondition then further requires type 40 or 47.
                if (conditionType != 43
                        && conditionType != 41
                        && conditionType != 42
                        && conditionType != 48)
                {
                    addEndCondition(condition);
                }
                else if (endConditionType == 74
                        && indexColumns[startCount - 1] == columnIndex)
                {
                    // replace end condition with a better one
                    endConditions[startCount - 1] = condition;
                    endCondition                = CompoundExpression.combine(endCondition,
                                                                               condition);
                    endConditionType            = condition.conditionType;
                    endTypes[startCount - 1]    = condition.conditionType;
                }
                break;
                
            default :
                break;
        }
    }
    
    
    
    /**
     * Appends the condition as the start bound of the next index column and marks that slot's end
     * as open (74). This happens only when the previous bound is type 40 or 47 and the column
     * matches. For example, with index columns {3, 7}, startCount 1, type 40 and a condition on
     * column 7, the condition lands in slot 1 and startCount becomes 2. Otherwise it returns false
     * and changes nothing.
     */
    private boolean addStartCondition(final ExpressionNode condition)
    {
        if ((conditionType == 40
                || conditionType == 47)
                && startCount < index.getColumnCount()
                && index.getColumnIndexes()[startCount]
                        == condition.getColumn().getColumnIndex())
        {
            startConditions[startCount] = condition;
            conditionType               = condition.conditionType;
            startTypes[startCount]      = condition.conditionType;
            endConditionType            = 74;
            endTypes[startCount]        = 74;
            startCount++;
        }
        else
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Binds the next index column by its end only. Under the same precondition as
     * addStartCondition it builds a start from the bare column and stores the condition as the
     * end. It sets type 48, so a later 41 to 43 condition on that column can replace the synthetic
     * start.
     */
    private boolean addEndCondition(final ExpressionNode condition)
    {
        if ((conditionType == 40
                || conditionType == 47)
                && startCount < index.getColumnCount()
                && index.getColumnIndexes()[startCount]
                        == condition.getColumn().getColumnIndex())
        {
            CompoundExpression condLeft = CompoundExpression
                    .fromColumn(condition.getColumn());
            
            startConditions[startCount] = condLeft;
            endConditions[startCount]   = condition;
            endCondition                = CompoundExpression.combine(endCondition,
                                                                        condition);
            conditionType               = 48;
            startTypes[startCount]      = 48;
            endConditionType            = condition.conditionType;
            endTypes[startCount]        = condition.conditionType;
            startCount++;
        }
        else
        {
            return false;
        }
        
        return true;
    }
    /**
     * Initialises the IndexRangeCondition
     * @param conditions           list of conditions
     * @param index                IndexScan with information on the columns in the index
     * @param count                number of condition
     */
    public void initialize(final ExpressionNode[] conditions,
                           final com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.index.IndexScan index,
                           final int count)
    {
        // conditions[0] must exist, because its type chooses the branch below; the per-column
        // arrays get one slot per index column.
        int columnCount = index.getColumnCount();
        
        this.index        = index;
        this.startConditions = new ExpressionNode[columnCount];
        endConditions  = new ExpressionNode[columnCount];
        startTypes     = new int[columnCount];
        endTypes       = new int[columnCount];
        conditionType  = conditions[0].conditionType;
        this.startTypes[0] = conditions[0].conditionType;
        
        switch (conditionType)
        {
            case 40 :
            case 47 :
                startConditions = conditions;
                
                // For types 40 and 47 each of the first count conditions also serves as the end
                // bound of its slot, and conditionType ends as the type of the last one.
                for (int i = 0; i < count; i++)
                {
                    final ExpressionNode condition = conditions[i];
                    endConditions[i] = condition;
                    endCondition     = CompoundExpression.combine(endCondition,
                                                                     condition);
                    conditionType      = condition.conditionType;
                    startTypes[0]      = condition.conditionType;
                }
                
                endConditionType = conditionType;
                break;
                
            case 41 :
            case 42 :
            case 43 :
                startConditions = conditions;
                
                // A type 42 condition carries its end in its third argument, which becomes the end
                // bound of slot 0.
                if (conditions[0].getType() == 42)
                {
                    endCondition  = conditions[0].args[2];
                    endConditions[0] = endCondition;
                }
                
                // A start-only bound leaves the end open, which lets addCondition fill it later.
                endConditionType = 74;
                endTypes[0]      = 74;
                break;
                
            case 44 :
            case 45 :
                {
                    // A type 44 or 45 condition gives only an end. The start is synthesised from
                    // its column, wrapped as types 47, 48 and 49, and the range is marked 48 so a
                    // real start can replace it.
                    final ExpressionNode condition = conditions[0].getColumn();
                    
                    final CompoundExpression u1 = new CompoundExpression(
                            47,condition);
                    final CompoundExpression u2 = new CompoundExpression(
                            48, u1);
                    final CompoundExpression u3 = new CompoundExpression(
                            49, u2,conditions[0]);
                    
                    startConditions[0] = u3;
                    
                    endConditions[0] = endCondition  = conditions[0];
                    endConditionType    = conditionType;
                    endTypes[0]         = conditionType;
                    
                    conditionType  = 48;
                    startTypes[0]  = 48;
                }
                break;
                
            case 48 :
                startConditions = conditions;
                
                endConditionType = 74;
                endTypes[0]      = 74;
                break;
                
            // Any other first-condition type raises error 201.
            default :
                com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.Errors.raise(
                        201,
                        "RangeVariable");
                break;
        }
        
        // Taken from the caller as is, so count must not exceed the length of the arrays filled
        // above.
        this.startCount = count;
        indexed      = true;
    }
    
    /**
     * Inverts this IndexRangeCondition by swapping its start and end conditions
     */
    public void invert()
    {
        // Types 40 and 47 are not swapped and only the flag is set. For other types each start and
        // end pair is exchanged, endCondition is rebuilt from the former starts, and the range
        // type becomes the former end type.
        if (conditionType != 40
                && conditionType != 47)
        {
            endCondition = null;
            
            for (int i = 0; i < startCount; i++)
            {
                ExpressionNode condition = startConditions[i];
                
                startConditions[i] = endConditions[i];
                endConditions[i]   = condition;
                endCondition       = CompoundExpression.combine(endCondition,
                                                                  condition);
            }
            
            conditionType = endConditionType;
        }
        
        inverted   = true;
    }
    /**
     * Builds a Filter for this RangeCondition
     * @param session the context in which to evaluate the filter
     * @return Filter for this RangeCondition in the given session
     */
    com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode buildFilter(final Session session)
    {
        com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode indexed = null;
        
        // The index part is built only for type 40, or for a one-element start array whose type
        // isRangeable accepts; only startConditions[0] is used.
        if (this.indexed && startConditions != null
                && (conditionType == 40
                || (startConditions.length == 1
                && isRangeable())))
        {
            indexed = startConditions[0].buildQuery(session, (MaterializedTable)context, null);
        }
        
        com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode nonIndexed = null;
        final ExpressionNode other = otherCondition;
        
        if (other != null)
        {
            // When the other condition is the very object used as the first start bound, it is not
            // built a second time.
            if (null == startConditions || startConditions[0] != other)
            {
                nonIndexed = other.buildQuery(session, (MaterializedTable)context, null);
            }
        }
        
        // Either part may be null; both are handed to combineAnd as they are.
        return com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode.combineAnd(indexed, nonIndexed);
    }
    /**
     * @return true if conditionType can be an argument for a Range Filter
     */
    boolean isRangeable()
    {
        // Accepts types 40 to 45 and rejects every other type, such as 47 and 48.
        switch (conditionType)
        {
            case 40 :
                return true;
                
            case 41 :
            case 42 :
            case 43 :
            case 44 :
            case 45 :
                return true;
            default :
                return false;
        }
    }
    /**
     * Describes the index and the conditions as text
     * @param session the session used to describe the conditions
     * @param blanks  number of blanks to indent each condition line
     * @return the description
     */
    String describe(final com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session session, final int blanks)
    {
        StringBuffer buff = new StringBuffer();
        // Holds the indentation placed before each condition line.
        StringBuffer sb = new StringBuffer(blanks);
        
        for (int j = 0; j < blanks; j++)
        {
            sb.append(' ');
        }
        
        // index is dereferenced here, so describe needs initialize to have run.
        buff.append("index=").append(index.getTable().name).append("\n");
        
        if (hasStartConditions())
        {
            if (startCount > 0)
            {
                buff.append(sb).append(
                        "start conditions=[");
                
                for (int j = 0; j < startCount; j++)
                {
                    // Empty slots within the first startCount are skipped rather than printed.
                    if (startConditions != null && startConditions[j] != null)
                    {
                        buff.append(startConditions[j].describe(session,
                                                                     blanks));
                    }
                }
                
                buff.append("]\n");
            }
            
            if (endCondition != null)
            {
                final String t = endCondition.describe(session, blanks);
                buff.append(sb).append(
                        "end condition=[")
                        .append(t)
                        .append("]\n");
            }
        }
        
        if (otherCondition != null)
        {
            final String t = otherCondition.describe(session, blanks);
            buff.append(sb).append(
                    "other condition=[").append(t)
                    .append("]\n");
        }
        
        return buff.toString();
    }
    /**
     * Rebinds every condition of this IndexRangeCondition
     * @param table  the table to rebind to
     * @param unions the expressions to rebind with
     */
    public void rebind(final BaseTable table,
                       final ExpressionNode[] unions)
    {
        // Every slot of each array is rebound, not only the first startCount, and each condition
        // is replaced by the result rebind returns.
        if (startConditions != null)
        {
            for (int i = 0; i < startConditions.length; i++)
            {
                if (startConditions[i] != null)
                {
                    startConditions[i] = startConditions[i]
                            .rebind(table, unions);
                }
            }
        }
        
        if (endConditions != null)
        {
            for (int i = 0; i < endConditions.length; i++)
            {
                if (endConditions[i] != null)
                {
                    endConditions[i] = endConditions[i]
                            .rebind(table, unions);
                }
            }
        }
        
        if (endCondition != null)
        {
            endCondition = endCondition.rebind(table, unions);
        }
        
        if (auxCondition != null)
        {
            auxCondition = auxCondition.rebind(table, unions);
        }
        
        if (otherCondition != null)
        {
            otherCondition = otherCondition.rebind(table, unions);
        }
        
        if (terminalCondition != null)
        {
            terminalCondition = terminalCondition.rebind(table,
                                                           unions);
        }
    }
    /**
     * Collects from the other condition and the end condition into the given list
     * @param session   the current session
     * @param collector the list to add to
     * @param table     the table passed on to the conditions
     */
    public void collectSubqueries(final com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session session,
                                  final List<ForeignKeyLink> collector,
                                  final BaseTable table)
    {
        // Only the other condition and the merged end condition are searched; start bounds are not
        // visited.
        if (null != otherCondition)
        {
            otherCondition.collectSubqueries(session, collector, table);
        }
        if (null != endCondition)
        {
            endCondition.collectSubqueries(session, collector, table);
        }
    }
    /**
     * Applies the builder to the other condition and the end condition
     * @param session the current session
     * @param builder the builder to apply
     */
    public void applyVisitor(final com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session session,
                             final JoinSetBuilder builder)
    {
        // As in collectSubqueries, start bounds are left out and only the other and end conditions
        // see the builder.
        if (null != otherCondition)
        {
            otherCondition.applyVisitor(session, builder);
        }
        if (null != endCondition)
        {
            endCondition.applyVisitor(session, builder);
        }
    }
    /**
     * Applies the builder to the other condition and the end condition in the alternative way
     * @param session the current session
     * @param builder the builder to apply
     */
    public void applyVisitorAlt(final com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session session,
                                final JoinSetBuilder builder)
    {
        // Same traversal as applyVisitor, calling each condition's applyVisitorAlt instead.
        if (null != otherCondition)
        {
            otherCondition.applyVisitorAlt(session, builder);
        }
        if (null != endCondition)
        {
            endCondition.applyVisitorAlt(session, builder);
        }
    }
}
