package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of DatabaseMetaData.getTypeInfo, in the order they were added.
 */
public class TypeInfoList {

    private final List<TypeInfoEntry> entries = new ArrayList<>();

    public void add(TypeInfoEntry entry) {
        entries.add(entry);
    }

    public int count() {
        return entries.size();
    }

    public TypeInfoEntry get(int index) {
        return entries.get(index);
    }
}
