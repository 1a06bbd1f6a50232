package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object (table-like entity) of the native schema and its top-level fields by name. Only the
 * members whose types compile today are here; the rest join with the metadata layer.
 */
public class MetaObject {

    private String name;
    private final Map<String, MetaField2> fields = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The top-level field of that name, or null. */
    public MetaField2 getField(String name) {
        return fields.get(name);
    }

    public int getFieldCount() {
        return fields.size();
    }

    /** Called by each top-level field as it is made. */
    void addField(MetaField2 field) {
        fields.put(field.getName(), field);
    }

    @Override
    public String toString() {
        return name;
    }
}
