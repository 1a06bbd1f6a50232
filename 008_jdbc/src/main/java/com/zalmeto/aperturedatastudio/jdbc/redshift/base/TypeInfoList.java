package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import java.util.ArrayList;

public class TypeInfoList extends ArrayList<TypeInfoEntry>
{
    public void addEntry(TypeInfoEntry entry)
    {
        add(entry);
    }
}
