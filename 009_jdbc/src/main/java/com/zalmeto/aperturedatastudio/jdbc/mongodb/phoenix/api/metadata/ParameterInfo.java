package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A report (native procedure) with its parameters; the data source fills them on first use
 * (AbstractDataAdapter.loadReportParameterInfo), which marks them loaded.
 */
public class ParameterInfo extends AbstractColumn implements MetaReport {

    private final List<ParameterDef> parameters = new ArrayList<>();
    private boolean loaded;

    public ParameterInfo(String name) {
        this.name = name;
    }

    public int getParameterCount() {
        return parameters.size();
    }

    public ParameterDef getParameter(int index) {
        return parameters.get(index);
    }

    public void addParameter(ParameterDef parameter) {
        parameters.add(parameter);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
