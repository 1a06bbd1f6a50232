/*
 * Shared listener keeping every default callback, so no property is skipped.
 */
package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

public class NoOpMetadataListener implements ODataMetadataListener {
    public static final ODataMetadataListener INSTANCE = new NoOpMetadataListener();
    private NoOpMetadataListener() { }
}
