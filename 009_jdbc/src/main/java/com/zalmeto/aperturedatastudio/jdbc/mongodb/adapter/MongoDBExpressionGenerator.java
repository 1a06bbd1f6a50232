package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.AliasNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.CompositeNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.FilterNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.MetadataRefNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ParenNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ProjectionNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.SortNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonArray;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonCommand;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonElement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonStringElement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.RequestMessage;

/**
 * Turns a push-down expression into the BSON element the server evaluates. Kind 0 is a WHERE
 * condition (a query filter element: {field: value}, {field: {$gt: value}}, {$and: [...]}, ...),
 * kind 1 a GROUP BY column ("name": "$path"). Aggregates (kind 2) and HAVING conditions (kind 3)
 * are left to the engine. A node the generator cannot translate leaves the expression
 * not (fully) pushed down.
 */
class MongoDBExpressionGenerator
{
    private final MongoDBSession session;
    /** WhereClauseHandlingMode of the session for WHERE conditions; 0 otherwise. */
    private int mode;
    private BsonElement result;
    private boolean allPushed;

    MongoDBExpressionGenerator(MongoDBSession session)
    {
        this.session = session;
    }

    void setMode(int mode)
    {
        this.mode = mode;
    }

    int getMode()
    {
        return mode;
    }

    void generateExpression(QueryNode expression, int kind)
    {
        allPushed = true;
        switch (kind)
        {
            case 0:
                result = condition(expression);
                break;
            case 1:
                result = groupColumn(expression);
                break;
            default:
                result = null;
                break;
        }
        if (result == null)
        {
            allPushed = false;
        }
    }

    BsonElement getBSONForExpression()
    {
        return result;
    }

    boolean allConditionsPushedDown()
    {
        return allPushed;
    }

    private BsonElement groupColumn(QueryNode node)
    {
        ColumnMetadata2 column = columnOf(node);
        if (column == null)
        {
            return null;
        }
        return new BsonStringElement(column.getColumn().getName(), "$" + fieldPath(column));
    }

    /** The condition as one filter element; null when a part of it cannot be sent. */
    private BsonElement condition(QueryNode node)
    {
        if (node instanceof AliasNode)
        {
            return condition(((AliasNode) node).getChild());
        }
        switch (node.getNodeType())
        {
            case 28:
                return list("$and", (CompositeNode) node);
            case 29:
                return list("$or", (CompositeNode) node);
            default:
                break;
        }
        if (node instanceof ParenNode)
        {
            BsonElement inner = condition(((ParenNode) node).getChild());
            if (inner == null)
            {
                return null;
            }
            BsonArray nor = new BsonArray("$nor");
            BsonCommand doc = new BsonCommand("0");
            doc.addElement(inner);
            nor.addElement(doc);
            return nor;
        }
        if (node instanceof SortNode || node instanceof ProjectionNode)
        {
            ColumnMetadata2 column = columnOf(node);
            if (column == null)
            {
                return null;
            }
            BsonElement nullValue = RequestMessage.createElement(session, node instanceof SortNode ? fieldPath(column) : "$ne", 0, null, null);
            if (node instanceof SortNode)
            {
                return nullValue;
            }
            BsonCommand test = new BsonCommand(fieldPath(column));
            test.addElement(nullValue);
            return test;
        }
        if (node instanceof FilterNode)
        {
            return compare((FilterNode) node);
        }
        return null;
    }

    private BsonElement list(String operator, CompositeNode node)
    {
        BsonArray array = new BsonArray(operator);
        for (int i = 0; i < node.getChildCount(); i++)
        {
            BsonElement term = condition(node.getChild(i));
            if (term == null)
            {
                return null;
            }
            BsonCommand doc = new BsonCommand(Integer.toString(i));
            doc.addElement(term);
            array.addElement(doc);
        }
        return array;
    }

    private BsonElement compare(FilterNode filter)
    {
        ColumnMetadata2 column = columnOf(filter);
        if (column == null || !(column.getTypeInfo() instanceof SqlTypes))
        {
            return null;
        }
        int type = filter.getNodeType();
        String operator;
        switch (type)
        {
            case 21: operator = null; break;
            case 22: operator = "$gte"; break;
            case 23: operator = "$gt"; break;
            case 24: operator = "$lt"; break;
            case 25: operator = "$lte"; break;
            case 26: operator = "$ne"; break;
            case 27: operator = "$regex"; break;
            default: return null;
        }
        Object value = filter.evaluate(session, column.getTypeInfo());
        String field = fieldPath(column);
        MongoDBMetaField metaField = column.getColumn() instanceof MongoDBMetaField ? (MongoDBMetaField) column.getColumn() : null;
        if (type == 27)
        {
            if (!(value instanceof String))
            {
                return null;
            }
            BsonCommand test = new BsonCommand(field);
            test.addElement(new BsonStringElement(operator, likeToRegex((String) value)));
            return test;
        }
        int sqlType = ((SqlTypes) column.getTypeInfo()).typeCode;
        if (operator == null)
        {
            return RequestMessage.createElement(session, field, sqlType, value, metaField);
        }
        BsonCommand test = new BsonCommand(field);
        test.addElement(RequestMessage.createElement(session, operator, sqlType, value, metaField));
        return test;
    }

    /** The column a node (or the node under its aliases) stands for; null when not a field of the source. */
    private static ColumnMetadata2 columnOf(QueryNode node)
    {
        ColumnMetadata2 column = node instanceof MetadataRefNode || node instanceof AliasNode
                || node instanceof FilterNode || node instanceof SortNode || node instanceof ProjectionNode
                ? node.getColumnMeta() : null;
        if (column == null || column.getColumn() == null || column.isComputed())
        {
            return null;
        }
        MetaField field = column.getColumn();
        return field.isJsonified() ? null : column;
    }

    /** The dotted path of the field in the document. */
    private static String fieldPath(ColumnMetadata2 column)
    {
        MetaField field = column.getColumn();
        return field instanceof MongoDBField ? ((MongoDBField) field).getQualifiedName() : field.getName();
    }

    /** A SQL LIKE pattern as an anchored regular expression: % any text, _ one character. */
    static String likeToRegex(String pattern)
    {
        StringBuilder sb = new StringBuilder(pattern.length() + 12).append("(?s)^");
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            switch (c)
            {
                case '%': sb.append(".*"); break;
                case '_': sb.append('.'); break;
                default:
                    if ("\\^$.|?*+()[]{}".indexOf(c) >= 0)
                    {
                        sb.append('\\');
                    }
                    sb.append(c);
            }
        }
        return sb.append('$').toString();
    }
}
