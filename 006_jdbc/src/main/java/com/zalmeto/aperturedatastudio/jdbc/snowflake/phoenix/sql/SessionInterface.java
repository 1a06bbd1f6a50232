package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ArrayRowCollector;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.LobRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.IdentityValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SequenceValue;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * What a client works with in an engine session (HSQLDB's SessionInterface): requests, results
 * and their rows, transactions and savepoints, session attributes, large objects and time zones.
 */
public interface SessionInterface {

    QueryResult execute(QueryResult request);

    ArrayRowCollector openNavigator(long cursorId, int resultType, int updatable);

    void closeNavigator(long cursorId);

    SequenceValue nextSequenceValue(long length);

    IdentityValue nextIdentityValue(long length);

    void writeLobStream(LobRequest request, InputStream stream);

    long getId();

    boolean isClosed();

    void close();

    boolean isCloudSession();

    void addWarning(PhoenixException warning);

    Object getAttribute(int property);

    void setAttribute(int property, Object value);

    boolean isAutoCommit();

    void setAutoCommit(boolean autoCommit);

    boolean isReadOnlyDefault();

    void setReadOnlyDefault(boolean readOnly);

    int getIsolation();

    void setIsolationDefault(int level);

    void checkTransaction();

    void prepareCommit();

    void commit(boolean chain);

    void rollback(boolean chain);

    void savepoint(String name);

    void rollbackToSavepoint(String name);

    void releaseSavepoint(String name);

    void resetSession();

    int getStreamBlockSize();

    Calendar getCalendar();

    Calendar getUtcCalendar();

    int getClientOffset();

    int getRawOffset();

    DateTimeValue getCurrentDate();

    SimpleDateFormat getMonthFormat();

    HsqlProperties getClientProperties();

    TypeHelper getTypeHelper();

    String getDatabaseUrl();

    String getInternalConnectionURL();
}
