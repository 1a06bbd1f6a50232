package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

/** An element that holds values by position. */
public interface ArrayElement
{
    int size();

    DataElement get(int index);
}
