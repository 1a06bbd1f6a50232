package com.zalmeto.aperturedatastudio.jdbc.mongodb.network;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBError;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

/**
 * Supplies a connection with shared scratch buffers, logging, session options, the error factory
 * and an optional JIT logger name. SocketConnection reads the options, error factory and logger
 * name from it.
 */
public interface ConnectionContext {
    StringBuilder getStringBuilder();

    char[] getCharBuffer(int i);

    byte[] getByteBuffer(int i);

    LogBuilder getLogBuilder();

    ConnectionOptions getSessionOptions();

    MongoDBError getMongoDBError();

    String getJITLoggerName();
}
