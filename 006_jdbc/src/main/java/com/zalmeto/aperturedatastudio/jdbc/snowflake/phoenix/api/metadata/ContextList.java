package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The complex-field contexts configured for one package (schema) of the map, in configuration
 * order.
 */
public class ContextList implements Iterable<ComplexContext> {

    private final String packageName;
    private final List<ComplexContext> contexts = new ArrayList<>();

    public ContextList(String packageName) {
        this.packageName = packageName;
    }

    public String getName() {
        return packageName;
    }

    public void add(ComplexContext context) {
        contexts.add(context);
    }

    public int size() {
        return contexts.size();
    }

    public boolean isEmpty() {
        return contexts.isEmpty();
    }

    @Override
    public Iterator<ComplexContext> iterator() {
        return contexts.iterator();
    }

    @Override
    public String toString() {
        return packageName + contexts;
    }

    /** Adds the names the contexts map their columns to, so generated names avoid them. */
    public void collectNames(java.util.Set<String> names) {
        for (ComplexContext context : contexts) {
            for (ColumnMetadata column : context) {
                if (column.mapped != null) {
                    names.add(column.mapped);
                }
            }
        }
    }
}
