/*
 * Records one HTTP request for statistics reporting. The constructor captures method, URI, status,
 * response content type, request body length, timing and counts, and later setters add parse
 * timing, byte and row totals, data format, error text and a note. fillRow then flattens
 * everything into a fixed 22-slot row. Strings pass through a per-instance map, so equal values
 * within one record share one instance.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;

import java.util.HashMap;
import java.util.Map;

public class RequestStatistics {
  private final Map<String, String>               interned = new HashMap<>();
  private final String                            name;
  private final String                            method;
  private final String                            uri;
  private final String                            threadName;
  private final int                               columnCount;
  private final int                               rowCount;
  private final int                               fieldCount;
  private final int                               connectionId;
  private final long                              startTime;
  private final long                              endTime;
  /**
   * Long.MIN_VALUE marks that no parse step has been recorded yet; fillRow reports it as 0.
   */
  private long                                    parseStart = Long.MIN_VALUE;
  private long                                    parseEnd = Long.MIN_VALUE;
  private final int                               statusCode;
  private final long                              contentLength;
  private final boolean                           connectionReused;
  private int                                     rowsParsed;
  private long                                    bytes;
  private String                                  format;
  private String                                  contentType;
  private String                                  error;
  private String                                  note;

  /**
   * request must be non-null; response may be null, which gives status code 0 and no content type.
   */
  public RequestStatistics(String name, HttpRequestBase request, HttpResponse response, int connectionId, long start, long end, int columnCount, int rowCount,
         int fieldCount, boolean connectionReused) {
    final StatusLine                line = (response == null ? null : response.getStatusLine());
    this.name = intern(name);
    this.method = intern(request.getMethod());
    this.uri = intern(request.getURI().toString());
    this.columnCount = columnCount;
    this.rowCount = rowCount;
    this.fieldCount = fieldCount;
    this.contentLength = contentLength(request);
    this.connectionId = connectionId;
    this.startTime = start;
    this.endTime = end;
    this.statusCode = (line == null ? 0 : line.getStatusCode());
    this.contentType = (response == null ? null : intern(contentType(response)));
    this.error = null;
    this.threadName = intern(Thread.currentThread().getName());
    this.connectionReused = connectionReused;
    this.note = null;
  }

  private static String contentType(HttpResponse response) {
    org.apache.http.Header
          header = response.getFirstHeader("Content-Type");
    return (header == null ? null : header.getValue());
  }

  public String getName() {
    return (name);
  }

  /**
   * Only requests that can carry an entity contribute a length; other requests, and those without
   * an entity, give 0, which fillRow turns into null.
   */
  private long contentLength(HttpRequestBase request) {
    if (!(request instanceof HttpEntityEnclosingRequestBase)) {
      return (0L);
    } else {
      final org.apache.http.HttpEntity
                                      entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
      return (entity == null ? 0L : entity.getContentLength());
    }
  }

  /**
   * Returns the first equal string already stored in this object's map, or stores s; the map is
   * not shared between instances.
   */
  private String intern(final String s) {
    return (interned.computeIfAbsent(s, key -> s));
  }

  public void setFormat(DataFormat format) {
    this.format = (format == null ? null : intern(format.toString()));
  }

  public void setBytes(long bytes) {
    this.bytes = bytes;
  }

  public void setRowsParsed(int rowsParsed) {
    this.rowsParsed = rowsParsed;
  }

  public void setNote(String note) {
    this.note = note;
  }

  /**
   * The first call fixes parseStart and every call moves parseEnd forward; calls at 1000 and 1500
   * ms give start 1000 and end 1500, and an earlier clock reading never lowers parseEnd.
   */
  public void updateParseAction() {
    Long                          n = System.currentTimeMillis();
    if (parseStart == Long.MIN_VALUE) {
      parseStart = n;
    }
    parseEnd = Math.max(parseEnd, n.longValue());
  }

  /**
   * error must be non-null; only its message is kept, and that message may be null.
   */
  public void setError(Throwable error) {
    this.error = intern(error.getMessage());
  }

  /**
   * buffer must have at least 22 slots; row is zero-based and stored one-based, and negative
   * counts are reported as null.
   */
  public void fillRow(int row, Object[] buffer) {
    buffer[0] = row + 1;
    buffer[1] = name;
    buffer[2] = method;
    buffer[3] = uri;
    buffer[4] = (columnCount < 0 ? null : Integer.valueOf(columnCount));
    buffer[5] = (rowCount < 0 ? null : Integer.valueOf(rowCount));
    buffer[6] = (fieldCount < 0 ? null : Integer.valueOf(fieldCount));
    buffer[7] = (rowsParsed < 0 ? null : Integer.valueOf(rowsParsed));
    buffer[8] = bytes;
    buffer[9] = connectionId;
    buffer[10] = statusCode;
    buffer[11] = format;
    buffer[12] = contentType;
    buffer[13] = error;
    buffer[14] = (contentLength == 0L ? null : Long.valueOf(contentLength));
    buffer[15] = startTime;
    buffer[16] = endTime;
    buffer[17] = threadName;
    buffer[18] = (connectionReused);
    buffer[19] = (parseStart == Long.MIN_VALUE ? 0L : parseStart);
    buffer[20] = (parseEnd == Long.MIN_VALUE ? 0L : parseEnd);
    buffer[21] = (note);
  }
}
