package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts a YAML document into a Jackson tree. SnakeYAML is reached only through reflection, so
 * it is an optional dependency; callers can check isAvailable first.
 */
public class JsonStreamReader {
    /**
     * SimpleDateFormat keeps mutable state, so one converter instance must not format dates on
     * several threads at once. Dates get millisecond precision and a numeric offset such as +0000.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    public JsonNode read(InputStream yamlStream) {
        Map<Object, Object> yamlMap = loadYaml(yamlStream);

        ObjectNode rootNode = StringUtils.JSON_MAPPER.createObjectNode();
        if (yamlMap != null)
            populateObject(rootNode, yamlMap);
        return rootNode;
    }

    /**
     * The document root must be a mapping; any other root fails the cast to Map.
     */
    private Map<Object, Object> loadYaml(InputStream yamlStream) {
        try {
            Class<?> loaderOptionsClass = Class.forName("org.yaml.snakeyaml.LoaderOptions");
            Object loaderOptions = loaderOptionsClass.getConstructor().newInstance();

            // SafeConstructor builds only standard YAML types such as maps, lists, scalars, dates
            // and binary, not arbitrary Java classes named by tags.
            Class<?> safeConstructorClass = Class.forName("org.yaml.snakeyaml.constructor.SafeConstructor");
            Object safeConstructor = safeConstructorClass.getConstructor(loaderOptionsClass).newInstance(loaderOptions);

            Class<?> baseConstructorClass = Class.forName("org.yaml.snakeyaml.constructor.BaseConstructor");
            Class<?> yamlClass = Class.forName("org.yaml.snakeyaml.Yaml");
            Constructor<?> yamlConstructor = yamlClass.getConstructor(baseConstructorClass);
            Object yaml = yamlConstructor.newInstance(safeConstructor);

            Method load = yamlClass.getMethod("load", InputStream.class);
            Map<Object, Object> yamlMap = (Map<Object, Object>) load.invoke(yaml, yamlStream);
            return yamlMap;
        } catch (ClassNotFoundException e) {
            throw ExceptionFactory.newException((LogBuilder) null, e, 9601);
        } catch (NoSuchMethodException | SecurityException e) {
            throw ExceptionFactory.newException((LogBuilder) null, e, 9602);
        } catch (InstantiationException e) {
            throw ExceptionFactory.newException((LogBuilder) null, e, 9604);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw ExceptionFactory.newException((LogBuilder) null, e, 9603);
        }
    }

    /**
     * Null until first checked; after that the answer is fixed for the life of the class.
     */
    private static Boolean yamlAvailable = null;

    /**
     * Synchronized so the lazy check and its assignment run under one lock. Only
     * ClassNotFoundException counts as absent.
     */
    public static synchronized boolean isAvailable() {
        if (yamlAvailable == null) {
            try {
                Class.forName("org.yaml.snakeyaml.Yaml");
                yamlAvailable = true;
            } catch (ClassNotFoundException e) {
                yamlAvailable = false;
            }
        }
        return yamlAvailable;
    }

    /**
     * Keys become their toString form, so numeric or boolean keys turn into text, and two keys
     * with the same text keep only the one visited last. Integer, Long and BigInteger keep the
     * width the parser chose; BigInteger is written as decimal text, not a number. A map or list
     * reached twice through a YAML alias is copied into each place. Any other value type raises
     * error 9946 with the class name.
     */
    private void populateObject(ObjectNode target, Map<Object, Object> source) {
        for (Map.Entry<Object, Object> entry : source.entrySet()) {
            String field = entry.getKey().toString();
            Object value = entry.getValue();
            if (value instanceof String)
                target.put(field, (String) value);
            else if (value instanceof Integer)
                target.put(field, (Integer) value);
            else if (value instanceof Boolean)
                target.put(field, (Boolean) value);
            else if (value instanceof Map) {
                ObjectNode childNode = StringUtils.JSON_MAPPER.createObjectNode();
                Map<Object, Object> childValue = (Map<Object, Object>)value;
                target.set(field, childNode);
                populateObject(childNode, childValue);
            }
            else if (value instanceof List || value instanceof Set) {
                ArrayNode childNode = StringUtils.JSON_MAPPER.createArrayNode();
                Collection<Object> childValue = (Collection<Object>)value;
                target.set(field, childNode);
                populateArray(childNode, childValue);
            }
            else if (value == null)
                target.putNull(field);
            else if (value instanceof Long)
                target.put(field, (Long) value);
            else if (value instanceof Double)
                target.put(field, (Double) value);
            else if (value instanceof Date)
                target.put(field, dateFormat.format((Date)value));
            else if (value instanceof byte[])
                target.put(field, (byte[]) value);
            else if (value instanceof BigInteger)
                    target.put(field, ((BigInteger)value).toString());
            else
                throw ExceptionFactory.newException(
                        9946,
                        new Object[] {value.getClass().toString()});
        }
    }

    /**
     * Follows the same type rules and error as populateObject, for sequence items.
     */
    private void populateArray(ArrayNode target, Collection<Object> source) {
        for (Object item : source) {
            if (item instanceof String)
                target.add((String)item);
            else if (item instanceof Integer)
                target.add((Integer)item);
            else if (item instanceof Boolean)
                target.add((Boolean)item);
            else if (item instanceof Map) {
                ObjectNode childNode = StringUtils.JSON_MAPPER.createObjectNode();
                Map<Object, Object> childValue = (Map<Object, Object>)item;
                target.add(childNode);
                populateObject(childNode, childValue);
            }
            else if (item instanceof List || item instanceof Set) {
                ArrayNode childNode = StringUtils.JSON_MAPPER.createArrayNode();
                Collection<Object> childValue = (Collection<Object>)item;
                target.add(childNode);
                populateArray(childNode, childValue);
            }
            else if (item == null)
                target.addNull();
            else if (item instanceof Long)
                target.add((Long)item);
            else if (item instanceof Double)
                target.add((Double)item);
            else if (item instanceof Date)
                target.add(dateFormat.format((Date)item));
            else if (item instanceof BigInteger)
                target.add(((BigInteger)item).toString());
            else if (item instanceof byte[])
                target.add((byte[])item);
            else
                throw ExceptionFactory.newException(
                        9946,
                        new Object[] {item.getClass().toString()});
        }
    }
}
