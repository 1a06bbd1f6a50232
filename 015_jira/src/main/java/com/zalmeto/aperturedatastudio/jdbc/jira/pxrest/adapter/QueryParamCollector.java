/*
 * Walks a query's filter tree as a visitor, turns the predicates it can express into REST
 * parameters, and then builds one or more requests from them. process starts a fresh pendingValues
 * map, visits the filter, and, if the map survived, adds column defaults and link values through
 * collectFromQuery. It then writes the first value of each entry onto the incoming request and
 * copies that request for every further value. An unsupported filter or a conflicting parameter
 * sets pendingValues to null, which stops all further collection for that call. The table and
 * valueExpression fields carry the link-function operands from captureOperands to
 * addFromKeyColumn.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import org.apache.http.NameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.Session;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.parser.ParseNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.AndFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.BetweenFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.BooleanColumnFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ColumnFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.FilterVisitor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.InFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.IsNullFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.LikeFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.NotFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.OrFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.SubqueryFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.FieldOperation;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.QueryFeatures;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.SqlFunction;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.TableReference;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.TextLiteral;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.ValueExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * Collects parameters from a query that can be passed to the REST server 
 *
 */
public class QueryParamCollector extends FilterVisitor implements RequestProcessor
{
    /**
     * Session used for FINE logging, for session lookup in the owner session, and as the context
     * when filter values are converted and formatted.
     */
    private final PxRestSession context;
    /**
     * Maps a parameter name to the values collected for it. It is replaced with a new map on every
     * process call. A null value means parameterization was abandoned for this query, which is
     * different from an empty map meaning nothing was collected.
     */
    private Map<String, ParamValues> pendingValues = new HashMap<String, ParamValues>();
    // Link table and value captured from the query's link function
    TableReference table = null;
    /**
     * Paired with table. Both stay null unless captureOperands finds a usable link function, and
     * collectFromQuery resets both before each capture.
     */
    ValueExpression valueExpression = null;

    public QueryParamCollector(PxRestSession context)
    {
        this.context = context;
    }

    /**
     * Replaces any entry under the same name. Most callers first check containsKey and give up on
     * a clash; visitOr merges the old values into the new array before calling this.
     */
    private void putValues(ColumnMetadata column, String attName, String[] values)
    {
        ParamValues pcv = new ParamValues(column, attName, values);
        pendingValues.put(attName, pcv);
    }

    private void putValue(ColumnMetadata column, String attName, String value)
    {
        putValues(column, attName, new String[] { value });
    }

    // Clear the pending values when they cannot be used to create one or more requests
    private void clearPending()
    {
        // Sets the map to null rather than emptying it, so process skips parameterization entirely
        // and the visit methods that record values return early.
        pendingValues = null;
    }

    // Adds a parameter for a key column that matches the link table captured from the query,
    // using the captured link value.
    private boolean addFromKeyColumn(ColumnMetadata column)
    {
        // Each step runs only while isOk is still true, so the first failed check skips everything
        // after it. The method returns true only when a value was actually stored.
        boolean isOk = true;
        RestField field = null;
        String attName = null;
        TableMetadata rmd = null;
        Session session = null;
        String value = null;

        if (column == null)
        {
            isOk = false;
        }
        if  (isOk)
        {
            field = (RestField) column.getField();
            isOk = field != null;
        }
        // For foreign key (forward or linked)
        if (isOk)
        {
            // The parameter name is taken from the field's key attribute first, then from the name
            // for code 21, then from the name for code 30. An empty string counts as missing at
            // each step.
            attName = field.getKeyAttribute();
            if  (StringUtils.isEmpty(attName))
            {
                attName = field.getParamName(21);
                if  (StringUtils.isEmpty(attName))
                {
                    attName = field.getParamName(30);
                    if  (StringUtils.isEmpty(attName))
                    {
                        isOk = false;
                    }
                }
            }
        }
            
        // A value the filter already supplied for this parameter takes precedence over the link
        // value.
        if  (isOk  &&  pendingValues.containsKey(attName))
        {
            isOk = false;
        }
        
        if  (isOk  &&  table == null)
        {
            isOk = false;
        }
        
        if  (isOk)
        {
            rmd = column.getTable();
            isOk = rmd != null;
        }

        if  (isOk)
        {
            // The captured link table must match both this column's table name and its column
            // name. A match therefore applies to at most the key column it names.
            isOk = table.matches(rmd.getName(), column.getName());
        }
      
        if  (isOk)
        {
            // The linked flag is set on the shared TableReference before the value checks below,
            // so it stays set even if evaluation then yields nothing.
            if  (field.isLinked())
            {
                table.setLinked(true);     // Linked
            }
            isOk = valueExpression != null;
        }

        if  (isOk)
        {
            session = context.getOwnerSession().getSession(rmd);
            isOk = session != null;
        }

        if  (isOk)
        {
            // The expression is evaluated in the session of the column's own table. An empty
            // result is treated as no value, and nothing is stored.
            value = valueExpression.evaluate(session).toString();
            if  (StringUtils.isEmpty(value))
            {
                isOk = false;
            }
        }

        if  (isOk)
        {
            putValue(column, attName, value);
        }
        return isOk;
    }

    /**
     * Gives a column a value when the filter did not set one. A link value from addFromKeyColumn
     * is tried first, and the field's default value is used after that.
     */
    private void addDefaultValue(ColumnMetadata column)
    {
        boolean isOk = true;
        RestField field = null;
        String attName = null;
        String value = null;

        if (column == null)
        {
            isOk = false;
        }
        if  (isOk)
        {
            field = (RestField) column.getField();
            isOk = field != null;
        }
        if  (isOk)
        {
            // A successful key-column add already stored the value, so the default path is skipped
            // to avoid a second entry.
            if  (addFromKeyColumn(column))
            {
                isOk = false;
            }
        }

        if  (isOk)
        {
            // Unlike addFromKeyColumn, only null is treated as missing here; an empty name would
            // be accepted.
            attName = field.getParamName(21);
            if (attName == null)
            {
                attName = field.getParamName(30);
                if (attName == null)
                {
                    isOk = false;
                }
            }
        }

        // Values collected from the filter win over defaults, because defaults are added only
        // after the visit.
        if  (isOk  &&  pendingValues.containsKey(attName))
        {
            isOk = false;
        }

        // For example, a boolean field with no default is sent as "false", while a text field with
        // no default adds no parameter at all.
        if  (isOk)
        {
            // Fall back to the column's default value; boolean columns default to false
            value = column.getField().getDefaultValue();
            if (value == null)
            {
                if (field.getFieldType().isBoolean())
                {
                    value = "false";
                }
                else
                {
                    isOk = false;
                }
            }
        }
       
        if  (isOk)
       {
           putValue(column, attName, value);
        }
    }

    /**
     * Looks for a link-style function in the query's field operations and stores its table operand
     * and value operand in the shared fields. Any shape it does not recognise leaves those fields
     * unchanged.
     */
    private void captureOperands(QueryStatement qs)
    {
        boolean isOk = true;
        QueryFeatures features = null; 
        FieldOperation[] fieldOps = null;
        SqlFunction fnc = null;
        ParseNode[] operands = null;

        if (qs == null)
        {
            isOk = false;
        }
        if  (isOk)
        {
            features = qs.getFeatures();
            isOk = features != null;
        }
        if (isOk)
        {
            fieldOps = features.fieldOperations;
            if (fieldOps == null  ||  fieldOps.length == 0)
            {
                isOk = false;
            }
        }
        if  (isOk)
        {
            // Only the first field operation is inspected. The function must have type 40 and
            // exactly two operands.
            fnc = fieldOps[0].function;
            if (fnc == null || fnc.getType() != 40)
            {
                isOk = false;
            }
        }
        
        if  (isOk)
        {
            operands = fnc.getOperands();
            if (operands == null || operands.length != 2)
            {
                isOk = false;
            }
        }

        // The value operand is used directly when it is already a ValueExpression. A TextLiteral
        // of type 1 is instead evaluated now and wrapped in a new ValueExpression that keeps its
        // literal type.
        if  (isOk  &&  operands[0] instanceof TableReference)
        {
            if  (operands[1] instanceof ValueExpression)
            {
                table = (TableReference) operands[0];
                valueExpression = (ValueExpression) operands[1];
            }
            else if  (operands[1].getType() == 1)
            {
                if  (operands[1] instanceof TextLiteral)
                {
                    // The literal is evaluated in the session of the query's main table. If there
                    // is no session, nothing is captured.
                    Session session = context.getOwnerSession().getSession(qs.getTable());
                    if  (session != null)
                    {
                        table = (TableReference) operands[0];
                        valueExpression = new ValueExpression(((TextLiteral) operands[1]).evaluate(session),
                                ((TextLiteral) operands[1]).getLiteralType());
                    }
                }
            }
        }
    }

    private void collectFromQuery(RestResultSet rrs)
    {
        boolean isOk = true;
        QueryStatement qs = null;
        TableMetadata rmd = null;

        // Cleared on every call so that a link captured for an earlier query cannot leak into this
        // one.
        table = null;
        valueExpression = null;

        if (rrs == null)
        {
            isOk = false;
        }
        if  (isOk)
        {
            qs = rrs.getQuery();
            isOk = qs != null;
        }

        if  (isOk)
        {
            rmd = qs.getTable();
            isOk = rmd != null;
        }

        if  (isOk)
        {
            captureOperands(qs);

            // Every column of the query table gets a chance at a link value or a default, so these
            // values are added only after the filter visit has claimed its parameter names.
            ColumnMetadata[] columns = rmd.getColumns();
            for (ColumnMetadata column : columns)
            {
                addDefaultValue(column);
            }
        }

    }

    @Override
    public List<QueryRequest> process(QueryRequest req, RestResultSet rrs, QueryContext rq)
    {
        // The returned list always contains req itself, first. Extra copies appear only when some
        // pending entry has more than one value.
        String name, value;
        QueryRequest request;
        List<QueryRequest> list = new ArrayList<QueryRequest>();

        // Reset before anything else so that a null left by the previous query does not disable
        // this one.
        pendingValues = new HashMap<String, ParamValues>();

        NameValuePair pair;
        // The syntax pair is added straight onto the request and is not part of pendingValues. It
        // is therefore present even when parameterization is abandoned.
        if  ((pair = rrs.getSyntaxPair()) != null)
        {
            name = pair.getName();
            value = pair.getValue();
            req.addParameter(name, value);
        }

        if (rq != null)
        {
            // Each filter node dispatches to one of the visit methods below, which fill or clear
            // pendingValues.
            rq.accept(this);
        }

        list.add(req);

        // A null map here means some filter could not be expressed as parameters. In that case req
        // goes out unchanged, apart from the syntax pair.
        if  (pendingValues != null)
        {
            collectFromQuery(rrs);

            // From here on req is cast to RestRequest, so a request of another type would fail
            // once any pending entry exists.
            req.setParameterized(true);
            // Apply the first value of each pending entry to the current request
            Iterator<ParamValues> it = pendingValues.values().iterator();
            while (it.hasNext())
            {
                ParamValues pcv = it.next();
                // A header takes only the first value and is always removed, so headers never
                // cause extra requests.
                if (pcv.isHeader()) {
                    ((RestRequest) req).setHeader(pcv.getName(), pcv.first());
                    it.remove();
                }else
                {
                    // Set a parameter in the added request
                    req.addParameter(pcv.getName(), pcv.first());
                    ((RestRequest) req).putAttribute(pcv.getColumn(), pcv.toValue(context, 0));

                    // Entries with a single value are fully applied at this point. Only
                    // multi-valued entries remain for the copying step below.
                    if  (pcv.size() == 1)
                    {
                        // Remove if no more values to add
                        it.remove();
                    }
                }
            }

            // This builds a cross product. For example, A=[a1,a2] and B=[b1,b2,b3] first give req
            // a1 and b1. A then adds one copy with a2, giving 2 requests, and B adds b2 and b3
            // copies of both, giving 6 requests in total.
            if  (!pendingValues.isEmpty())
            {
		// Create a copy of each existing request for every further value
                for (ParamValues pcv : pendingValues.values())
                {
                    // The list size is taken before copying, so copies made for this entry are not
                    // copied again while the same entry is processed.
                    int size = list.size();
                    for (int i = 1; i < pcv.size(); i++)
                    {
                        for (int j = 0; j < size; j++)
                        {
                            request = new RestRequest((RestRequest) list.get(j));
                            request.addParameter(pcv.getName(), pcv.get(i));
                            ((RestRequest) request).putAttribute(pcv.getColumn(), pcv.toValue(context, i));

                            list.add(request);
                        }
                    }
                }
            }
        }
        return list;
    }

    @Override
    public void visitAnd(AndFilter o)
    {
        if  (context.logBuilder.isFineLoggable())
        {
            context.logBuilder.startLogMessage();
            context.logBuilder.addLogPair("and", o.getCount());
            context.logBuilder.log(Level.FINE, getClass().getName());
        }
        // Every conjunct is visited into the same map. A single unsupported child therefore clears
        // parameterization for the whole AND.
        for (int i = 0; i < o.getCount(); i++)
        {
            o.getFilter(i).accept(this);
        }
    }

    @Override
    public void visitOr(OrFilter o)
    {
        if  (context.logBuilder.isFineLoggable())
        {
            context.logBuilder.startLogMessage();
            context.logBuilder.addLogPair("or", o.getCount());
            context.logBuilder.log(Level.FINE, getClass().getName());
        }
        if (pendingValues == null)
        {
            return;
        }
        // An OR is usable only as a value list for one column. The column and parameter name are
        // taken from the first branch, so the filter is expected to have at least one branch.
        ColumnMetadata column = o.getFilter(0).getColumnMetadata();
        RestField field = (RestField) column.getField();
        String name = field.getParamName(21);

        // No equals parameter for this column
        if (name == null)
        {
            return;
        }

        String[] values = new String[o.getCount()];

        for (int i = 0; i < values.length; i++)
        {
            // The column check is a reference comparison, so each branch must carry the same
            // ColumnMetadata object. The operator must be code 21 as well, or the whole query
            // loses its parameters.
            if  (o.getFilter(i).getColumnMetadata() != column)
            {
                clearPending();
                return;
            }
            // We have a column and that contains an equals predicate
            if (o.getFilter(i).getOperator() != 21)
            {
                clearPending();
                return;
            }
            Object cvalue = ((ColumnFilter) o.getFilter(i)).getValue(context, field.getValueType());
            if (cvalue == null)
            {
                // A branch whose value converts to null makes the OR be ignored without recording
                // anything, and any earlier entries stay in place.
                return;
            }
            // Values are formatted with no format segment, and the parameter name is used whole,
            // without splitting at a top-level comma.
            values[i] = ValueFormatter.formatValue(column.getTypeCode(), cvalue, null, false);
        }

        // This merges with an existing entry instead of clearing. For example, existing [a,b] and
        // OR values [b,c] become [a,b,c], with the first-seen order kept.
        if  (pendingValues.containsKey(name))
        {
            // A Set will uniquify the value list.
            Set<String> set = new LinkedHashSet<String>();
            set.addAll(pendingValues.get(name).asCollection());
            set.addAll(Arrays.asList(values));

            values = new String[set.size()];
            int i = 0;
            for (String s : set)
            {
                values[i++] = s;
            }
        }
        putValues(column, name, values);
    }

    @Override
    public void visitComparison(ColumnFilter g)
    {
        if  (pendingValues == null)
        {
            return;
        }

        // Only operator codes 21 to 26 are handled. Other comparisons fall through the switch and
        // leave the map untouched.
        switch (g.getOperator())
        {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                {
                    ColumnMetadata column = g.getColumnExpression().getColumn();
                    RestField field = (RestField) column.getField();
                    // The parameter name depends on the operator, so different comparisons on one
                    // column can map to different parameters.
                    String name = field.getParamName(g.getOperator());

                    if (name == null)
                    {
                        return;
                    }

                    Object cvalue = g.getValue(context, field.getValueType());
                    if (cvalue == null)
                    {
                        return;
                    }

                    if  (context.logBuilder.isFineLoggable())
                    {
                        context.logBuilder.startLogMessage();
                        context.logBuilder.addLogPair(column.getName(), ValueFormatter.formatValue(column.getTypeCode(), cvalue, null, false));
                        context.logBuilder.log(Level.FINE, getClass().getName());
                    }
                    // Split off a format segment following the first comma outside brackets
                    String segment = null;
                    // A name can carry a format segment after its first top-level comma. For
                    // example, "a[1,2],b" sends parameter "a[1,2]" and formats the value with
                    // segment "b".
                    int cidx = indexOfTopLevelComma(name);
                    if (cidx > -1)
                    {
                        segment = name.substring(cidx + 1);
                        name = name.substring(0, cidx);
                    }
                    // Two predicates that resolve to the same parameter name cannot both be sent,
                    // so all parameterization is dropped.
                    if (pendingValues.containsKey(name))
                    {
                        clearPending();
                        return;
                    }
                    String value = ValueFormatter.formatValue(column.getTypeCode(), cvalue, segment, false);
                    putValues(column, name, new String[] { value });
                    break;
                }

        }
    }

    @Override
    public void visitIn(InFilter o)
    {
        if  (context.logBuilder.isFineLoggable())
        {
            context.logBuilder.startLogMessage();
            // The raw value count is logged before the null check, so it is logged even after
            // collection was abandoned.
            context.logBuilder.addLogPair("in", o.getRawValues(context).length);
            context.logBuilder.log(Level.FINE, getClass().getName());
        }
        if (pendingValues == null)
        {
            return;
        }
        ColumnMetadata column = o.getColumnExpression().getColumn();
        RestField field = (RestField) column.getField();
        String name, name2 = null;

        // The operator's own parameter is preferred. When it has none, the name for code 21 is
        // used as a fallback, and that choice changes how the values are sent below.
        name = field.getParamName(o.getOperator());
        if (name == null)
        {
            // Fall back to the equals parameter
            name2 = field.getParamName(21);
        }

        if  (o.getRawValues(context).length == 1  &&  name2 != null)
        {
            name = null;
        }

        if (name == null)
        {
            name = name2;
        }

        if (name == null)
        {
            return;
        }

        Object[] cvalues = o.getValues(context, field.getValueType());
        if (cvalues == null || cvalues.length == 0)
        {
            // Nothing to do
            return;
        }

        // Format segment following the first comma outside brackets
        String segment = null;
        int cidx = indexOfTopLevelComma(name);
        if (cidx > -1)
        {
            segment = name.substring(cidx + 1);
            name = name.substring(0, cidx);
        }

        // The duplicate check runs on the name after the format segment has been split off.
        if (pendingValues.containsKey(name))
        {
            clearPending();
            return;
        }

        // With the operator's own name, IN (1,2,3) becomes one parameter with value "1,2,3" and
        // produces a single request. With the fallback name, the three values become separate
        // entries, and process produces three requests.
        if (name2 == null)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cvalues.length; i++)
            {
                if  (i > 0)
                {
                    sb.append(',');
                }
                sb.append(ValueFormatter.formatValue(column.getTypeCode(), cvalues[i], segment, false));
            }
            putValue(column, name, sb.toString());
        }
        else
        {
            String[] values = new String[cvalues.length];
            for (int i = 0; i < cvalues.length; i++)
            {
                values[i] = ValueFormatter.formatValue(column.getTypeCode(), cvalues[i], segment, false);
            }

            putValues(column, name, values);
        }
        // The column expression is also visited after the values have been recorded.
        o.getColumnExpression().accept(this); // Visit the column expression too
    }

    @Override
    public void visitUnsupported(IsNullFilter o)
    {
        // IS NULL cannot be expressed as a parameter, so the whole query falls back to an
        // unparameterized request. The same holds for LIKE, subquery, BETWEEN and NOT below.
        clearPending();
    }

    @Override
    public void visitUnsupported(LikeFilter o)
    {
        clearPending();
    }

    @Override
    public void visitUnsupported(SubqueryFilter o)
    {
        clearPending();
    }

    @Override
    public void visitUnsupported(BetweenFilter o)
    {
        clearPending();
    }

    @Override
    public void visitBooleanColumn(BooleanColumnFilter o)
    {
        if  (pendingValues == null)
        {
            return;
        }

        ColumnMetadata column = o.getColumnMetadata();
        RestField field = (RestField) column.getField();
        // A bare boolean-column predicate is read as the column being equal to true. For
        // non-boolean columns it is ignored rather than cleared.
        if (!field.getFieldType().isBoolean())
        {
            // We only support this formulation for boolean columns
            return;
        }
        String name = field.getParamName(21);

        // No equals parameter for this column
        if (name == null)
        {
            return;
        }

        if  (context.logBuilder.isFineLoggable())
        {
            context.logBuilder.startLogMessage();
            context.logBuilder.addLogPair(column.getName(), "true");
            context.logBuilder.log(Level.FINE, getClass().getName());
        }

        if (pendingValues.containsKey(name))
        {
            clearPending();
            return;
        }

        // The literal "true" is stored without going through ValueFormatter.
        putValues(column, name, new String[] { "true" });
    }

    @Override
    public void visitUnsupported(NotFilter o)
    {
        clearPending();
    }

    // Finds the position of the first comma that is not inside a bracketed formatting clause,
    // e.g. a[1,2],b returns 6; a[1,2] returns -1
    
    static int indexOfTopLevelComma(String s)
    {
        // Brackets do not nest: any ']' ends the bracketed part. For example, "[[a],b]" returns 4,
        // because the first ']' already closes it. The string must be non-null, and callers pass
        // only names they have checked.
        int result = -1;
        int len = s.length();
        boolean inFormat = false;

        for (int i = 0; i < len; i++)
        {
            switch (s.charAt(i))
            {
                case '[':
                {
                    inFormat = true;
                    break;
                }
                case ']':
                {
                    inFormat = false;
                    break;
                
                }
                case ',':
                {
                    if  (!inFormat)
                    {
                        // A comma inside brackets skips this branch and is not treated as a
                        // separator.
                        result = i;
                        break;
                    }
                }
            }
            if  (result != -1)
            {
                break;
            }
        }
        return result;
    }
}
