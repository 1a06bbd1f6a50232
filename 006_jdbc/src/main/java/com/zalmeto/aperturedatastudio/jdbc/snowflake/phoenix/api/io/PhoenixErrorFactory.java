/*
 * Turns numbered error codes and their message arguments into PhoenixException instances.
 * buildError formats the message with the inherited formatMessage, logs it through the context
 * logger when CONFIG is enabled, and splits the text into a SQL state and a message for a
 * SqlException whose vendor code is negative. Most other methods pass a fixed code and an argument
 * array to ExceptionFactory.createFromCode. Static methods need no factory instance, and only
 * buildError uses the logger set by the constructors.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public abstract class PhoenixErrorFactory extends SqlErrors {
   static String footprint = "$Revision$";

   public final AsyncLogger contextLogger;

   public PhoenixErrorFactory(AsyncLogger logger) {
      this.contextLogger = logger;
   }

   /**
    * Wraps the given Logger in a new AsyncLogger, so this constructor never leaves contextLogger
    * null.
    */
   public PhoenixErrorFactory(Logger logger) {
      this.contextLogger = new AsyncLogger(logger);
   }

   /**
    * Passes subcode 0, which is below 11, so the code itself becomes the vendor code: 9552 gives
    * -9552.
    */
   public PhoenixException createCodeError(int codeOrSubCode) {
      return this.buildError(null, codeOrSubCode, 0, null);
   }

   public PhoenixException buildError(Throwable cause, int code, int subcode, Object[] args) {
      String errStr = formatMessage(code, subcode, args);
      // Subcodes of 11 or more replace the code: code 9501 with subcode 0 gives vendor code -9501,
      // while with subcode 20 it gives -20.
      int errCode = subcode < 11 ? code : subcode;
      // Nothing is logged when contextLogger is null or CONFIG is off; when a cause is present, it
      // goes with the log entry.
      if (this.contextLogger != null && this.contextLogger.isLoggable(Level.CONFIG)) {
         this.contextLogger.startLogMessage(errStr);
         if (cause != null) {
            this.contextLogger.log(Level.CONFIG, "PhoenixError.error", cause);
         } else {
            this.contextLogger.log(Level.CONFIG, "PhoenixError.error");
         }
      }

      // the formatted message starts with a five-character state, a separator, then the text
      return new SqlException(cause, errStr.substring(6), errStr.substring(0, 5), -errCode);
   }

   public PhoenixException createRangeError(int top, int bottom) {
      return ExceptionFactory.createFromCode(9518, new Object[]{top, bottom});
   }

   public PhoenixException createIndexError(int index) {
      return ExceptionFactory.createFromCode(9501, new Object[]{index});
   }

   public PhoenixException createNameError(String name) {
      return ExceptionFactory.createFromCode(9502, new Object[]{name});
   }

   public PhoenixException createValueError(String value) {
      return ExceptionFactory.createFromCode(9503, new Object[]{value});
   }

   public PhoenixException createPairError(String a, String b) {
      return ExceptionFactory.createFromCode(9551, new Object[]{a, b});
   }

   public PhoenixException createTypedError(String type, int a, int b) {
      return ExceptionFactory.createFromCode(9514, new Object[]{type, a, b});
   }

   /**
    * Only the message text is handed on, not ex itself; a null message becomes a null argument.
    */
   public PhoenixException fromException(Exception ex) {
      String msg = ex.getMessage();
      return ExceptionFactory.createFromCode(9513, new Object[]{msg});
   }

   /**
    * Unlike fromException, this passes the XMLStreamException itself as well as its message to
    * createException.
    */
   public static PhoenixException fromXmlException(XMLStreamException e) {
      String msg = e.getMessage();
      return createException(e, 9517, 0, new Object[]{msg});
   }

   public PhoenixException createCountError(int count) {
      return ExceptionFactory.createFromCode(9509, new Object[]{count});
   }

   public PhoenixException createTextError(String text) {
      return createWithText(9510, text);
   }

   public PhoenixException createMismatchError(String a, String b) {
      return ExceptionFactory.createFromCode(9511, new Object[]{a, b});
   }

   public PhoenixException createConflictError(String a, String b) {
      return ExceptionFactory.createFromCode(9523, new Object[]{a, b});
   }

   public PhoenixException createRejectError(String a, String b) {
      return ExceptionFactory.createFromCode(9524, new Object[]{a, b});
   }

   public static PhoenixException createRowError(String name, int a, int b) {
      return ExceptionFactory.createFromCode(9525, new Object[]{name, a, b});
   }

   public static PhoenixException createObjectError(Object val) {
      return ExceptionFactory.createFromCode(9526, new Object[]{val});
   }

   public PhoenixException createObjectPairError(Object first, Object second) {
      return ExceptionFactory.createFromCode(9527, new Object[]{first, second});
   }

   public static PhoenixException createNamedError(String name, String value) {
      return ExceptionFactory.createFromCode(9537, new Object[]{name, value});
   }

   public PhoenixException createStateError(int state) {
      return ExceptionFactory.createFromCode(9532, new Object[]{state});
   }

   public PhoenixException createLimitError(int limit) {
      return ExceptionFactory.createFromCode(9534, new Object[]{limit});
   }

   public PhoenixException createUnsupportedError(String name) {
      return ExceptionFactory.createFromCode(9536, new Object[]{name});
   }

   public PhoenixException createMissingError(String name) {
      return ExceptionFactory.createFromCode(9540, new Object[]{name});
   }

   public static PhoenixException createFormatError(String name) {
      return ExceptionFactory.createFromCode(9541, new Object[]{name});
   }

   /**
    * Same code and arguments as createStringInstanceError, but callable without an instance; the
    * second message argument is always an empty string.
    */
   public static PhoenixException createStringError(String other) {
      return ExceptionFactory.createFromCode(9270, new String[]{other, ""});
   }

   public PhoenixException createStringInstanceError(String other) {
      return ExceptionFactory.createFromCode(9270, new String[]{other, ""});
   }

   public static PhoenixException createOrderError(int col, int numCols) {
      return ExceptionFactory.createFromCode(9545, new Object[]{col, numCols});
   }

   /**
    * Uses fromCode from the superclass chain and passes no message arguments.
    */
   public static PhoenixException createClosedError() {
      return fromCode(9552);
   }

   /**
    * errStr fills both the first and the third message slots, with a and b in the second and
    * fourth.
    */
   public static PhoenixException buildFormatError(String errStr, Object a, Object b) {
      return ExceptionFactory.createFromCode(9554, new Object[]{errStr, a, errStr, b});
   }

   @Deprecated
   public PhoenixException raise(Throwable cause, String errStr, String stateStr, int errCode) {
      // Despite the return type, this never returns normally; it always throws the new
      // SqlException.
      throw new SqlException(cause, errStr, stateStr, errCode);
   }
}
