/*
 * Bridges a native caller to the SQL engine. execute checks a request's 4-byte big-endian length
 * header and decodes it into a ProtocolMessage. Connect requests go to CloudSession.openSession,
 * and all others to the handler RequestDispatcher finds for the message handle and index. The
 * reply is then encoded to bytes. Exceptions while handling become an encoded error reply; bad
 * lengths and failures while encoding return the fixed errorReply. replyBuffer and calendar are
 * reused by every call without locking.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.ReplyWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RequestReader;
import com.zalmeto.aperturedatastudio.rightnowutil.LogUtil;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JniCommunicator {
  static String revision = "$Revision$";
  
  private final Logger logger;
  private final com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory driverHandler;
  private final String driverName;
  
  /**
   * The array execute returns is stored here and passed to the next call's ReplyWriter.
   */
  private byte[] replyBuffer = new byte[4096];
  /**
   * One shared static array returned by abort. Every failed call gets the same instance.
   */
  private static final byte[] errorReply = new byte[37];
  
  /**
   * Requests shorter than this are rejected before any header field is read.
   */
  private static final int MIN_HEADER_LENGTH = 16;
  
  static {
    // Setup fixed error message
    errorReply[3] = 37;
    errorReply[7] = 2;
    errorReply[19] = 5;
    errorReply[20] = 65;
    errorReply[21] = 66;
    errorReply[22] = 79;
    errorReply[23] = 82;
    errorReply[24] = 84;
  }
    
    
  private GregorianCalendar calendar = new GregorianCalendar();
  
  public JniCommunicator(String engineName, String logDir) {
    // Logging is initialized before the logger is looked up, and the logger name is built from the
    // engine's base name.
    CloudSession.initLogging(logDir, engineName);
    this.driverName = engineName;
    String shortName = CloudSession.getBaseName(engineName);
    logger = Logger.getLogger("datadirect.cloud.drivercommunication." + shortName);
    driverHandler = new com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory(logger);
  }
  
  /**
   * Handles a binary protocol request and returns the reply.
   * 
   * @param request - binary representation of a protocol message
   * @return reply - result of the request
   */
  public byte[] execute(byte[] request) {
    // This check keeps extractInt from reading past a short array.
    if (request.length < MIN_HEADER_LENGTH) {
      return abort("Invalid request buffer length");
    }
    
    int bufferSize = extractInt(request, 0);
    // The declared length must lie between the header minimum and the array length; bytes past it
    // are ignored. The reader skips the 4-byte length and gets bufferSize - 4 bytes.
    if (bufferSize < MIN_HEADER_LENGTH || bufferSize > request.length) {
      return abort("Invalid request buffer length");
    }
    
    if (logger.isLoggable(Level.FINEST)) {
      logBytes(request, true);
    }

    try {
      // The inner catch turns any handler failure into an encoded error reply. The outer catch
      // only covers failures while writing that reply.
      try {
        RequestReader reader = new RequestReader(request, 4, bufferSize - 4, calendar);
        ProtocolMessage requestObj = new ProtocolMessage(reader);
        ProtocolMessage replyObj;
        if (requestObj.type == ProtocolMessage.CONNECT) {
          replyObj = connect(requestObj);
        } else {
          // Call the handler for the request protocol class.
          int index = requestObj.index;
          replyObj = RequestDispatcher.lookup(requestObj.handle, index).handle(requestObj);
        }
        ReplyWriter replyWriter = new ReplyWriter(replyBuffer, calendar);
        replyObj.write(replyWriter);
        replyBuffer = replyWriter.toByteArray();
      } catch (Throwable e) {
        ProtocolMessage replyObj = new ProtocolMessage(e, null /* no warnings */);
        ReplyWriter replyWriter = new ReplyWriter(replyBuffer, calendar);
        replyObj.write(replyWriter);
        replyBuffer = replyWriter.toByteArray();
      }
    } catch (Throwable e) {
      // getMessage may be null, in which case the log reads "null".
      return abort(e.getMessage());
    }
    
    if (logger.isLoggable(Level.FINEST)) {
      logBytes(replyBuffer, false);
    }
    
    return replyBuffer;
  }
  
  private final byte[] abort(String reason) {
    // This is a severe communication error so return an error message for it
    logger.config("Communication error with driver: " + reason);
    if (logger.isLoggable(Level.FINEST)) {
      logBytes(errorReply, false);  
    }
    return errorReply;
  }
  
  /**
   * Opens a session for a connect request.
   * 
   * @param requestObj connect request
   * @return reply
   * @throws SchemaException 
   */
  private final ProtocolMessage connect(ProtocolMessage requestObj) throws SchemaException {
    
    if (logger.isLoggable(Level.FINER)) {
      TimeZone zone = calendar.getTimeZone();
      logger.finer("TimeZone: " + zone ); 
    }
    
    return CloudSession.openSession(logger, driverHandler, requestObj);
  }
  
  // -------------------------------------------------------------------------------------------------------
  // Internal Utilities
  // -------------------------------------------------------------------------------------------------------
  
  static int extractInt(byte[] buffer, int pos) {
    // Big-endian read of four bytes at pos, which needs pos + 3 to be in range. Masking with 0xFF
    // undoes sign extension, so bytes 00 00 01 02 give 258, and FF FF FF FF gives -1.
    int a = buffer[pos++];
    int b = buffer[pos++];
    int c = buffer[pos++];
    int d = buffer[pos];
    
    int i = ((a & 0xFF) << 24) + ((b & 0xFF) << 16) + ((c & 0xFF) << 8) + (d & 0xFF);
    
    return i;
  }
  
  final void logBytes(byte[] buffer, boolean isRequest) {

    StringBuilder sb = new StringBuilder();
    int bufferLength = extractInt(buffer, 0);
    int type = extractInt(buffer, 4);
    // Out-of-range types are logged with the first type name.
    if (type < 0 || type >= ProtocolMessage.typeNames.length) {
      type = 0;
    }
    
    int markerPos = Integer.MAX_VALUE;
    int markerEndPos = Integer.MAX_VALUE;
    
    if (type == 17) {
      // Mask the connect payload so that it does not get into the log.
      markerPos = 20;
      if (buffer.length >= markerPos + 4) {
        markerEndPos = markerPos + extractInt(buffer, markerPos) + 4;
        // The sensitive values (the passwords) follow with a length of their own and are masked too.
        if (markerEndPos >= markerPos + 4 && buffer.length >= markerEndPos + 4) {
          markerEndPos += extractInt(buffer, markerEndPos) + 4;
        }
      }
    }
    
    sb.append(ProtocolMessage.typeNames[type]);
    sb.append(" ");
    sb.append(isRequest ? " request: " : " reply: ");
    sb.append(bufferLength);
    sb.append(" bytes\r\n");
    
    
    int nBytes = 0;
    boolean moreBytes = true;
    
    // Each line shows 32 bytes in hex and then as characters, padding past the declared length.
    // The loop runs while nBytes <= bufferLength, so a 64-byte buffer prints three lines, the last
    // fully padded.
    while (moreBytes) {
      // Generate buffer in groups of 32 bytes
      for (int i = nBytes; i < nBytes + 32; i++) {
        if (i < bufferLength) {
          byte b = (i >= markerPos && i < markerEndPos) ? 0 : buffer[i];
          
          char[] hexChars = byteToHex(b);
          sb.append(hexChars[0]);
          sb.append(hexChars[1]);
        } else {
          sb.append("  ");
        }
        sb.append(' ');
      }
      sb.append("        ");
      // Time to emit the ASCII columns
      for (int i = nBytes; i < nBytes + 32; i++) {
        if (i < bufferLength) {
          byte b = (i >= markerPos && i < markerEndPos) ? 0 : buffer[i];
          
          char charOfByte = byteToASCII(b);
          sb.append(charOfByte);
        } else {
          sb.append(' ');
        }
      }
      
      sb.append("\r\n");
      nBytes += 32;
      moreBytes = (nBytes <= bufferLength);
    }
    sb.append("\r\n");
    
    LogUtil.log(Level.FINEST, logger, sb.toString());
  }


  static char[] hexDigits = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  static char[] byteToHex(byte b) {
    char[] result = new char[2];
    // The high nibble is shifted down and masked, so -1 gives "FF" and 0x3A gives "3A".
    result[0] = hexDigits[(b >> 4) & 0xF];
    result[1] = hexDigits[b & 0xF];
    return result;
  }

  static char byteToASCII(byte b) {
    // Only the printable range 32 to 126 is shown as itself; every other byte shows as a dot.
    if (b > 31 && b < 127)
      return (char) b;
    
    return '.';
  }
  
}
