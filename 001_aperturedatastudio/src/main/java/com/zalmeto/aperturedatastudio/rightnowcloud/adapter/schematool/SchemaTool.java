package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool;

/**
 * A tool run over the native metadata after it is read and before its
 * relationships are resolved (see NativeMetadata.applyTools).
 */
public interface SchemaTool {
}
