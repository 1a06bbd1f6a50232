package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;

import java.util.function.Supplier;

/*
 * JSON path where each element of the path is either an object name or an array index.
 * The path can contain object names and array indeces, seperated by slashes.
 */
public class JsonPathSegment {
    /** The name of the value for this objects level. */
    protected String name;

    /** The array index for this level. */
    protected int index;

    /** Whether the container created for this level is an array or an object. */
    protected boolean isArray;

    /** Reference to the next level of path. */
    protected JsonPathSegment next;

    protected JsonPathSegment(String name, boolean isArray, JsonPathSegment next) {
        this.name = name;
        this.isArray = isArray;
        this.next = next;
    }

    protected JsonPathSegment(int index, boolean isArray, JsonPathSegment next) {
        this.index = index;
        this.isArray = isArray;
        this.next = next;
    }

    /**
     * Builds the chain from the end backward. E.g. "a/b[2]/c" gives a -> b -> [2] -> c, with
     * isArray set on b because its child is an index. "m[0][1]" nests arrays. An empty path gives
     * null.
     */
    public static JsonPathSegment parse(String path) {
        JsonPathSegment head = null;
        boolean isArray = false;

        // Make sure the path starts with a slash for the root level
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        int end = path.length();

        for (int i = path.length() - 1; i >= 0; i--) {
            char ch = path.charAt(i);
            // A slash directly before '[' is not a separator, and a trailing slash is ignored.
            if (ch == '/') {
                if ((i < (path.length() - 1)) && (path.charAt(i + 1) != '[')) {
                    head = new JsonPathSegment(path.substring(i + 1, end), isArray, head);
                    isArray = false;
                }
                end = i;
            }
            if (ch == ']') {
                end = i;
            }
            if (ch == '[') {
                // Text between brackets must parse as an int, or NumberFormatException is thrown.
                int index = Integer.parseInt(path.substring(i + 1, end));
                head = new JsonPathSegment(index, isArray, head);
                isArray = true;
                end = i;
            }
        }
        return head;
    }

    protected JsonNode createContainerNode() {
        if (isArray) {
            return StringUtils.JSON_MAPPER.createArrayNode();
        }
        return StringUtils.JSON_MAPPER.createObjectNode();
    }

    /**
     * Walks or builds the path under parent and returns the node at its end. Existing non-null
     * nodes are kept, so leafValue is stored only where the leaf is missing or a null array slot.
     * Throws if parent is not the kind this segment expects.
     */
    public JsonNode resolve(JsonNode parent, JsonNode leafValue) {
        Supplier<JsonNode> nonleafValue = () -> (next == null) ? leafValue : createContainerNode();

        JsonNode node;
        if (name == null) {
            if (!parent.isArray()) {
                throw new IllegalArgumentException("Expected array node");
            }
            ArrayNode array = (ArrayNode) parent;
            if (index < array.size()) {
                node = array.get(index);
                if (node.isNull()) {
                    node = nonleafValue.get();
                    array.set(index, node);
                }
            } else {
                // Pads with null entries, which a later isNull check replaces. E.g. index 3 on an
                // empty array adds three nulls, then the node.
                for (int i = array.size(); i < index; i++) {
                    array.add((JsonNode) null);
                }
                node = nonleafValue.get();
                array.add(node);
            }
        } else {
            if (!parent.isObject()) {
                throw new IllegalArgumentException("Expected Object node");
            }
            node = ((ObjectNode) parent).get(name);
            if (node == null) {
                node = nonleafValue.get();
                ((ObjectNode) parent).set(name, node);
            }
        }
        return (next == null) ? node : next.resolve(node, leafValue);
    }

    @Override
    public String toString() {
        String str = (name == null) ? "[" + index + "]" : name;
        if (next == null) {
            return str;
        }
        // E.g. "a/b[2]/c": no leading slash, and no slash before an index.
        return str + (isArray ? "" : "/") + next.toString();
    }
}
