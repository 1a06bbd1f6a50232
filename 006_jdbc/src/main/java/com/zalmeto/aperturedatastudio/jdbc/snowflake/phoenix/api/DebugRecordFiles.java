package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CachedResponseStream;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.IdGenerator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.NumberUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.show.DurationFormatter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.PathResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads and writes the DebugRecord ".rec" format. The file is a sequence of records, each a
 * 12-byte header (marker, call number, content length), then a 16-byte IV when encrypted, then a
 * gzip-compressed snapshot. When a password is set, that snapshot is encrypted after compression,
 * with a key from the password and a random 16-byte salt that follows the IV (marker "rec2").
 */
public class DebugRecordFiles {

    public static final String FILE_EXTENSION = ".rec";
    /**
     * Must equal the big-endian int that readInt builds from the four marker bytes
     * writeRecordHeader puts first in a header without a salt; readNextRecord rejects any record
     * whose marker is neither this nor SALTED_RECORD_MAGIC.
     */
    public static final int RECORD_MAGIC = 0x72656331;
    /**
     * The marker ("rec2") of an encrypted record whose key salt follows its IV. Records marked
     * RECORD_MAGIC that were encrypted used an all-zero salt, and are still read that way.
     */
    public static final int SALTED_RECORD_MAGIC = 0x72656332;

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String AES_ALGORITHM = "AES";
    private static final int AES_BLOCK_SIZE = 16;
    private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA256";

    private DebugRecordFiles()
    {
    }

    static void writeSnapshotFile(File parent, int netCallNo, final ByteBuilder snapshotBuilder) throws IOException
    {
        // Call number 0 starts a new recording, so snapshot text files left from an earlier run
        // are deleted first. A failed delete throws and no snapshot is written. listFiles gives
        // null when parent is not a readable directory, and then nothing is deleted.
        if (netCallNo == 0)
        {
            File[] textFiles = parent.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    return (name.startsWith("snapshot.") && name.endsWith(".txt"));
                }
            });
            if (textFiles != null && textFiles.length > 0)
            {
                for (int i = 0; i < textFiles.length; ++i)
                {
                    Files.delete(textFiles[i].toPath());
                }
            }
        }

        File snapshotFile = new File(parent, snapshotFileName(netCallNo));
        try (FileOutputStream snapshotStream = new FileOutputStream(snapshotFile))
        {
            snapshotStream.write(snapshotBuilder.toByteArray());
        }
    }

    static void appendRecord(File file, String encryptionPassword, int netCallNo, ByteBuilder builder) throws IOException
    {
        try (FileOutputStream replayFileStream = new FileOutputStream(file, true))
        {
            // The file has just been opened for append, so a zero length means it is new. Only
            // then is a readable description record written, numbered -1 so readers skip it.
            // Encrypted files get none, which keeps every record in them followed by an IV.
            if (file.length() == 0 && encryptionPassword == null)
            {
                writeRecordHeader(replayFileStream, -1, String.format(
                        "This file is a performance-optimized log of driver activity created with DebugRecord=%s. To convert into a .zip file for inspection, use the --rec2zip option.",
                        file.getAbsoluteFile()).getBytes(StandardCharsets.UTF_8), null, null);
            }

            byte[] recordBytes = builder.toByteArray();
            byte[] compressedRecordBytes;
            try (ByteArrayOutputStream compressedStream = new ByteArrayOutputStream())
            {
                // The gzip stream must be closed before compressedStream is read, because closing
                // writes the gzip trailer; without it the record cannot be decompressed.
                try (GZIPOutputStream gzipStream = new GZIPOutputStream(compressedStream))
                {
                    gzipStream.write(recordBytes);
                }
                compressedRecordBytes = compressedStream.toByteArray();
            }

            byte[] iv = null;
            byte[] salt = null;
            // Compression comes before encryption, and readNextRecord undoes them in the reverse
            // order.
            if (encryptionPassword != null)
            {
                try
                {
                    salt = new byte[AES_BLOCK_SIZE];
                    IdGenerator.SECURE_RANDOM.nextBytes(salt);
                    Cipher encryptCipher = createCipher(encryptionPassword, null, salt);
                    compressedRecordBytes = encryptCipher.doFinal(compressedRecordBytes);
                    // Each record gets its own random IV and salt, so both are stored after the
                    // record header for decryption.
                    iv = encryptCipher.getIV();
                }
                catch (GeneralSecurityException e)
                {
                    throw new IOException("Encryption failed", e);
                }
            }
            writeRecordHeader(replayFileStream, netCallNo, compressedRecordBytes, iv, salt);
        }
    }

    private static Cipher createCipher(String encryptionPassword, byte[] iv, byte[] salt)
    {
        try
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
            // The salt is the record's own, so one password derives a different key for every
            // record. The key uses 65536 PBKDF2 iterations and 128 bits, trimmed to 16 bytes.
            byte[] aesKeyBytes = Arrays.copyOf(factory.generateSecret(
                    new PBEKeySpec(encryptionPassword.toCharArray(), salt, 65536, 128)).getEncoded(),
                    AES_BLOCK_SIZE);

            // Without an IV a new one is generated for encryption; with one the cipher decrypts
            int mode;
            if (iv == null || iv.length == 0)
            {
                mode = Cipher.ENCRYPT_MODE;
                iv = new byte[AES_BLOCK_SIZE];
                new SecureRandom().nextBytes(iv);
            }
            else
            {
                mode = Cipher.DECRYPT_MODE;
            }

            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec aesKeySpec = new SecretKeySpec(aesKeyBytes, AES_ALGORITHM);
            Cipher c = Cipher.getInstance(CIPHER_TRANSFORMATION);
            c.init(mode, aesKeySpec, ivSpec);
            return c;
        }
        catch (Exception e)
        {
            // Every setup failure leaves as the error built by ErrorFactory; it is unchecked,
            // since this method declares no exceptions.
            throw PhoenixErrorFactory.createErrorWithCause(null, e, 9937);
        }
    }

    private static void writeRecordHeader(OutputStream out, int netCallNo, byte[] content, byte[] iv, byte[] salt) throws IOException
    {
        // Bytes 0-3 hold the marker, 4-7 the call number and 8-11 the content length, each
        // big-endian. The length excludes the IV and salt that follow, e.g. 300 is written
        // 00 00 01 2C.
        byte[] headerBytes = new byte[12]; // magic, index, length
        headerBytes[0] = (byte) 'r';
        headerBytes[1] = (byte) 'e';
        headerBytes[2] = (byte) 'c';
        headerBytes[3] = (byte) (salt == null ? '1' : '2');
        headerBytes[4] = (byte) (netCallNo >> 24);
        headerBytes[5] = (byte) (netCallNo >> 16);
        headerBytes[6] = (byte) (netCallNo >> 8);
        headerBytes[7] = (byte) netCallNo;
        headerBytes[8] = (byte) (content.length >> 24);
        headerBytes[9] = (byte) (content.length >> 16);
        headerBytes[10] = (byte) (content.length >> 8);
        headerBytes[11] = (byte) content.length;
        out.write(headerBytes);

        // An IV is written only when it is exactly 16 bytes; the reader expects one after every
        // header whenever it has a password.
        if (iv != null && iv.length == AES_BLOCK_SIZE)
        {
            out.write(iv);
        }
        if (salt != null)
        {
            out.write(salt);
        }

        out.write(content);
    }

    static int nextReplayIndex(String replayFileName)
    {
        String replaySystemPropertyName = "com.zalmeto.aperturedatastudio.replay." + replayFileName;
        int netCallNo = 0;
        // The counter lives in a JVM-wide system property keyed by file name, so numbering
        // continues across sessions writing the same file. Unset gives 0; a stored "4" gives 5.
        if (System.getProperty(replaySystemPropertyName) != null)
        {
            netCallNo = NumberUtils.parseInt(System.getProperty(replaySystemPropertyName)) + 1;
        }
        System.setProperty(replaySystemPropertyName, Integer.toString(netCallNo));
        return netCallNo;
    }

    static String snapshotFileName(int netCallNo)
    {
        // Zero-padded to five digits, e.g. 7 gives "snapshot.00007.txt", so names sort in call
        // order up to 99999.
        return String.format("snapshot.%05d.txt", netCallNo);
    }

    static File findSnapshotFile(File parent, int netCallNo)
    {
        File defaultName = new File(parent, snapshotFileName(netCallNo));
        if (defaultName.exists())
        {
            return defaultName;
        }

        // Falls back to the name without ".txt". If neither exists, the ".txt" path is returned
        // anyway.
        File legacyName = new File(parent, String.format("snapshot.%05d", netCallNo));
        return (legacyName.exists())? legacyName : defaultName;
    }

    static ByteBuilder captureExchange(String sessionId,
            CommandType restMethod, long callStartTime, String requestBody, HttpRequestBase request,
            CloseableHttpResponse response, boolean sanitise, final CachedResponseStream responseBuffer, AbstractDriver driver) throws IOException
    {
        /*
         * The first line of the snapshot file records the session id, the timestamp and the format version ("3").
         * The second line records the HTTP method and URI of the request.
         */
        ByteBuilder builder = new ByteBuilder();

        // One end time serves both the first-line timestamp and the duration, so they agree.
        long endTime = System.currentTimeMillis();
        // timestampDirectory reads the first 23 characters of this pattern from a fixed offset, so
        // changing the pattern or the session id length breaks zip conversion.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        builder
            .appendText(sessionId)
            .appendChar(' ')
            .appendText(df.format(endTime))
            .appendText(" 3\n");

        String requestUri = request.getURI().toString();
        if (sanitise)
        {
            requestUri = AbstractPhoenixSession.sanitizeURL(requestUri);
        }
        builder
            .appendText(request.getMethod())
            .appendChar(' ')
            .appendText(requestUri)
            .appendChar('\n');

        /*
         * The following comment lines record additional debugging information such as the operation performed, timings, etc.
         */
        byte[] responseBody = responseBuffer.getBytes(-1);
        builder.appendText("# Operation=")
            .appendText(restMethod.toString())
            .appendChar('\n')
            .appendText("# Duration=")
            .appendText(DurationFormatter.duration(endTime - callStartTime))
            .appendChar('\n');

        if (responseBody.length > 0)
        {
            builder.appendText(String.format("# Response=%d\n", responseBody.length));
        }

        builder.appendText("# Driver=")
            .appendText(driver.getDriver())
            .appendChar(':')
            .appendText(driver.getDriverVersion())
            .appendChar('\n');

        if (!StringUtils.isEmpty(requestBody))
        {
            // The SQL header is a bit different to other headers.  It's escaped so that it stays on one line.
            builder.appendText("# SQL=");
            escapeString(builder, requestBody);
            builder.appendChar('\n');
        }

        /*
         * Additional lines in the snapshot file contain the name=value pairs of HTTP headers attached to the request
         */
        for (Header nextHeader : request.getAllHeaders())
        {
            // Skip authorization headers
            if (sanitise && AbstractPhoenixSession.isAuthorizationHeader(nextHeader.getName()))
            {
                continue;
            }
            builder
                .appendText(nextHeader.getName())
                .appendChar('=');
            // A header with a null value is written as "name=" with nothing after it.
            if (nextHeader.getValue() != null)
            {
                builder.appendText(nextHeader.getValue());
            }
            builder.appendChar('\n');
        }

        /*
         * There might be a request body (POST or PATCH).  It's found immediately below the headers, prefixed by its length and terminated by a newline.
         * Nothing is written for an empty body.
         */
        if (request instanceof HttpEntityEnclosingRequestBase && ((HttpEntityEnclosingRequestBase)request).getEntity() != null &&
            !((HttpEntityEnclosingRequestBase)request).getEntity().isChunked())
        {
            try (InputStream entity = ((HttpEntityEnclosingRequestBase)request).getEntity().getContent())
            {
                // We must buffer the request body so that we know its length ahead of time
                byte[] requestBytes = StringUtils.readFully(entity, null);
                // The length line lets a reader take the body without scanning for a terminator,
                // since the body may contain newlines.
                if (requestBytes.length > 0)
                {
                    builder
                    .appendText(Integer.toString(requestBytes.length))
                    .appendChar('\n')
                    .appendBytes(requestBytes)
                    .appendChar('\n');
                }
            }
        }

        /*
         * The first line of the response is the status line.  This is followed as above by name=value pairs for each header.
         */
        builder.appendText(String.format("\n%03d %s %s\n", response.getStatusLine().getStatusCode(), response.getStatusLine().getProtocolVersion(),
            response.getStatusLine().getReasonPhrase()));
        for (Header nextHeader : response.getAllHeaders())
        {
            // Skip authorization headers
            if (sanitise && AbstractPhoenixSession.isAuthorizationHeader(nextHeader.getName()))
            {
                continue;
            }
            builder
                .appendText(nextHeader.getName())
                .appendChar('=');
            if (nextHeader.getValue() != null)
            {
                builder.appendText(nextHeader.getValue());
            }
            builder.appendChar('\n');
        }

        // A blank line separates the response headers from the body, which runs to the end of the
        // snapshot with no length prefix.
        builder.appendChar('\n');
        builder.ensureCapacity(responseBody.length);
        builder.appendBytes(responseBody);
        return builder;
    }

    static void escapeString(Appendable out, String inText)
    {
        try
        {
            for (int i = 0; i < inText.length(); i++)
            {
                char c = inText.charAt(i);
                switch (c)
                {
                case '\0':
                    out.append("\\0");
                    break;

                case '\t':
                    out.append("\\t");
                    break;

                case '\n':
                    out.append("\\n");
                    break;

                case '\r':
                    out.append("\\r");
                    break;

                case '\\':
                    out.append("\\\\");
                    break;

                default:
                    // Control characters and anything from ASCII 127 upwards are written as \\u escapes.
                    if (c < ' ' || c >= 0x7f)
                    {
                        out.append("\\u").append(HexUtils.toHex(c));
                    }
                    else
                    {
                        out.append(c);
                    }
                }
            }
        }
        catch (IOException e)
        {
        }
    }

    public static class ZipConversionResult
    {
        public final String outputPath;
        public final int snapshotCount;
        public final int recordCount;

        public ZipConversionResult(File outputFile, Map<String, String> sessionTimestamps, int recordCount)
        {
            this.outputPath = outputFile.getAbsolutePath();
            // Counts distinct sessions, one per timestamp directory, not records.
            this.snapshotCount = sessionTimestamps.size();
            this.recordCount = recordCount;
        }
    }

    public static ZipConversionResult convertRecordToZip(String recordFileName, String decryptionPassword, String outputFileName) throws IOException
    {
        File recordFile = PathResolver.resolveFile(recordFileName, "DebugRecord");
        if (!recordFile.isFile())
        {
            throw new IOException("Cannot open DebugRecord file " + recordFile.getAbsolutePath());
        }
        if (!recordFile.getName().endsWith(FILE_EXTENSION))
        {
            throw new IOException("DebugRecord filename must end in " + FILE_EXTENSION);
        }

        if (outputFileName == null)
        {
            // Swaps the suffix on the name as given, e.g. "trace.rec" becomes "trace.zip".
            outputFileName = recordFileName.substring(0, recordFileName.length() - FILE_EXTENSION.length()) + ".zip";
        }

        File outputZipFile = PathResolver.resolveFile(outputFileName, "DebugRecord");
        if (!outputZipFile.getName().endsWith(".zip"))
        {
            throw new IOException("Zip output filename must end in .zip");
        }

        Map<String, String> sessionTimestamps = new HashMap<>();
        int recordCount = 0;

        // The nested blocks close the record file first, then the zip stream, which writes the
        // central directory, then the file stream.
        try (FileOutputStream fos = new FileOutputStream(outputZipFile))
        {
            try (ZipOutputStream zipStream = new ZipOutputStream(fos))
            {
                try (FileInputStream in = new FileInputStream(recordFile))
                {
                    RecordEntry recordEntry;
                    while ((recordEntry = readNextRecord(in, recordFile, decryptionPassword)) != null)
                    {
                        String sessionId = readSessionId(recordEntry);

                        String sessionTimestamp = sessionTimestamps.get(sessionId);
                        // The first record seen for a session names its directory, and that
                        // directory entry is written only once. Later records of the session reuse
                        // it.
                        if (sessionTimestamp == null)
                        {
                            sessionTimestamp = timestampDirectory(recordEntry);
                            sessionTimestamps.put(sessionId, sessionTimestamp);

                            // Zip entry names always use '/' as separator, whatever the platform
                            ZipEntry ze = new ZipEntry(sessionTimestamp + '/');
                            zipStream.putNextEntry(ze);
                            zipStream.closeEntry();
                        }

                        // Zip entry names always use '/' as separator, whatever the platform
                        String innerFileName = String.format("%s/snapshot.%05d.txt", sessionTimestamp, recordEntry.index);
                        ZipEntry ze = new ZipEntry(innerFileName);
                        zipStream.putNextEntry(ze);
                        zipStream.write(recordEntry.payload);
                        zipStream.closeEntry();

                        ++recordCount;
                    }
                }
            }
        }

        return new ZipConversionResult(outputZipFile, sessionTimestamps, recordCount);
    }

    static String readSessionId(RecordEntry recordEntry)
    {
        char[] sessionIdChars = new char[32];
        int sessionIdLen = 0;
        int i = 0;
        // First line of snapshot starts with the session id followed by a space
        for (char chr = (char) recordEntry.payload[i++]; chr != ' '; chr = (char) recordEntry.payload[i++])
        {
            // Strip out '-' in session id
            if (chr != '-')
            {
                sessionIdChars[sessionIdLen++] = chr;
            }
        }
        return String.valueOf(sessionIdChars);
    }

    static String timestampDirectory(RecordEntry recordEntry)
    {
        /*
         * Directory name has format yyyyMMdd-HHmmssSSS, built from the timestamp that follows the session id on the first line
         */
        char[] dirChars = new char[18];
        int dirLen = 0;
        // Offsets 37 to 59 are the 23 characters "yyyy-MM-ddTHH:mm:ss.SSS" after a 36-character
        // session id and its space. Dropping the five separators and turning 'T' into '-' leaves
        // exactly 18 characters; the time zone is not read.
        for (int i = 37; i <= 59; ++i)
        {
            char c = (char) recordEntry.payload[i];
            if (c != '-' && c != ':' && c != '.')
            {
                if (c == 'T')
                {
                    c = '-';
                }
                dirChars[dirLen++] = c;
            }
        }
        return String.valueOf(dirChars);
    }

    static RecordEntry readNextRecord(FileInputStream in, File recordFile, String decryptionPassword) throws IOException
    {
        int netCallNo;
        byte[] iv;
        byte[] salt;
        byte[] readBuffer;
        // Records numbered -1 hold the plain-text file description and are skipped
        do
        {
            // Zero bytes read means the stream ended cleanly between records; 1 to 11 bytes means
            // a truncated file.
            byte[] headerBuffer = StringUtils.readBytes(in, new byte[12]);
            if (headerBuffer.length == 0)
            {
                // End of stream
                return null;
            }
            if (headerBuffer.length < 12)
            {
                throw new IOException(recordFile.getAbsolutePath() + " file is too short");
            }
            int magic = readInt(headerBuffer, 0);
            netCallNo = readInt(headerBuffer, 4);
            int compressedRecordLen = readInt(headerBuffer, 8);
            if (magic != RECORD_MAGIC && magic != SALTED_RECORD_MAGIC)
            {
                throw new IOException(recordFile.getAbsolutePath() + " is not a DebugRecord file");
            }

            iv = null;
            // A record marked RECORD_MAGIC carries no salt: it was encrypted with the all-zero one
            salt = new byte[AES_BLOCK_SIZE];
            if (decryptionPassword != null)
            {
                // The password must match how the file was written. A password given for an
                // unencrypted file, or omitted for an encrypted one, misaligns every read that
                // follows.
                iv = StringUtils.readFully(in, new byte[AES_BLOCK_SIZE]);
                if (magic == SALTED_RECORD_MAGIC)
                {
                    salt = StringUtils.readFully(in, new byte[AES_BLOCK_SIZE]);
                }
            }

            // The length comes straight from the header; a negative value fails the array
            // allocation.
            readBuffer = StringUtils.readFully(in, new byte[compressedRecordLen]);
        }
        while (netCallNo == -1);

        if (decryptionPassword != null)
        {
            try
            {
                readBuffer = createCipher(decryptionPassword, iv, salt).doFinal(readBuffer);
            }
            catch (GeneralSecurityException e)
            {
                throw new IOException("Decryption failed", e);
            }
        }
        try (GZIPInputStream decompressedStream = new GZIPInputStream(new ByteArrayInputStream(readBuffer)))
        {
            return new RecordEntry(netCallNo, decompressedStream);
        }
    }

    static int readInt(byte[] headerBuffer, int offset)
    {
        // Big-endian inverse of writeRecordHeader. Masking with 0xff stops sign extension, so 00
        // 00 01 2C gives 300 and FF FF FF FF gives -1.
        return
                ((headerBuffer[offset] & 0xff) << 24) |
                ((headerBuffer[offset+1] & 0xff) << 16) |
                ((headerBuffer[offset+2] & 0xff) << 8) |
                (headerBuffer[offset+3] & 0xff);
    }

    private static class RecordEntry
    {
        /** The replay number extracted from the debug record header */
        final int index;

        /** The payload contains an uncompressed snapshot.######.txt file */
        final byte[] payload;

        RecordEntry(int index, InputStream uncompressedPayload) throws IOException
        {
            this.index = index;
            int payloadLen = 0;
            byte[] payloadBytes = new byte[1024];
            // Reads into the space left in the buffer. The buffer doubles (1024, 2048, ...) as
            // soon as it is full, so the next read never asks for zero bytes, which would return 0
            // and end the loop early.
            for (int len = 0; (len = uncompressedPayload.read(payloadBytes, payloadLen, payloadBytes.length - payloadLen)) >= 1; payloadLen += len)
            {
                if ((payloadLen + len) == payloadBytes.length)
                {
                    payloadBytes = Arrays.copyOf(payloadBytes, payloadBytes.length << 1);
                }
            }
            // Trims the buffer to the bytes actually read.
            this.payload = Arrays.copyOf(payloadBytes, payloadLen);
        }
    }
}
