/*
 * Read access to a write request: a connection config, schema and table names, location,
 * condition, batch size, delimiter and encoding, each string also available as UTF-8 bytes. It
 * also exposes three option messages with has-checks that tell absent from default, and
 * getOptionCase, typed as OpenRequest.OptionCase.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface WriteRequestOrBuilder extends MessageOrBuilder {
    boolean hasConfig();

    ConnectionConfig getConfig();

    ConnectionConfigOrBuilder getConfigOrBuilder();

    String getSchemaName();

    ByteString getSchemaNameBytes();

    String getTableName();

    ByteString getTableNameBytes();

    String getLocation();

    ByteString getLocationBytes();

    String getCondition();

    ByteString getConditionBytes();

    int getBatchSize();

    String getDelimiter();

    ByteString getDelimiterBytes();

    String getEncoding();

    ByteString getEncodingBytes();

    boolean hasInsertOption();

    InsertOption getInsertOption();

    InsertOptionOrBuilder getInsertOptionOrBuilder();

    boolean hasUpdateOption();

    UpdateOption getUpdateOption();

    UpdateOptionOrBuilder getUpdateOptionOrBuilder();

    boolean hasMergeOption();

    MergeOption getMergeOption();

    MergeOptionOrBuilder getMergeOptionOrBuilder();

    OpenRequest.OptionCase getOptionCase();
}
