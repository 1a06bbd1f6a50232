package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read access shared by UpdateOption and its builder.
 */
public interface UpdateOptionOrBuilder extends MessageOrBuilder {
}
