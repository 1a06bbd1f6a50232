package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.Paging;

/**
 * The service a request runs against, as the query builders see it.
 */
public interface ServiceAdapter
{
    /** The service's paging settings, or null without paging. */
    Paging getPaging();
}
