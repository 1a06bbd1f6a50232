package com.zalmeto.aperturedatastudio.jdbc.greenplum.gpss.api;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read access shared by the write request and its builder. Each string field comes as a String and
 * as UTF-8 bytes, and the has methods tell whether a message field is set.
 */
public interface WriteRequestOrBuilder extends MessageOrBuilder {
    boolean hasLocation();

    ConnectionConfig getLocation();

    ConnectionConfigOrBuilder getLocationOrBuilder();

    String getName();

    ByteString getNameBytes();

    String getTableName();

    ByteString getTableNameBytes();

    String getSchemaName();

    ByteString getSchemaNameBytes();

    String getFilter();

    ByteString getFilterBytes();

    int getRetries();

    String getDelimiter();

    ByteString getDelimiterBytes();

    String getQuote();

    ByteString getQuoteBytes();

    boolean hasErrorMode();

    InsertOption getErrorMode();

    InsertOptionOrBuilder getFormat();

    boolean hasEncoding();

    UpdateOption getEncoding();

    UpdateOptionOrBuilder getDelimiterOption();

    boolean hasOptions();

    MergeOption getOptions();

    MergeOptionOrBuilder getNameList();

    WriteRequest2.OptionCase getTableOptionsOrBuilder();
}
