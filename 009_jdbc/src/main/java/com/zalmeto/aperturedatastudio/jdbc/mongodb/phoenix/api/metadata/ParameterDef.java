package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter of a report (native procedure): its name and the values it takes.
 */
public class ParameterDef extends AbstractColumn {

    private final List<Object> values = new ArrayList<>();

    public ParameterDef(String name) {
        this.name = name;
    }

    public int getValueCount() {
        return values.size();
    }

    public Object getValue(int index) {
        return values.get(index);
    }

    public void addValue(Object value) {
        values.add(value);
    }
}
