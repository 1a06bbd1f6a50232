package com.zalmeto.aperturedatastudio.jdbc.oracle;

import java.util.ArrayList;

/**
 * The bind values of one call; reset keeps the objects for the next call.
 */
public class OracleInternalParameterSet {
    private final ArrayList<OracleInternalParameter> parameters = new ArrayList<>();
    private int count;

    public void reset() {
        count = 0;
    }

    public OracleInternalParameter addParameter() {
        if (count == parameters.size())
            parameters.add(new OracleInternalParameter());
        return parameters.get(count++);
    }

    public int size() {
        return count;
    }

    public OracleInternalParameter get(int i) {
        return parameters.get(i);
    }
}
