/*
 * Read access that ListTableRequest and its builder share: an optional location config, tested
 * with hasLocation, and a schema string or its UTF-8 bytes.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface SchemaInfoOrBuilder extends MessageOrBuilder {
    boolean hasLocation();

    ConnectionConfig getLocation();

    ConnectionConfigOrBuilder getLocationOrBuilder();

    String getSchema();

    ByteString getSchemaBytes();
}
