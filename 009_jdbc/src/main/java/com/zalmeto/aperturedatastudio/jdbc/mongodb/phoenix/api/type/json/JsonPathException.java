/*
 * Lookup failure raised while walking a parsed path. One constructor reports an input that is null
 * or of a type that cannot hold JSON. The other combines an error code with the part of the path
 * consumed so far.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.json;

import org.json.JSONException;

/**
 * Exception thrown if lookup in JSON data fails
 */
public class JsonPathException  extends JSONException {
    private static final long serialVersionUID = 5680041545659529241L;

    /**
     * These codes sit at the very bottom of the int range so that describe can tell them apart
     * from an out-of-range array index passed through the same parameter.
     */
    static final int EXPECTED_ARRAY = Integer.MIN_VALUE+1;
    static final int NO_OBJECT = Integer.MIN_VALUE+2;
    static final int EXPECTED_OBJECT = Integer.MIN_VALUE+3;

    JsonPathException(Object json) {
        super(messageFor(json));
    }

    private static String messageFor(Object json) {
        if (json == null) {
            return "The object that was supposed to contain valid JSON instead was null";
        }

        return String.format("Do not know how to parse JSON contained in %s",
                json.getClass().getName());
    }

    JsonPathException(JsonPathParser parser, int error) {
        super(describe(error) + parser.consumedPath());
    }

    private static String describe(int error) {
        switch (error) {
            case EXPECTED_ARRAY: return "Expected an array at ";
            case NO_OBJECT: return "No object ";
            case EXPECTED_OBJECT: return "Expected an object at ";
            // Any other value is taken as the missing index itself, e.g. 5 gives "No array element
            // 5 in " followed by the consumed path.
            default: return String.format("No array element %d in ", error);
        }
    }
}
