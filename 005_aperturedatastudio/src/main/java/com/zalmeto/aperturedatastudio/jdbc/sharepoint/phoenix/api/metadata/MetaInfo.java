package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

/** Names the metadata of a connection. */
public class MetaInfo {
    private final String name;

    public MetaInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
