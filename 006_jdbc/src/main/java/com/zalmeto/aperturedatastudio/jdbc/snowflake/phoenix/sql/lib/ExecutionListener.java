package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.util.ArrayList;

/**
 * An ordered list of the engine objects a task works through (HSQLDB's OrderedHashSet as a list),
 * such as the sessions a timer checks or the rows a session holds locks on.
 */
public class ExecutionListener extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    /** Adds the object unless the list holds it already. */
    @Override
    public boolean add(Object o) {
        return !contains(o) && super.add(o);
    }
}
