package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A configured name of the relational map: the native name, the SQL name it is mapped to, and the
 * mappings of its members (the tables of a schema, the columns of a table).
 */
public class NameMapping {

    private final String name;
    private final String mappedName;
    private final Map<String, NameMapping> children = new LinkedHashMap<String, NameMapping>();

    public NameMapping(String name, String mappedName) {
        this.name = name;
        this.mappedName = mappedName;
    }

    public String getName() {
        return name;
    }

    public String getMappedName() {
        return mappedName;
    }

    public void addChild(NameMapping child) {
        children.put(child.name, child);
    }

    /** The mapping of the member of that native name, or null. */
    public NameMapping findChild(String nativeName) {
        return children.get(nativeName);
    }

    public Collection<NameMapping> getChildren() {
        return children.values();
    }

    /** Adds the SQL names of the mapped members, so generated names keep clear of them. */
    public void reserveNames(Set<String> names) {
        for (NameMapping child : children.values()) {
            if (child.mappedName != null) {
                names.add(child.mappedName);
            }
        }
    }
}
