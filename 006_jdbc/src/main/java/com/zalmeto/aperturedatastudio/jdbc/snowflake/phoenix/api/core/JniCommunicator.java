/*
 * Handles request byte arrays. execute checks a command byte and a 4-byte big-endian length,
 * decodes the message into a QueryResult request and writes the reply into a reusable output
 * buffer. Command byte 31 goes to connect, which opens the Session that every later command runs
 * against. Failures are written back as error results. When even that fails, or the buffer is
 * malformed, the fixed ABORT reply is returned. Construction sets up logging for the data source
 * and tries to load a fixed list of legacy driver classes, and loadDriver loads a named class on
 * request, replying with a status byte and text.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.DatabaseRegistry;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rowio.BufferWriter;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JniCommunicator {
    
    static String footprint = "$Revision$";

    private final PhoenixErrorFactory error;

    /**
     * Reused across calls: each reply is written through it, and the field is then replaced by the
     * writer's buffer, which may have grown. execute returns this field itself rather than a copy.
     */
    private byte[] outputBuffer = new byte[4096];

    private final AsyncLogger logBuilder;

    /**
     * Static, so every abort from any instance returns the same array object. Its contents are set
     * in the static block.
     */
    private static final byte[] ABORT = new byte[37];

    private static final int SANITY_LENGTH = 5;

    private final GregorianCalendar calendar = new GregorianCalendar();

    /**
     * Null until a connect succeeds. Every command other than 31 in execute runs against it.
     */
    private Session session;
    
	private static final String[] LegacyDrivers = new String[]{
		"com.zalmeto.aperturedatastudio.jdbc.autorest.AutoRESTDriver",
		"com.zalmeto.aperturedatastudio.jdbc.googlebigquery.GoogleBigQueryDriver",
		"com.zalmeto.aperturedatastudio.jdbc.sforce.SForceDriver",
		"com.zalmeto.aperturedatastudio.jdbc.snowflake.SnowflakeDriver"
	};
		
    static final int	LDR_RC_ERROR	= 0;
    static final int	LDR_RC_SUCCESS	= 1;

    private static final int oldSQLCONNECT = 0x11;

    // canned reply returned whenever a request cannot be processed
    static {
        ABORT[0] = 2;
        ABORT[4] = 37;
        ABORT[9] = 5;
        ABORT[20] = (byte) 'A';
        ABORT[21] = (byte) 'B';
        ABORT[22] = (byte) 'O';
        ABORT[23] = (byte) 'R';
        ABORT[24] = (byte) 'T';
    }

    public JniCommunicator(String dataSource, String modulesDir) {
        Session.initLogging(modulesDir, dataSource);
        String key = Session.normalizeName(dataSource);
        // The logger name ends with the normalized data source name, so each data source gets its
        // own logger.
        Logger logger = Logger.getLogger("datadirect.cloud.drivercommunication." + key);
        logBuilder = new AsyncLogger(logger);
        error = new PhoenixErrorFactory(null, logBuilder);
        
  		loadLegacyDrivers();
    }
    
    /**
     * Loads each legacy driver class. A failure is logged as a warning, except when the class
     * file is simply absent from the system class path.
     */
	private void loadLegacyDrivers() {
		for (String cname : LegacyDrivers) {
			try {
				Class.forName(cname);
			} catch (ClassNotFoundException not) {
				// The failure is ignored only when the class file is absent from the system class
				// path and the exception message is exactly the class name. A missing class with
				// any other message, or a class file that is present but still fails to load, is
				// logged as a warning.
				if (ClassLoader.getSystemResource(cname.replace('.', '/') + ".class") != null
				|| !cname.equals(not.getMessage())) {
					complain(cname, not);
				}
			} catch (Throwable t) {
				// Any other Throwable, such as an Error raised while initializing the class, is
				// always logged.
				complain(cname, t);
			}
		}
	}
	
	private void complain(String cname, Throwable oops) {
		logBuilder.startLogMessage().addLogPair("class", cname).addException(oops, true)
        .log(Level.WARNING, "JniCommunicator.ctor");
	}


    /**
     * Loads the named driver class.
     * 
     * @param packagedName The fully qualified name of the driver class to be loaded.
     * @return byte[] that is the result of the processing.  This is 1 byte boolean (0 - fail, 1 - success) followed by
     * 				a string that provides the error details if failed.
     */
    public byte[] loadDriver(String packagedName) {
        // Starts as success and drops to LDR_RC_ERROR only if Class.forName throws an Exception.
        // The reply text is three CRLF-separated lines, the last ending with "success" or the
        // exception message.
        int ret = LDR_RC_SUCCESS;
        StringBuilder b = new StringBuilder("loadDriver");
        b.append("\r\n");

        b.append("packaged name: ").append(packagedName).append("\r\n");
        b.append("status: ");
        logBuilder.startLogMessage().addLogPair("class", packagedName);

        try {
			Class.forName(packagedName);
        	b.append("success");
        	logBuilder.addLogPair("status", "success").log(Level.CONFIG,"JniCommunicator.jniLoadDriver");
        } catch (Exception e) {
            ret = LDR_RC_ERROR;
 			b.append(e.getMessage());
            logBuilder.addLogPair("status", "fail").addException(e, true)
	            .log(Level.SEVERE, "JniCommunicator.jniLoadDriver");
        } 

        byte[] response = serializeLoadDriverResponse(ret, b.toString());

        return response;
    }

    /**
     * Raw serialization. Throws no Exceptions of its own.
     */
	private byte[] serializeLoadDriverResponse(int result,
			String message) {
		// Starts at 16 bytes. The writer may grow it, so the buffer is read back before the writer
		// closes. On an IOException, dst is returned as last assigned, which may still be the
		// original 16-byte array.
		byte[] dst = new byte[16];
		try (BufferWriter w = new BufferWriter(dst)){
			w.writeByte(result);
			w.writeString(message);
			dst = w.getBuffer(); // may have resized
		} catch (IOException e) {
		}
		return dst;
	}

    public byte[] execute(byte[] buffer) {
        // Validation comes before any parsing. SANITY_LENGTH bytes are needed to hold the command
        // byte plus the 4-byte length at offset 1.
        if (buffer == null || buffer.length <= 0)
            return abort("Invalid request buffer");

        if (buffer.length < SANITY_LENGTH)
            return abort("Invalid request buffer length");

        int messageLength = extractInt(buffer, 1);

        // The declared length must cover at least those 5 bytes and fit inside the buffer.
        // Trailing bytes past it are allowed and are only reported when FINEST logging is on.
        if (messageLength < SANITY_LENGTH || messageLength > buffer.length)
            return abort("Invalid request message length");

        if (logBuilder.isFinestLoggable())
            logBytes(buffer, true);

        if (logBuilder.isFinestLoggable() && messageLength < buffer.length) {
            String msg = "buffer length (" + buffer.length + ") is greater than message length (" + messageLength + ")";
            logBuilder.startLogMessage(msg).log(Level.CONFIG, "JniCommunicator.inputBytes");
        }

        try {
            // The inner catch turns any failure while decoding or executing into an error
            // QueryResult, which is written as the reply. The outer catch returns ABORT only if
            // writing that error also fails.
            try {
                // The stream is bounded by messageLength, so trailing bytes are never read.
                ByteArrayInputStream basin = new ByteArrayInputStream(buffer, 0, messageLength);
                DataInputStream in = new DataInputStream(basin);
                int commandByte = in.read();
                // For command byte 0 in a buffer longer than 20 bytes, checkForOldConnect may
                // throw a version mismatch, and the inner catch reports it as an error reply.
                if (commandByte == 0 && buffer.length > 20)
                    checkForOldConnect(buffer);

                CalendarRowReader rr = new CalendarRowReader(buffer, 1, messageLength - 1, calendar);
                rr.setJniMode(true);

                QueryResult result;
                if (commandByte == 31) {
                    // Command 31 is read with no session and goes to connect. All other commands
                    // use the session that an earlier connect opened.
                    result = connect(QueryResult.readRequest(null, null, commandByte, in, rr, true));
                } else {
                    QueryResult request = QueryResult.readRequest(session, null, commandByte, in, rr, true);
                    result = session.executeLob(request);
                }

                CalendarRowWriter writer = new CalendarRowWriter(outputBuffer, calendar);
                writer.setJniMode(true);
                result.write(writer, false);
                outputBuffer = writer.getBuffer();
            } catch (Throwable oops) {
                QueryResult errorResponse = QueryResult.fromThrowable(oops);
                CalendarRowWriter writer = new CalendarRowWriter(outputBuffer, calendar);
                errorResponse.write(writer, false);
                outputBuffer = writer.getBuffer();
            }
            
        } catch (Throwable oops) {
            return abort(oops.getMessage());
        }

        if (logBuilder.isFinestLoggable()) {
            logBytes(outputBuffer, false);
            logMemoryUsage("JNI after");
        }

        return outputBuffer;
    }

    private void checkForOldConnect(byte[] buffer) {
        // Reads three big-endian ints. When the one at offset 0 is above 20 and the one at offset
        // 4 equals oldSQLCONNECT, the one at offset 16 must be 14, or the method throws.
        if (extractInt(buffer, 0) > 20 && extractInt(buffer, 4) == oldSQLCONNECT) {
            int protoVersion = extractInt(buffer, 16);
            if (protoVersion != 14) {
                throw PhoenixErrorFactory.protocolVersionMismatch(14, protoVersion);
            }
        }
    }

    /**
     * Logs the reason at CONFIG, dumps the reply bytes at FINEST and returns the shared ABORT
     * array.
     */
    private byte[] abort(String message) {
        logBuilder.startLogMessage("ProtocolError").addLogPair("message", message)
                .log(Level.CONFIG, "JniCommunicator.abort");
        if (logBuilder.isFinestLoggable()) {
            logBytes(ABORT, false);
        }
        return ABORT;
    }

    /*
     * This method will connect to a database and create a Session.
     */
    private QueryResult connect(QueryResult request) throws SqlException {
        if (logBuilder.isFinerLoggable()) {
            logBuilder.startLogMessage().addLogPair("TimeZone", calendar.getTimeZone().toString())
                    .log(Level.FINER, "JniCommunicator.connect");
        }

        // The session is replaced only on success. A failed connect leaves any earlier session in
        // place and still returns the error result as the reply.
        QueryResult connectResult = Session.connect(logBuilder, error, request);
        if (!connectResult.isError()) {
            session = DatabaseRegistry.openSession(connectResult.getConnection(), connectResult.getSessionId());
            session.setWritePending();
        }

        return connectResult;
    }

    /**
     * Reads four bytes big-endian starting at position; for example, 00 00 01 02 gives 258. The
     * caller must make sure position + 3 is inside the array.
     */
    public static int extractInt(byte[] buffer, int position) {
        return ((buffer[position++] & 0xFF) << 24) + ((buffer[position++] & 0xFF) << 16)
                + ((buffer[position++] & 0xFF) << 8) + (buffer[position] & 0xFF);
    }

    /**
     * Dumps the message as rows of 32 bytes, hex on the left and printable text on the right. It
     * stops after 32 rows, that is 1024 bytes, with a truncation note.
     */
    void logBytes(byte[] a, boolean in) {
        StringBuilder sb = new StringBuilder();
        byte commandType = a[0];
        int messageLength = extractInt(a, 1);

        int badStart = Integer.MAX_VALUE;
        int badEnd = Integer.MAX_VALUE;

        // A command-0 message longer than 20 bytes is dumped only up to its first 20 bytes.
        if (commandType == 0 && messageLength > 20)
            messageLength = 20;

        int LOGIN = 31;
        // The 4-byte length at offset 9 gives the span to hide: hex shows CC and text shows '*'.
        // Example: a length of 8 masks bytes 13 to 20. A request too short to hold that length
        // has nothing to hide.
        if (commandType == LOGIN && a.length >= 13) {
            int at = 9; // position of the length of the masked field
            badStart = at + 4;
            badEnd = badStart + extractInt(a, at);
        }

        int i = 0;
        sb.append(QueryResult.commandName(commandType)).append(" ");
        sb.append(in ? " request: " : " reply: ").append(messageLength).append(" bytes").append("\r\n");
        for (;;) {
            for (int ii = i; ii < i + 32; ii++) {
                if (ii < messageLength) {
                    byte z = (ii >= badStart && ii < badEnd) ? (byte) 0xCC : a[ii];
                    sb.append(byteToHex(z));
                } else
                    sb.append("  ");

                sb.append(' ');
            }

            sb.append("        ");

            for (int ii = i; ii < i + 32; ii++) {
                if (ii < messageLength) {
                    byte z = (ii >= badStart && ii < badEnd) ? (byte) '*' : a[ii];
                    sb.append(byteToASCII(z));
                } else
                    sb.append(' ');
            }
            sb.append("\r\n");

            i += 32;
            if (i > messageLength) {
                sb.append("\r\n");
                break;
            } else if (i >= 1024) {
                sb.append("(truncating output)").append("\r\n");
                break;
            }
        }

        logBuilder.startLogMessage(sb.toString()).log(Level.CONFIG, "JniCommunicator.logBytes");
    }

    void logExtraBytes(byte[] start, int at) {
        StringBuilder blob = new StringBuilder();
        int totalLength = start.length;
        // Rows start at the 32-byte boundary at or below at. For at = 70 the dump starts at 64,
        // and bytes 64 to 69 print as blanks.
        int i = at - at % 32;
        blob.append("offset: " + at);
        blob.append("  full length: " + totalLength + "\r\n");
        for (;;) {
            for (int ii = i; ii < i + 32; ii++) {
                if (ii >= at && ii < totalLength)
                    blob.append(byteToHex(start[ii]));
                else
                    blob.append("  ");

                blob.append(' ');
            }

            blob.append("        ");

            for (int ii = i; ii < i + 32; ii++) {
                if (ii >= at && ii < totalLength)
                    blob.append(byteToASCII(start[ii]));
                else
                    blob.append(' ');
            }
            blob.append("\r\n");

            i += 32;
            // Stops once a row passes the end of the array. Unlike logBytes, there is no 1024-byte
            // cap.
            if (i > totalLength) {
                break;
            }
        }
        blob.append("\r\n");

        logBuilder.startLogMessage(blob.toString()).log(Level.CONFIG, "JniCommunicator.logExtraBytes");
    }

    static char[] hex_map = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    static char[] byteToHex(byte b) {
        char[] cpair = new char[2];
        // The & 0x0F mask removes sign extension. For (byte) 0xAB, b >> 4 is -6, which masks to 10
        // and gives 'A', and the low nibble gives 'B'.
        cpair[0] = hex_map[(b >> 4) & 0x0F]; // high nibble
        cpair[1] = hex_map[b & 0x0F]; // low nibble
        return cpair;
    }

    static char byteToASCII(byte b) {
        char cpair;
        // Java bytes are signed, so values 128 to 255 are negative, fall under b <= 31 and print
        // as '.'. Only 32 to 126 print as themselves.
        if (b <= 31 || b >= 127)
            cpair = '.';
        else
            cpair = (char) b;
        return cpair;
    }

    private void logMemoryUsage(String msg) {
        Runtime run = Runtime.getRuntime();
        long max = run.maxMemory();
        long alloc = run.totalMemory();
        long free = run.freeMemory();

        // The figures are whole units of 1024 × 1024 bytes, by integer division. inUse is total
        // minus free, so an amount under one unit shows as 0.
        logBuilder.startLogMessage("Memory Usage");
        logBuilder.addLogPair("max", max / (1024L * 1024L));
        logBuilder.addLogPair("total", alloc / (1024L * 1024L));
        logBuilder.addLogPair("free", free / (1024L * 1024L));
        logBuilder.addLogPair("inUse", (alloc - free) / (1024L * 1024L));
        logBuilder.log(Level.FINE, msg);
    }

}
