package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

import java.util.Map;

/** An element that holds named values, walked as name/value entries in document order. */
public interface ObjectElement extends Iterable<Map.Entry<String, DataElement>>
{
}
