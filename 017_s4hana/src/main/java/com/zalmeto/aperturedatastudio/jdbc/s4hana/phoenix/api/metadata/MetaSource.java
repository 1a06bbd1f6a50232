package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.core.LogBuilder;

import java.util.logging.Logger;

/** The source that metadata is resolved for; it names the logger of its sessions. */
public class MetaSource {
    private final String name;

    public MetaSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A new builder for each caller, since a builder holds one message at a time. */
    public LogBuilder getLogBuilder() {
        return new LogBuilder(Logger.getLogger(name));
    }
}
