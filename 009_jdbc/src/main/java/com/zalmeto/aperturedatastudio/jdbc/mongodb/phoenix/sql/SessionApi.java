package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Diagnostic;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.LobResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BlobId;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.ClobId;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampData;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A session of the engine as its clients see it (HSQLDB's SessionInterface): requests are sent
 * as results and answered with results; transactions, savepoints, attributes, LOBs and the
 * session's time zone.
 */
public interface SessionApi {

    long getSessionId();

    void close();

    boolean isClosed();

    void setIsolation(int level);

    int getIsolation();

    void setAutoCommit(boolean autoCommit);

    boolean getAutoCommitFlag();

    void clearWarningsInternal();

    void checkOpen();

    void commitInternal(boolean chain);

    void rollbackInternal(boolean chain);

    void resetSession();

    void savepointSet(String name);

    void savepointRelease(String name);

    void savepointRollback(String name);

    void setReadOnlyDefault(boolean readOnly);

    boolean isReadOnlyFlag();

    int getStreamBlockSize();

    String getDbUrl();

    String getUrl();

    QueryResult execute(QueryResult request);

    RowBuffer getNavigator(long resultId, int offset, int size);

    void closeNavigator(long resultId);

    TimestampData getCurrentDate();

    Object getAttribute(int id);

    void setAttribute(int id, Object value);

    BlobId createBlob(long length);

    ClobId createClob(long length);

    void receiveLob(LobResult part, InputStream in);

    void addWarning(Diagnostic warning);

    int getTimeZoneOffset();

    int getRawOffset();

    Calendar getCalendar();

    Calendar getUtcCalendar();

    SimpleDateFormat getMonthFormat();

    SessionCatalog getSessionCatalog();

    HsqlProperties getClientProperties();

    boolean isAvailable();
}
