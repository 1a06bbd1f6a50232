/*
 * Turns numeric error codes into SQL exceptions whose messages come from resource bundles. A
 * static map, shared by all instances, is filled from the bundles on first use and guarded by the
 * class lock. It maps each code to a five-character SQL state and a message template, and getState
 * falls back to state HY000 with a bare "$$" template for codes not in the map. Most factory
 * methods resolve a code through getState, fill the template with expandMessage, log through
 * logMessage at CONFIG level and wrap the text in a SqlException. Instance methods log through the
 * inherited logHandler; static ones use a given builder or the current SqlSession's builder.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.HttpStatusException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ErrorCodes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ParsedRequest;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ProfiledColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;

/**
 * Creates exceptions that contain information (error string) about errors that
 * occur in the SQL layer.
 */
public class ExceptionFactory extends ErrorFactory {
  /**
   * Product whose own bundle is loaded on top of the base bundles; when null, only the base
   * bundles are loaded.
   */
  protected final String productName;

  /**
   * Falls back to the current session's log builder when none is given, and that can still be null
   * outside a session. The bundles are loaded before any message is built, so the product's codes
   * are in the map from the start.
   */
  public ExceptionFactory(String product, LogBuilder logBuilder) {
    super((logBuilder == null) ? getLogBuilder() : logBuilder);
    productName = product;
    loadBundles(productName);
  }

  private static Set<String> loadedProducts = new HashSet<String>();

  /**
   * Runs under the class lock, as getState does, so no thread reads the map while it is being
   * filled. The two base bundles load only while the map is empty, so a later call with another
   * product only adds that product's bundle. Code 6097 is put after the bundles on every call, so
   * its state and text win over any bundle entry with the same code.
   */
  private static synchronized void loadBundles(String product) {
    if (errorStates.isEmpty()) {
      loadBundle(ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.resources.sql-state-messages"));
      loadBundle(ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.resources.cloud-error-messages"));
    }
    if (product != null && !loadedProducts.contains(product)) {
      // Bundle name is built from the product, e.g. product "Mongo" gives
      // "com.zalmeto.aperturedatastudio.jdbc.mongo.MongoLocal". ResourceBundle.getBundle throws
      // MissingResourceException if no such bundle exists. Entries put later replace earlier ones
      // with the same code.
      loadBundle(ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc." + product.toLowerCase() + "." + product + "Local"));
    }
    errorStates.put(6097, new ErrorState(6097, "08001", "A value was not specified for a required property: $$"));
  }

  /**
   * Skips keys that parse to a code of zero or less, and values that do not start with five
   * uppercase letters or digits followed by a space. For example, a value "HY000 Bad value: $$"
   * under a key parsing to 9903 stores state HY000 with template "Bad value: $$".
   */
  private static void loadBundle(ResourceBundle bundle) {
    for (String key : bundle.keySet()) {
      int code = StringUtils.parseErrorCode(key);
      if (code > 0) {
        String value = bundle.getString(key);
        if (value.matches("[A-Z0-9]{5} .*")) {
          errorStates.put(code, new ErrorState(code, value));
        }
      }
    }
  }

  /**
   * Fixed SQL states that are used directly; unlike the codes below, they are not looked up in the
   * map.
   */
  public static final String sqlStateConnectionFailure = "08S01";
  public static final String sqlStateGeneralError = "HY000";
  public static final String sqlStateTimeout = "HYT00";
  public static final String sqlStateTimeoutExpired = "HYT01";
  public static final String sqlStateInvalidAuthorization = "28000";

  /**
   * Numeric error codes, each a key into the state map; newException reports a code negated as the
   * vendor code, so 9903 becomes -9903.
   */
  public static final int errorCode9566 = 9566;

  public static final int errorCode9600 = 9600;
  public static final int errorCode9601 = 9601;
  public static final int errorCode9602 = 9602;
  public static final int errorCode9603 = 9603;
  public static final int errorCode9604 = 9604;
  public static final int errorCode9605 = 9605;
  public static final int errorCode9606 = 9606;
  public static final int errorCode9607 = 9607;
  public static final int errorCode9608 = 9608;
  public static final int errorCode9609 = 9609;
  public static final int errorCode9610 = 9610;
  public static final int errorCode9611 = 9611;
  public static final int errorCode9612 = 9612;
  public static final int errorCode9613 = 9613;
  public static final int errorCode9614 = 9614;
  public static final int errorCode9615 = 9615;
  public static final int errorCode9616 = 9616;
  public static final int errorCode9617 = 9617;
  public static final int errorCode9618 = 9618;
  public static final int errorCode9619 = 9619;
  public static final int errorCode9620 = 9620;
  public static final int errorCode9621 = 9621;
  public static final int errorCode9622 = 9622;
  /**
   * Each named code from here on is picked by a factory method of this class.
   */
  public static final int ioFailure = 9900;
  public static final int dateTimeSyntax = 9901;
  public static final int invalidPath = 9902;
  public static final int syntaxError = 9903;
  public static final int restResponseFailure = 9904;
  public static final int restHttpFailure = 9905;
  public static final int numericSyntax = 9906;
  public static final int errorCode9907 = 9907;
  public static final int errorCode9908 = 9908;
  public static final int errorCode9909 = 9909;
  public static final int errorCode9910 = 9910;
  public static final int errorCode9911 = 9911;
  public static final int errorCode9912 = 9912;
  public static final int errorCode9913 = 9913;
  public static final int errorCode9914 = 9914;
  public static final int errorCode9915 = 9915;
  public static final int valueOutOfRange = 9916;
  public static final int errorCode9917 = 9917;
  public static final int unknownHost = 9918;
  public static final int errorCode9919 = 9919;
  public static final int errorCode9920 = 9920;
  public static final int errorCode9921 = 9921;
  public static final int errorCode9923 = 9923;
  public static final int errorCode9924 = 9924;
  public static final int errorCode9925 = 9925;
  public static final int errorCode9926 = 9926;
  public static final int errorCode9927 = 9927;
  public static final int errorCode9928 = 9928;
  public static final int errorCode9929 = 9929;
  public static final int errorCode9930 = 9930;
  public static final int errorCode9931 = 9931;
  public static final int hostConnectFailure = 9932;
  public static final int errorCode9933 = 9933;
  public static final int errorCode9934 = 9934;
  public static final int errorCode9935 = 9935;
  public static final int errorCode9936 = 9936;
  public static final int errorCode9937 = 9937;
  public static final int errorCode9938 = 9938;
  public static final int errorCode9939 = 9939;
  public static final int errorCode9940 = 9940;
  public static final int malformedUri = 9941;
  public static final int uriSyntax = 9942;
  public static final int errorCode9943 = 9943;
  public static final int errorCode9944 = 9944;
  public static final int errorCode9945 = 9945;
  public static final int errorCode9946 = 9946;
  public static final int errorCode9947 = 9947;
  public static final int errorCode9948 = 9948;
  public static final int errorCode9949 = 9949;
  public static final int errorCode9950 = 9950;
  public static final int errorCode9951 = 9951;
  public static final int errorCode9952 = 9952;
  public static final int errorCode9953 = 9953;
  public static final int errorCode9954 = 9954;
  public static final int errorCode9955 = 9955;
  public static final int errorCode9956 = 9956;
  public static final int errorCode9957 = 9957;
  public static final int errorCode9958 = 9958;
  public static final int errorCode9959 = 9959;
  public static final int errorCode9960 = 9960;
  public static final int errorCode9961 = 9961;
  public static final int errorCode9962 = 9962;
  public static final int errorCode9963 = 9963;
  public static final int errorCode9964 = 9964;
  public static final int errorCode9965 = 9965;
  public static final int errorCode9966 = 9966;
  public static final int errorCode9967 = 9967;
  public static final int errorCode9968 = 9968;
  public static final int errorCode9969 = 9969;
  public static final int errorCode9970 = 9970;
  public static final int errorCode9971 = 9971;
  public static final int errorCode9972 = 9972;
  public static final int errorCode9973 = 9973;
  public static final int errorCode9974 = 9974;
  public static final int errorCode9975 = 9975;
  public static final int errorCode9976 = 9976;
  public static final int socketTimeout = 9977;
  public static final int connectTimeout = 9978;
  public static final int errorCode9979 = 9979;
  public static final int errorCode9980 = 9980;
  public static final int errorCode9981 = 9981;
  public static final int errorCode9982 = 9982;
  public static final int errorCode9983 = 9983;
  public static final int errorCode9984 = 9984;
  public static final int errorCode9985 = 9985;
  public static final int errorCode9986 = 9986;
  public static final int errorCode9987 = 9987;
  public static final int errorCode9988 = 9988;
  public static final int errorCode9989 = 9989;
  public static final int errorCode9990 = 9990;
  public static final int errorCode9991 = 9991;
  public static final int errorCode9992 = 9992;
  public static final int errorCode9993 = 9993;
  public static final int errorCode9994 = 9994;
  public static final int errorCode9995 = 9995;

  /**
   * Gives HY000 for a code with no map entry, through getState's fallback.
   */
  protected String state(int code) {
    return getState(code).sqlState;
  }

  /**
   * Gets the log builder for the current SqlSession.
   */
  public static LogBuilder getLogBuilder() {
    // Gives null when SqlSession.current() is null, so every caller must allow for a null builder.
    SqlSession session = SqlSession.current();
    return session == null ? null : session.getLogBuilder();
  }

  /**
   * Creates a PhoenixException associated with a specified exception and error code.
   * 
   * @param cause - The original exception, if any.
   * @param code - The error code.
   * @param args - Arguments to augment the error message.
   */
  public PhoenixException newException(Exception cause, int code, Object... args) {
    // Logs through this factory's inherited logHandler rather than the session builder.
    return newException(logHandler, cause, code, args);
  }

  /**
   * Creates a PhoenixException associated with the specified error code.
   * 
   * @param code - The error code.
   */
  public static PhoenixException newException(int code) {
    // With no cause and no arguments the message is the bare template; for an unmapped code that
    // is "$$" with nothing replaced.
    return newException((LogBuilder)null, (Throwable)null, code);
  }

  /**
   * Creates a PhoenixException associated with the specified error code and arguments.
   * 
   * @param code - The error code.
   * @param args - Arguments to augment the error message.
   */
  public static PhoenixException newException(int code, Object... args) {
    // A null logger here makes logMessage use the current session's builder.
    return newException((LogBuilder)null, (Throwable)null, code, args);
  }

  /**
   * Creates a PhoenixException associated with a specified exception and error code.
   * 
   * @param logger - The logger used for optional error logging.
   * @param cause - The original exception, if any.
   * @param code - The error code.
   */
  public static PhoenixException newException(LogBuilder logger,
      Throwable cause, int code) {
    // Passes a null array, not an empty one, so expandMessage skips substitution unless a cause
    // supplies its message.
    return newException(logger, cause, code, (Object[])null);
  }

  /**
   * Creates a PhoenixException associated with a specified exception and error code.
   * 
   * @param logger - The logger used for optional error logging.
   * @param cause - The original exception, if any.
   * @param code - The error code.
   * @param args - Arguments to augment the error message.
   */
  public static PhoenixException newException(LogBuilder logger,
      Throwable cause, int code, Object... args) {
    // The message is expanded once, and that same text is both logged and put into the exception.
    ErrorState state = getState(code);
    String message = expandMessage(cause, state, args);
    logMessage(logger, cause, state, message);
    // The vendor code is the negated error code, so hostConnectFailure 9932 becomes -9932; the
    // cause is kept as the exception's cause.
    return new SqlException(cause, message, state.sqlState, -code);
  }

  /**
   * The error an error result reports: its exception, or one made from its message, SQL state and
   * code when the result carries none.
   */
  public static PhoenixException error(QueryResult result) {
    SqlException e = result.getException();
    return e != null ? e : new SqlException(null, result.getErrorMessage(), result.getErrorSqlState(), result.getErrorCode());
  }

  public static PhoenixException propertyTypeException(PropertyTypeException ptEx) {
    // The property exception's own cause becomes the cause here, and its code and arguments fill
    // the template.
    return newException((LogBuilder)null, (Exception)ptEx.getCause(),
        ptEx.getErrorCode(), ptEx.getArguments());
  }

  public static PhoenixException missingRequiredOption(String name) {
    // Builds the error directly instead of through newException, so the vendor code is a positive
    // 6097 rather than negated. The property name fills the "$$" of the template that loadBundles
    // puts for this code.
    ErrorState state = getState(6097);
    String message = expandMessage(null, state, name);
    logMessage(null, null, state, message);
    return new SqlException(null, message, state.sqlState, state.errorCode);
  }

  /** The error for a file of another format version: its name, the version found and the one required. */
  public static PhoenixException badFileVersionNumber(String idName, int version, int requiredVersion) {
    return newException(ErrorCodes.ERROR_9525, idName, version, requiredVersion);
  }

  /**
   * Creates a PhoenixException for a URISyntaxException
   */
  public static PhoenixException uriSyntaxException(URISyntaxException ex) {
    // URISyntaxException reports index -1 when no position is known. That case maps to
    // malformedUri and any other index to uriSyntax; both get the input and the index as
    // arguments.
    return newException(null, ex,
        ex.getIndex() == -1 ? malformedUri : uriSyntax, ex.getInput(), ex.getIndex());
  }

  /**
   * Creates a PhoenixException for a MalformedURLException
   */
  public static PhoenixException malformedURLException(MalformedURLException ex,
      Object input) {
    // The input must be non-null, since toString is called on it; its text is the only argument.
    return newException(null, ex, malformedUri, input.toString());
  }

  /**
   * Creates a PhoenixException for an IOException
   */
  public static PhoenixException ioException(IOException ex) {
    // With no arguments, expandMessage takes the IOException's message as the argument and lists
    // only the deeper causes.
    return newException(null, ex, ioFailure);
  }

  /**
   * Creates a PhoenixException for an IOException
   */
  public static PhoenixException ioException(IOException ex, String parameter) {
    // The parameter is the argument instead of the exception's message, so the IOException itself
    // appears as the first "Caused by" line.
    return newException(null, ex, ioFailure, parameter);
  }

  /**
   * Logs the same text newException would build, but creates no exception; a null logger falls
   * back to the session builder.
   */
  public static void logException(LogBuilder logger, Exception cause, int code, Object... args) {
    ErrorState state = getState(code);
    logMessage(logger, cause, state, expandMessage(cause, state, args));
  }

  public PhoenixException restResponseError(Exception cause, String message) {
    // The message fills the template, and since an argument is given, the cause itself heads the
    // "Caused by" lines.
    return newException(cause, restResponseFailure, message);
  }

  /**
   * Creates a PhoenixException from the specified error code and a response
   * from the REST server
   * 
   * @param code - The error code.
   * @param resp - The REST resonse.
   * @param args - Arguments to augment the error message.
   */
  public PhoenixException restResponseError(int code, ApiResponse resp, Object... args) {
    // Response details are logged only when resp is non-null and CONFIG is on. newException then
    // logs the code and state a second time through the same handler.
    if (resp != null) {
      if (logHandler.isLoggable(Level.CONFIG)) {
        logHandler.startLogMessage();
        logHandler.addLogPair("error", code);
        logHandler.addLogPair("state", getState(code).sqlState);
        resp.logTo(logHandler, logHandler.isConfigLoggable());
        logHandler.log(Level.CONFIG, formatMessage(code, args));
      }
    }
    return newException(logHandler, null, code, args);
  }

  /**
   * Creates a PhoenixException for exceptions related to Socket or IO problems
   * for the specified ioex cause and detail.
   */
  public PhoenixException socketIoException(IOException ioex, String detail, String message, boolean forRead) {
    // The message is used only for logging; the exception's text comes from the template and the
    // detail.
    if (message == null) message = ioex.getMessage();
    boolean config = logHandler.isLoggable(Level.CONFIG);
    if (config) {
      logHandler.startLogMessage(message);
      if (!StringUtils.isBlank(detail)) logHandler.addText(detail);
      logHandler.log(Level.CONFIG, "PhoenixError.socketIoException", ioex);
    }
    PhoenixException ex = null;
    // HttpHostConnectException is a kind of SocketException, so it must be tested first; otherwise
    // it would be reported as a timeout.
    if (ioex instanceof HttpHostConnectException) {
      ex = newException(null, ioex, hostConnectFailure);
    } else if (ioex instanceof SocketTimeoutException || ioex instanceof ConnectTimeoutException || ioex instanceof SocketException) {
      // A plain SocketException lands here too. forRead picks socketTimeout for a read and
      // connectTimeout otherwise, with the detail as the argument.
      if (forRead) {
        ex = newException(null, ioex, socketTimeout, detail);
      } else {
        ex = newException(null, ioex, connectTimeout, detail);
      }
    } else if (ioex instanceof UnknownHostException) {
      ex = newException(null, ioex, unknownHost, detail);
    } else {
      // Any other IOException gives ioFailure with the detail as the argument, so the exception's
      // own message goes into the "Caused by" chain.
      ex = newException(null, ioex, ioFailure, detail);
    }
    return ex;
  }

  public PhoenixException restGeneralError(Exception ex) {
    return newException(ex, restHttpFailure);
  }

  public PhoenixException restHttpError(HttpRequestBase req, StatusLine status, String responseText) {
    // The null logger makes logMessage use the session builder, while the request details below go
    // to this factory's logHandler. The template gets the status code, reason, method, ASCII URI
    // and response text in that order, and HttpStatusException is the first listed cause.
    PhoenixException rc =
        newException((LogBuilder) null,
            new HttpStatusException(req, status), restHttpFailure,
        status.getStatusCode(), status.getReasonPhrase(),
        req.getMethod(), req.getURI().toASCIIString(), responseText);
    if (logHandler.isLoggable(Level.CONFIG)) {
      logHandler.startLogMessage();
      logHandler.addLogPair("method", req.getMethod());
      logHandler.addLogPair("uri", req.getURI().toASCIIString());
      logHandler.addLogPair("status", status.getStatusCode());
      logHandler.addLogPair("reason", status.getReasonPhrase());
      if (!StringUtils.isBlank(responseText))
        logHandler.addLogPair("message", responseText);
      logHandler.log(Level.CONFIG, "PhoenixError.restHttpError");
    }
    return rc;
  }

  /**
   * Creates a PhoenixException for syntax errors encountered in processing a
   * field of the specified metadata, row data and cause exception.
   */
  public static PhoenixException fieldSyntaxError(
      RestSession session, NativeMetaField nmf, Exception cause, String value) {
    // message stays null except for BOOLEAN columns, where it names the accepted spellings.
    String message = null;
    int code;
    // Date and time types give dateTimeSyntax, numeric types give numericSyntax, and every other
    // type gives syntaxError.
    switch (nmf.getSqlType()) {
    case Types.TIME:
    case Types.DATE:
    case Types.TIMESTAMP:
      code = dateTimeSyntax;
      break;

    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.INTEGER:
    case Types.BIGINT:
    case Types.REAL:
    case Types.FLOAT:
    case Types.DOUBLE:
    case Types.NUMERIC:
    case Types.DECIMAL:
      code = numericSyntax;
      break;

    case Types.BOOLEAN:
      code = syntaxError;
      // A profiled column supplies its own true and false texts; for value "yes" with texts "Y"
      // and "N", the message reads Saw "yes", expected "Y" or "N".
      if (nmf.getNativeType() instanceof ProfiledColumnType) {
        ProfiledColumnType pct = (ProfiledColumnType)nmf.getNativeType();
        message = "Saw \"" + value + "\", expected \"" + pct.getTrue() + "\" or \"" + pct.getFalse() + '"';
      } else {
        message = "Saw \"" + value + "\", expected \"true\" or \"false\"";
      }
      break;

    default:
      code = syntaxError;
    }

    // Uses the session's builder, so both session and its logBuilder must be non-null.
    LogBuilder lb = session.logBuilder;
    lb.startLogMessage();
    lb.addLogPair("field", nmf.getErrorMessageName());
    lb.addLogPair("type", nmf.getNativeTypeName());
    if (value != null)
      lb.addLogPair("value", value);
    if (message != null)
      lb.addLogPair("message", message);
    if (cause != null)
      lb.addLogPair("exception", cause.getMessage());
    // lb.toString() is taken after the pairs above are added, so the field, type, value, message
    // and exception text become the message argument; the pairs are logged before newException
    // starts a new log message on the same builder.
    String details = lb.toString();
    // When CONFIG is off, the collected pairs are not logged, and a new message is started on the
    // builder before newException uses it.
    if (lb.isLoggable(Level.CONFIG)) {
      lb.log(Level.CONFIG, "PhoenixError.fieldSyntaxError");
    } else {
      lb.startLogMessage();
    }
    PhoenixException rc =
      newException(lb, cause, code, details);
    return rc;
  }

  public PhoenixException fieldValueOutOfRange(String value) {
    int code = valueOutOfRange;
    if (logHandler.isLoggable(Level.CONFIG)) {
      logHandler.startLogMessage(value);
      logHandler.log(Level.CONFIG, "PhoenixError.valueOutOfRange");
    }
    // Bypasses expandMessage and logMessage: the value text and the state of valueOutOfRange go to
    // ExceptionHelper with the positive code.
    return ExceptionHelper.createException(value, getState(code).sqlState, code);
  }

  public PhoenixException fieldValueOutOfRange(Object value, Object range) {
    // For value 300 and range "0-255", the message is "Value 300 is beyond range 0-255".
    return fieldValueOutOfRange("Value " + value + " is beyond range " + range);
  }

  /** A request URI longer than the limit allows (9534). */
  public PhoenixException queryTooLong(int limit) {
    // The null cause selects the instance overload, so logging goes through logHandler, and the
    // limit is the only argument.
    return newException(null, 9534, Integer.valueOf(limit));
  }

  /**
   * Throws instead of returning; the return type lets callers write throw pathError(...). Each
   * field name is appended after a space and names are joined with " or ", so fields a and b give
   * " a or  b", which expandMessage trims at the ends.
   */
  public PhoenixException pathError(MetaObject meta, MetaField...fields) {
    StringBuilder buf = new StringBuilder();
    for (MetaField field: fields) {
      if (buf.length() > 0) buf.append(" or ");
      buf.append(" ").append(field.getName());
    }
    throw newException(
        invalidPath,
        meta.getOwner().getName(), meta.getName(), buf.toString());
  }

  /**
   * Maps each request URI's {…} placeholders to column names, and drops a request whole if any
   * placeholder matches no column. URI "/x/{a}/y/{b}" with columns A and B gives "A, B", and the
   * kept requests are joined as "(A, B) or (C)". Like the other overload, it throws.
   */
  public PhoenixException pathError(TableMeta table, ParsedRequest[] requests) {
    StringBuilder buf = new StringBuilder();
    List<String> errs = new ArrayList<String>();
    for (ParsedRequest request: requests) {
      int start = request.getUri().indexOf('{');
      int end = request.getUri().indexOf('}');
      while (true) {
        ColumnMetadata2 column =
          findColumnByPath(table, request.getUri().substring(start + 1, end));
        if (column == null) {
          // Clearing buf drops the names already collected for this request.
          buf.setLength(0);
          break;
        }
        buf.append(column.getName());
        // The next placeholder is searched after the current '}'; the loop ends once no further
        // '{' is found.
        start = request.getUri().indexOf('{', end);
        end = request.getUri().indexOf('}', start);
        if (start == -1) break;
        buf.append(", ");
      }
      if (buf.length() > 0) errs.add(buf.toString());
      // buf is reused below for the joined list, so it is cleared after each request.
      buf.setLength(0);
    }
    for (String err: errs) {
      if (buf.length() > 0) buf.append(" or ");
      buf.append('(').append(err).append(')');
    }
    throw newException(
        invalidPath,
        table.getCatalog().getName(), table.getName(), buf.toString());
  }

  // Matches the column's meta path with or without a trailing "/*"
  private ColumnMetadata2 findColumnByPath(TableMeta table, String path) {
    String wildcard = path;
    if (path.endsWith("/*")) {
      path = path.substring(0, path.length() - 2);
    } else {
      wildcard = path + "/*";
    }
    for (ColumnMetadata2 column: table.getColumns2()) {
      String candidate = column.getMetaPath().toUnquotedString();
      if (candidate.equals(path) || candidate.equals(wildcard)) return column;
    }
    return null;
  }

  //
  // SQL state utility methods
  //
  static class ErrorState {
    private final int errorCode;
    private final String sqlState;
    private final String message;

    /**
     * Expects a value already checked by loadBundle: the first five characters are the state, the
     * sixth is the separator, and the trimmed rest is the template. A string shorter than six
     * characters would throw.
     */
    ErrorState(int code, String name) {
      errorCode = code;
      sqlState = name.substring(0, 5);
      message = name.substring(6).trim();
    }

    /**
     * Used where the state and text are given separately, as for the fallback state and code 6097.
     */
    ErrorState(int code, String sqlState, String message) {
      errorCode = code;
      this.sqlState = sqlState;
      this.message = message;
    }
  }

  /**
   * Shared by all instances and filled lazily; only loadBundles and getState touch it, both under
   * the class lock.
   */
  private static final Map<Integer, ErrorState> errorStates = new HashMap<Integer, ErrorState>();

  /**
   * Loads the base bundles on first use if no factory has been built yet. An unknown code is not
   * cached: each call makes a new HY000 entry whose "$$" template turns the first argument into
   * the whole message.
   */
  static synchronized ErrorState getState(int code) {
    if (errorStates.isEmpty()) loadBundles(null);
    ErrorState state = errorStates.get(code);
    if (state == null) {
      state = new ErrorState(code, "HY000", "$$");
    }
    return state;
  }

  /**
   * Passes no cause, so the text has no "Caused by" lines; restResponseError uses it to log before
   * the exception is made.
   */
  public static String formatMessage(int code, Object...args) {
    return expandMessage(null, getState(code), args);
  }

  static String expandMessage(Throwable cause, ErrorState state, Object...args) {
    Throwable nextCause = cause;
    String message = state.message;
    // With a cause but no arguments, the cause's message is the one argument and the "Caused by"
    // list starts at that cause's own cause, so the message is not printed twice.
    if (cause != null && (args == null || args.length == 0)) {
      args = new String[] { cause.getMessage() };
      nextCause = cause.getCause();
    }
    if (args != null) {
      int indx = 0, argIndx = 0;
      boolean used = false;
      String replacement;
      // Each "$$" takes the next argument in order, with null as empty text; the search resumes
      // after the inserted text, so a "$$" inside an argument is not replaced. "Cannot read $$ at
      // $$" with "t.csv" and 5 gives "Cannot read t.csv at 5". Unfilled "$$" stay when the
      // arguments run out, and leftover arguments are dropped.
      for (indx = message.indexOf("$$"); indx > -1 && argIndx < args.length; indx = message.indexOf("$$", indx + replacement.length()), argIndx++) {
        used = true;
        replacement = args[argIndx] == null ? "" : args[argIndx].toString().trim();
        message = message.substring(0, indx) + replacement + message.substring(indx + 2);
      }
      // With no "$$" at all, the template is used as a String.format pattern, so "%s not found"
      // with "t" gives "t not found".
      if (!used) {
        message = String.format(message, args);
      }
      // If neither step changed the text, each non-blank argument is appended after a space:
      // template "Failed" with "a", null and "b" gives "Failed a b".
      if (message.equals(state.message)) {
        // For cases where there's no "$$"
        for (int i = 0; i < args.length; i++) {
          String arg = args[i] == null ? null : args[i].toString().trim();
          if (!StringUtils.isBlank(arg)) message = message.trim() + ' ' + arg;
        }
      }
    }
    // Each further cause adds a line "Caused by: <class>", followed by ": <message>" only when
    // that message is non-blank; the final trim removes spaces left at the ends.
    while (nextCause != null) {
      message = message.concat("\nCaused by: " + nextCause.getClass().getName());
      if (!StringUtils.isBlank(nextCause.getMessage())) {
        message = message.concat(": " + nextCause.getMessage());
      }
      nextCause = nextCause.getCause();
    }
    return message.trim();
  }

  private static void logMessage(LogBuilder logger, Throwable cause, ErrorState state, String message) {
    // Without a builder it falls back to the session's, and logs nothing if that is also null or
    // if CONFIG is off.
    if (logger == null) logger = getLogBuilder();
    if (logger != null && logger.isLoggable(Level.CONFIG)) {
      logger.startLogMessage();
      logger.addLogPair("code", state.errorCode);
      logger.addLogPair("sqlState", state.sqlState);
      if (cause != null) {
        logger.addLogPair("exception", cause.getMessage());
        // At FINE, each stack frame of the cause is added as a pair keyed by its index, with 0 for
        // the top frame.
        if (logger.isLoggable(Level.FINE)) {
          StackTraceElement[] stack = cause.getStackTrace();
          for (int i = 0; i < stack.length; i++) {
            logger.addLogPair(Integer.toString(i), stack[i].toString());
          }
        }
      }
      logger.log(Level.CONFIG, message);
    }
  }
}
