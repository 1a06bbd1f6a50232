package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query;

/** A group of conditions, as the request builder walks it. */
public interface Precedence
{
    int getChildCount();

    QueryContext getChild(int index);
}
