package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.util.ArrayList;

/** The rows of getTypeInfo in their listed order; each entry's column description is derived as it is added. */
public class TypeInfoList extends ArrayList<TypeInfo> {
    @Override
    public boolean add(TypeInfo ti) {
        ti.deriveColumnInfo();
        return super.add(ti);
    }
}
