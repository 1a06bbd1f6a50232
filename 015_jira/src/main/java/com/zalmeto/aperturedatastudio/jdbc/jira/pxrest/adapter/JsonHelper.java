package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;

/**
 * This class contains utility methods to assist with retrieving values from JsonNode objects.
 */
public class JsonHelper {

    /**
     * Only static helpers are offered; the private constructor prevents instances.
     */
    private JsonHelper() {
    }

    /**
     * Returns the node with the specified name from node.
     *
     * @param node The parent node to retrieve the node from.
     * @param name The name of the node to fetch.
     * @return The associated JsonNode object of node with an node name matching name.
     */
    public static final JsonNode getNode(JsonNode node, String name) {
        // Lookup is delegated to StringUtils.findNode, so its matching rules apply to every getter
        // in this class.
        return StringUtils.findNode(null, node, name, true);
    }

    /**
     * Returns the string value of an node.
     *
     * @param node The parent node to retrieve the node from.
     * @param name The name of the node to fetch.
     * @return The string value of the node with the name specified by 'name'. Returns null if the node is null/not
     *         present.
     */
    public static final String getString(JsonNode node, String name) {
        JsonNode n = getNode(node, name);
        // A JSON null and a missing node both give null; objects, arrays and numbers come back as
        // their asText form.
        return n == null || n.isNull() ? null : n.asText();
    }

    /**
     * Returns the integer value of an node.
     *
     * @param node The parent node to retrieve the node from.
     * @param name The name of the node to fetch.
     * @return The integer value of the node with the name 'name'. Returns null if the node is null/not present.
     */
    public static final Integer getInteger(JsonNode node, String name) {
        // Any exception gives null rather than propagating, including NumberFormatException from
        // text such as "12a" or a number outside the int range.
        try {
            JsonNode n = getNode(node, name);
            if (n == null) {
                return null;
            }

            if (n.isIntegralNumber()) {
                return n.canConvertToInt() ? n.asInt() : null;
            } else if (n.isTextual()) {
                // Numeric text such as "42" is accepted; floating values such as 4.5 reach the
                // else branch and give null.
                return Integer.parseInt(n.asText());
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the boolean value of a node.
     *
     * @param node The parent node to retrieve the node from.
     * @param name The name of the node to fetch.
     * @return Boolean representation of the value. Returns null if the node is null/not present.
     */
    public static final Boolean getBoolean(JsonNode node, String name) {
        JsonNode n = getNode(node, name);
        if (n != null) {
            if (n.isBoolean()) {
                return n.asBoolean();
            } else if (n.isTextual()) {
                // Text matching is exact and case-sensitive, so "True" or "1" give null.
                if ("true".equals(n.asText())) {
                    return true;
                } else if ("false".equals(n.asText())) {
                    return false;
                }
            }
        }
        return null;
    }

    /**
     * Join the JsonArray into a comma seperated string.
     *
     * @param array The array to join.
     * @return The joined array. Returns null if the node is null/not present.
     */
    public static String joinArray(JsonNode array) {
        // An empty or non-array node gives null, not an empty string. Elements are appended as
        // their asText value without quoting or escaping.
        if (array != null && array.isArray() && array.size() != 0) {
            StringBuilder fieldBuilder = new StringBuilder();
            for (int i = 0; i < array.size(); ++i) {
                fieldBuilder.append(array.get(i).asText()).append(',');
            }
            // Drops the trailing comma left by the loop, so ["a","b"] becomes "a,b".
            if (fieldBuilder.length() > 0) {
                fieldBuilder.setLength(fieldBuilder.length() - 1);
            }
            return fieldBuilder.toString();
        }
        return null;
    }

}
