package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.Transliterator;

import java.util.ArrayList;
import java.util.List;

/**
 * Write command response parser.
 * <p>
 * A command response looks like.
 *  <pre>
 *  {@code
 *  {
 *     "n" : <int>,
 *     "writeErrors" : [ {
 *         "index" : <int>,
 *          "code" : <int>,
 *          "errmsg" : <string>
 *       }, ...
 *     ],
 *     "writeConcernError" : {
 *       "code" : <int>,
 *       "errmsg" : <string>
 *     },
 *     "errmsg" : <string>
 *     }
 *  }
 * </pre>
 */
public class WriteResultParser {
    /**
     * Shared empty result, so getWriteErrors does not return null when the reply has no
     * writeErrors field.
     */
    private static final WriteError[] NO_WRITE_ERRORS = new WriteError[0];

    /**
     * A server reported command write error.
     *
     */
    public static class WriteError {
        private final int index;
        private final int code;
        private final String message;

        public WriteError(int index, int code, String message) {
            this.index = index;
            this.code = code;
            this.message = message;
        }

        /**
         * Returns the index of the statement relative to the start of the current batch request.
         * @return the index of the statement relative to the start of the current batch request.
         */
        public int getIndex() {
            return index;
        }
        
        /**
         * Returns the error code associated with the error / failure
         * @return error code
         */
        public int getCode() {
            return code;
        }
        
        /**
         * Returns the error message text
         * @return error message text
         */
        public String getMessage() {
            return message;
        }
    }

    /**
     * A server reported Write Concern error.
     *
     */
    public static class WriteConcernError {
        private final int code;
        private final String message;

        public WriteConcernError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * Returns the error code associated with the error / failure
         * @return error code
         */
        public int getCode() {
            return code;
        }

        /**
         * Returns the error message text
         * @return error message text
         */
        public String getMessage() {
            return message;
        }
    }

    /**
     * Keys are kept as raw bytes so they can be matched in the reply buffer without decoding it.
     */
    private static final byte[] countFieldKey = new byte[] {(byte) 'n'};
    private static final byte[] writeErrorsFieldKey = new byte[] {(byte) 'w', (byte) 'r', (byte) 'i', (byte) 't', (byte) 'e', (byte) 'E', (byte) 'r', (byte) 'r', (byte) 'o', (byte) 'r', (byte) 's'};
    private static final byte[] writeConcernErrorFieldKey = new byte[] {(byte) 'w', (byte) 'r', (byte) 'i', (byte) 't', (byte) 'e', (byte) 'C', (byte) 'o', (byte) 'n', (byte) 'c', (byte) 'e', (byte) 'r', (byte) 'n', (byte) 'E', (byte) 'r', (byte) 'r', (byte) 'o', (byte) 'r'};
    private static final byte[] indexFieldKey = new byte[] {(byte) 'i', (byte) 'n', (byte) 'd', (byte) 'e', (byte) 'x'};
    private static final byte[] codeFieldKey = new byte[] {(byte) 'c', (byte) 'o', (byte) 'd', (byte) 'e'};
    private static final byte[] errmsgFieldKey = new byte[] {(byte) 'e', (byte) 'r', (byte) 'r', (byte) 'm', (byte) 's', (byte) 'g'};

    /**
     * Stays 0 when the reply has no "n" field.
     */
    private int count;
    private WriteError[] writeErrors;
    private WriteConcernError writeConcernError;
    private String errorMessage;

    public WriteResultParser(BsonDocumentReader reader, Transliterator transliterator) throws LoadException {
        parse(reader, transliterator);
    }

    // write command response
    protected void parse(BsonDocumentReader reader, Transliterator transliterator) throws LoadException {
        byte[] buffer = reader.getBuffer();
        if (buffer == null || buffer.length == 0) {
            throw new IllegalArgumentException("Input document reader has not been initialized");
        }

        // {n:<object>}
        int[] countOffset = reader.findElement(countFieldKey);
        if (countOffset != null) {
            // Element [1] of a lookup result is the value offset in the buffer; the int32 is read
            // from there.
            this.count = BsonDocumentReader.readInt32(buffer, countOffset[1]);
        }

        this.writeErrors = parseWriteErrors(buffer, reader, transliterator);
        this.writeConcernError = parseWriteConcernError(buffer, reader, transliterator);

        // {errmsg:<object>}
        this.errorMessage = readString(buffer, reader.findElement(errmsgFieldKey), transliterator);
    }

    /**
     * Utility method which extracts mongodb writeConcernError object, if present
     *
     * <pre>
     * {
     *    ...
     *    "writeConcernError" : {
     *       "code" : <int>,
     *       "errmsg" : <string>
     *    }
     *    ...
     * }
     * </pre>
     *
     * @param buffer The reply buffer
     * @param reader The reader
     * @param transliterator The buffer character transcoder
     * @return {@link WriteConcernError}, or null if absent
     * @throws LoadException on error
     */
    private WriteConcernError parseWriteConcernError(byte[] buffer, BsonDocumentReader reader, Transliterator transliterator) throws LoadException {
        // {writeConcernError:<object>}
        int[] offsetAndLength = reader.findElement(writeConcernErrorFieldKey);
        if (offsetAndLength == null) {
            return null;
        }

        BsonDocumentReader writeConcernErrorReader = new BsonDocumentReader();
        // A reader scoped to the subdocument keeps "code" and "errmsg" from matching the top-level
        // fields of the same name.
        writeConcernErrorReader.wrap(buffer, offsetAndLength);

        // "code" is required: if its lookup returns null, indexing it throws NullPointerException.
        // A missing "errmsg" gives a null message.
        return new WriteConcernError(
            BsonDocumentReader.readInt32(buffer, writeConcernErrorReader.findElement(codeFieldKey)[1]),
            readString(buffer, writeConcernErrorReader.findElement(errmsgFieldKey), transliterator));
    }

    /**
     * Utility method which extracts mongodb writeErrors array, if present
     *
     * <pre>
     * {
     *     ...
     *     "writeErrors" : [ {
     *      "index" : <int>,
     *      "code" : <int>,
     *      "errmsg" : <string>
     *      },
     *      ...
     *     ],
     *     ...
     * }
     * </pre>
     *
     * @param buffer reply buffer
     * @param reader reader on the reply buffer
     * @param transliterator transcoder between binary buffer and Java chars (String)
     * @return an array of write errors, if present, an empty array otherwise
     * @throws LoadException on error
     */
    protected WriteError[] parseWriteErrors(byte[] buffer, BsonDocumentReader reader, Transliterator transliterator)  throws LoadException {
        // {writeErrors:<array>}
        int[] offsetAndArrayLength = reader.findElement(writeErrorsFieldKey);
        if (offsetAndArrayLength == null) {
            return NO_WRITE_ERRORS;
        }

        BsonDocumentReader writeErrorsReader = new BsonDocumentReader();
        writeErrorsReader.wrap(buffer, offsetAndArrayLength);

        BsonDocumentReader arrayElementReader = new BsonDocumentReader();
        // One three-slot result array and one element reader are reused for every array entry;
        // each pass rewraps the reader over the current entry.
        int[] offsetAndLengthOut = new int[3];
        List<WriteError> writeErrors = new ArrayList<>();
        
        // The array keys are not read; each error's position comes from its own "index" field.
        while (writeErrorsReader.nextElement(offsetAndLengthOut)) {
            arrayElementReader.wrap(buffer, offsetAndLengthOut);
            // "index" and "code" are required in every entry, as in parseWriteConcernError.
            writeErrors.add(new WriteError(
                BsonDocumentReader.readInt32(buffer, arrayElementReader.findElement(indexFieldKey)[1]),
                BsonDocumentReader.readInt32(buffer, arrayElementReader.findElement(codeFieldKey)[1]),
                readString(buffer, arrayElementReader.findElement(errmsgFieldKey), transliterator)));
        }

        return writeErrors.toArray(new WriteError[writeErrors.size()]);
    }

    /**
     * Utility method that extracts a string element's value
     *
     * @param buffer Message reply buffer
     * @param offsetAndLength offset-length
     * @param transliterator Transcode String values
     * @return the string value, or null if the element is absent
     * @throws LoadException
     */
    protected String readString(byte[] buffer, int[] offsetAndLength, Transliterator transliterator) throws LoadException {
        if (offsetAndLength == null) {
            return null;
        }
        // A BSON string is a 4-byte length, the bytes, then a NUL, and [2] spans all of it, so 4
        // bytes are skipped and 5 removed. "ab" takes 7 bytes and decodes as 2.
        return transliterator.decode(buffer, offsetAndLength[1]+4, offsetAndLength[2]-5);
    }

    public int getCount() {
        return this.count;
    }

    public WriteError[] getWriteErrors() {
        return this.writeErrors;
    }

    public WriteConcernError getWriteConcernError() {
        return this.writeConcernError;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }
}
