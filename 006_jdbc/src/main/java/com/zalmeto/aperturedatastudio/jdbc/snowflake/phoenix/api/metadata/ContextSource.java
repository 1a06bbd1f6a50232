package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * The complex-field contexts of a map configuration, grouped by package (schema) name.
 */
public class ContextSource {

    private final Map<String, ContextList> byPackage = new HashMap<>();

    /** The contexts of the package, or null when none are configured for it. */
    public ContextList findContextList(String packageName) {
        return byPackage.get(packageName);
    }

    /** Adds a context to its package's list. */
    public void add(String packageName, ComplexContext context) {
        byPackage.computeIfAbsent(packageName, ContextList::new).add(context);
    }
}
