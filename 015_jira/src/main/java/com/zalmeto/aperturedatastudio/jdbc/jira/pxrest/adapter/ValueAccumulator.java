/*
 * Collects values of one DataType either as a single string or as a list of strings, using state
 * to track which form it holds and whether set has been called. The constructor picks the form, a
 * string starting in state -1 and a list in state -2, and set moves forward through the states
 * that isEmpty reads.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

import java.util.LinkedList;

public class ValueAccumulator {

    public ValueAccumulator(String v, DataType t) {
        state = -1;
        value = v;
        list = null;
        type = t;
    }

    //--------------------------------------------------------------------------

    public ValueAccumulator(LinkedList<String> v, DataType t) {
        state = -2;
        value = null;
        list = v;
        type = t;
    }

    //--------------------------------------------------------------------------

    /** Collect a value */
    void set(String v) {

        // States: -1 single not yet set, -2 list not yet set, 1 single set once, 2 list appended
        // to, 0 otherwise. A second set on a single value stores it and moves to 0, after which
        // set only keeps state at 0 and isEmpty reports true.
        switch (state) {
            // no value -> single value
            case -1:
                value = v;
                state = 1;
                break;
            // no value -> list (which may have no initial value)
            case -2:
                // The list given to the constructor may be null; it is then created on the first
                // set.
                if (list == null) {
                    list = new LinkedList<>();
                    list.add(v);
                } else {
                    list.add(v);
                }
                state = 2;
                break;
            // single value
            case 1:
                value = v;
                state = 0;
                break;
            case 2:
                list.add(v);
                break;
            default:
                state = 0;
                break;
        }
    }

    //--------------------------------------------------------------------------

    /** Check if no values */
    public boolean isEmpty() {

        switch (state) {

            // State 0 and any other state not listed count as empty.
            default:
                return true;

            case 1:
            // single value, value is set
            case -1:
                // no value
                return value == null;

            case 2:
                // list (which may have no values)
            case -2:
                // A list given to the constructor with elements is non-empty even before any set.
                return list == null || list.size() == 0;
        }
    }

    //--------------------------------------------------------------------------

    public DataType getType() {
        return type;
    }

    //--------------------------------------------------------------------------

    public String getValue() {
        return value;
    }

    //--------------------------------------------------------------------------

    int state;
    /**
     * Holds the single value; it stays null for an accumulator built from a list, which is what
     * getValue then returns.
     */
    String value;
    LinkedList<String> list;
    private DataType type;
}
