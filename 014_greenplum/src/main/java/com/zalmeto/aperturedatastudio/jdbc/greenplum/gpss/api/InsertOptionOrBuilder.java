package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read access shared by InsertOption and its builder.
 */
public interface InsertOptionOrBuilder extends MessageOrBuilder {
}
