package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.PagingState;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.UrlBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where REST requests go: the base path their paths are relative to, and parameters every
 * request carries.
 */
public class ZephyrRequestContext {
    private final String basePath;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public ZephyrRequestContext(String basePath, Map<String, String> parameters) {
        this.basePath = basePath;
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
    }

    public String getBasePath() {
        return basePath;
    }

    /**
     * Adds the common parameters the request does not set itself.
     *
     * @param paging the paging of the page requested, or null when the request is not paged
     */
    public void prepareRequest(UrlBuilder query, PagingState paging, PagedQuery pagedQuery) {
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            if (query.getParameter(e.getKey()) == null) {
                query.setParameter(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * @return the request for the page of the query that paging stands at
     */
    public QueryRequest createPageRequest(PagedQuery query, PagingState paging) {
        return new ZephyrResponseHandler(this, query, paging);
    }
}
