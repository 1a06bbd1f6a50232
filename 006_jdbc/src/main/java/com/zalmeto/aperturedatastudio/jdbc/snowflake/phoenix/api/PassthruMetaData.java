package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * A snapshot of the scalar answers of the source's DatabaseMetaData (names, versions, keyword
 * lists, limits and support flags), taken once in pass-through mode so the driver's own metadata
 * can answer them without asking the source again. Keys are the method names, for example
 * "getDatabaseProductName" or "supportsBatchUpdates".
 */
public class PassthruMetaData {

    private final Map<String, Object> values = new TreeMap<>();

    /** Reads every no-argument method of the metadata that gives a String, boolean, int or long. */
    public void populate(DatabaseMetaData metaData) throws SQLException {
        if (metaData == null) {
            return;
        }
        for (Method m : DatabaseMetaData.class.getMethods()) {
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Class<?> type = m.getReturnType();
            if (type != String.class && type != boolean.class && type != int.class && type != long.class) {
                continue;
            }
            try {
                values.put(m.getName(), m.invoke(metaData));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // An answer the source cannot give is left out; the caller falls back to its own.
            }
        }
    }

    public boolean has(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        Object v = values.get(name);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        Object v = values.get(name);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public int getInt(String name, int defaultValue) {
        Object v = values.get(name);
        return v instanceof Number ? ((Number) v).intValue() : defaultValue;
    }
}
