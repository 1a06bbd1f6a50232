package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read access shared by ConnectionConfig and its builder.
 */
public interface ConnectionConfigOrBuilder extends MessageOrBuilder {
}
