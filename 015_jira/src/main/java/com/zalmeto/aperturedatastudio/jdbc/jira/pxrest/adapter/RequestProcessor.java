/*
 * Declares the single callback through which a result set expands one prototype request into the
 * list of requests it keeps as rows.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryContext;

import java.util.List;

public interface RequestProcessor
{
   /**
    * _this is the calling result set itself, and every returned request is appended to its rows.
    */
   List<QueryRequest> process(QueryRequest prototype, RestResultSet _this, QueryContext queryContext);
}
