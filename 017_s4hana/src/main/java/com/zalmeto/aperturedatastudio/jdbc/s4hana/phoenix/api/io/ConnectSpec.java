package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io;

/** Where a session connects: the root URL of the service. */
public class ConnectSpec {
    public final String url;

    public ConnectSpec(String url) {
        this.url = url;
    }
}
