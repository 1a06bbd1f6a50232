package com.zalmeto.aperturedatastudio.jdbc.redshift;

import com.zalmeto.aperturedatastudio.jdbc.redshift.base.ConnectionBase;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.CopyOptions;
import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.copy.CopyHelper;
import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.wp.PacketWriter;
import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.wp.MessageWriter;
import com.zalmeto.aperturedatastudio.jdbc.redshift.util.RowBatch;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RedshiftAmazonS3 {

    /**
     * Constant: "HmacSHA256"
     */
    public static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

    /**
     * Constant: "SHA-256"
     */
    public static final String SHA_256_ALGORITHM = "SHA-256";

    /**
     * The SHA-256 digest
     */
    private MessageDigest digest = null;

    /**
     * The HmacSHA256 Mac
     */
    private Mac mac;

    /**
     * The parent Connection
     */
    private final RedshiftImplConnection connection;

    /**
     * The AWS region
     */
    private String region;

    /**
     * The AWS access key
     */
    private String accessKey;

    /**
     * The AWS secret access key
     */
    private String secretAccessKey;

    /**
     * The AWS host
     */
    private String host;

    /**
     * The AWS S3 bucket
     */
    private String bucket;

    /**
     * The AWS S3 folder
     */
    private String folder;

    /**
     * The redshift load role
     */
    private String role;

    /**
     * Constructor
     *
     * @param connection  the (non-null) parent connection
     * @throws SQLException  thrown on error
     */
    public RedshiftAmazonS3(RedshiftImplConnection connection) throws SQLException
    {
        initCrypto(connection);
        this.connection = connection;
    }

    /**
     * Initialize the digest and Mac.
     * 
     * @throws SQLException  thrown if the digest or Mac cannot be initialized.
     */
    private void initCrypto(ConnectionBase cn) throws SQLException
    {
        if (digest == null)
        {
            try
            {
                digest = MessageDigest.getInstance(SHA_256_ALGORITHM);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw cn.exceptions.createException(7012,
                        new String[] { SHA_256_ALGORITHM }, "HY000", 0, e);
            }
            
            try
            {
                mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
            }
            catch (NoSuchAlgorithmException e)
            {
                throw cn.exceptions.createException(7013, 
                        new String[] { HMAC_SHA256_ALGORITHM }, "HY000", 0, e);
            }
        }
    }
    
    /**
     * Get the property with the specified name
     * 
     * @param name  the property name
     * @return the trimmed property value or the empty string if no value is present
     */
    private String getProperty(String name)
    {
        String value = connection.connectionProperties.getProperty(name);
        if (value == null) return "";
        return value.trim();
    }

    /**
     * Has the S3 component been configured
     * 
     * @return true if the S3 component has been configured
     */
    boolean isConfigured()
    {
        accessKey = getProperty("S3AccessKey");
        if (accessKey.isEmpty()) return false;
   
        secretAccessKey = getProperty("S3SecretAccessKey");
        if (secretAccessKey.isEmpty()) return false;

        role = connection.connectionProperties.getProperty("S3Role");
        if (role.isEmpty()) return false;

        region = getProperty("S3Region");
        if (region.isEmpty()) return false;

        host = getProperty("S3Host");
        if (host.matches("^https?:.*")) {
            // strip the scheme, the slashes are removed below
            host = host.substring(host.indexOf(':') + 1);
        }
        host = trimSlashes(host).trim();
        if (host.isEmpty()) return false;
        
        bucket = connection.connectionProperties.getProperty("S3Bucket");
        if (bucket.isEmpty()) return false;

        folder = connection.connectionProperties.getProperty("S3Folder");
        return true;
    }
    
    /**
     * Strip all leading and trailing slash characters.
     * 
     * @param value  the string that may contain leading and trailing slashes
     * @return the string with leading and trailing slashes removed
     */
    private static String trimSlashes(String value)
    {
        int firstPos = 0;
        int lastPos = value.length();
        
        while (firstPos < lastPos && value.charAt(firstPos) == '/') {
            ++firstPos;
        }
 
        while (firstPos < lastPos && value.charAt(lastPos - 1) == '/') {
            --lastPos;
        }
        
        if (firstPos == 0 && lastPos == value.length()) return value;
        return value.substring(firstPos, lastPos);
    }

    /**
     * Perform the bulk load including creation and deletion of the temporary S3 file.
     * 
     * @param writer  the MessageWriter
     * @param op      the CopyOptions
     * @param rows    the row data
     * @return the load counts
     * @throws SQLException  thrown on error
     */
    int[] bulkLoad(MessageWriter writer, CopyOptions op, RowBatch rows) throws SQLException
    {
        PacketWriter source = new PacketWriter(connection, true);

        CopyHelper.writeRows(source, connection, rows, op);

        // create a temporary file name
        String fileName = UUID.randomUUID().toString() + ".tmp";

        if (!folder.isEmpty()) fileName = folder + '/' + fileName; 
       
        int status = sendRequest("PUT", source.getData(),  fileName);
        if (status < 200 || status > 299) {
            throw connection.exceptions.createException(7015, new String[] { Integer.toString(status), "PUT " + fileName }, "HY000");
        }
        
        String columns = op.getColumnList();
        StringBuilder     insert = new StringBuilder();
        insert
            .append("COPY ")
            .append(op.getTableName())
            .append("*".equals(columns) ? "" : " (" + columns + ')')
            .append(" FROM 's3://")
            .append(bucket)
            .append('/')
            .append(fileName)
            .append('\'')
            .append(" IAM_ROLE '")
            .append(role)
            .append('\'')
            .append(" REGION '")
            .append(region)
            .append('\'')
            .append(" FORMAT CSV QUOTE '")
            .append('\u007f')
            .append('\'')
            .append(" DELIMITER '")
            .append('\u001f')
            .append('\'')
            .append(" NULL AS '")
            .append('\u0001')
            .append('\'')
            .append(" ENCODING UTF8 GZIP")
        ;
        
        writer.startMessage('Q').writeString(insert.toString());
        writer.flush();
        byte type = writer.readMessageType();
        if (type == 78 || type == 90) {
           writer.handleResponse();
        }

        sendRequest("DELETE", new byte[0], fileName);

        int[] iCounts = new int[rows.size()];
        iCounts[0] = rows.size();
        return iCounts;
    }

    /**
     * Send an S3 request
     * 
     * @param httpMethod  the HTTP method
     * @param buffer      the data buffer
     * @param keyName     the key name (the S3 file name)
     * @return the response code
     * @throws SQLException  thrown on error
     */
    private int sendRequest(String httpMethod, byte[] buffer, String keyName) throws SQLException
    {
        char[] contentHash = toHex(digest.digest(buffer));

        Date    d = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String amz = df.format(d);
        String yms = amz.substring(0, 8);

        StringBuilder sb = new StringBuilder();
        sb
            .append(httpMethod).append("\n").append('/').append(keyName).append("\n").append("\n")
            .append("host:").append(host).append("\n")
            .append("x-amz-content-sha256:").append(contentHash).append("\n")
            .append("x-amz-date:").append(amz).append("\n")
            .append("\n")
            .append("host;x-amz-content-sha256;x-amz-date").append("\n")
            .append(contentHash);
        // 1. Create a canonical request
        String canonicalRequest = sb.toString();

        sb.setLength(0);

        sb
            .append("AWS4-HMAC-SHA256\n")
            .append(amz).append('\n')
            .append(yms).append('/')
            .append(region)
            .append("/s3/aws4_request\n")
            .append(toHex(digest.digest(canonicalRequest.getBytes(StandardCharsets.UTF_8))));
        // 2. Create a string to sign
        String string2sign = sb.toString();

        sb.setLength(0);

        byte[] key = ("AWS4" + secretAccessKey).getBytes(StandardCharsets.UTF_8);
        byte[] secret =
            hmacSha256("aws4_request", hmacSha256("s3", hmacSha256(region, hmacSha256(yms, key))));

        sb
            .append("AWS4-HMAC-SHA256 Credential=").append(accessKey)
            .append('/').append(yms).append('/').append(region)
            .append("/s3/aws4_request,SignedHeaders=host;x-amz-content-sha256;x-amz-date,Signature=")
            .append(toHex(hmacSha256(string2sign, secret)));

        String signature = sb.toString();

        int result = 0;
        
        try
        {
            HttpURLConnection http = (HttpURLConnection)new URL("https://" + host + '/' + keyName).openConnection();

            http.setDoInput(true);
            http.setDoOutput(buffer.length > 0);
            http.setRequestMethod(httpMethod);
            http.setRequestProperty("host", host);
            http.setRequestProperty("x-amz-content-sha256", new String(contentHash));
            http.setRequestProperty("x-amz-date", amz);
            http.setRequestProperty("content-type", "application/octet-stream");
            http.setRequestProperty("authorization", signature);

            if (buffer.length > 0) {
                OutputStream os = http.getOutputStream();
                os.write(buffer);
                os.close();
            }

            http.connect();

            result = http.getResponseCode();
            http.disconnect();
        }
        catch (Exception e)
        {
            throw connection.exceptions.createException(7015, new String[] {
                    result == 0 ? "UNKNOWN" : Integer.toString(result), e.getMessage()
                },
                "HY000", 0, e
            );
        }
        
        return result;
    }

    /**
     * Convert byte data to hex.
     * 
     * @param data  the byte data to convert
     * @return the converted data as a char array
     */
    private char[] toHex(byte[] data)
    {
        char[] chars = new char[data.length << 1];

        for (int i = 0; i < data.length; ++i) {
            chars[i * 2] = "0123456789abcdef".charAt((data[i] >> 4) & 15);
            chars[i * 2 + 1] = "0123456789abcdef".charAt(data[i] & 15);
        }

        return chars;
    }

    /**
     * Create a keyed cryptographic hash using the HMAC-SHA-256 algorithm.
     * 
     * @param data the data (message) to be hashed.
     * @param key the key to be used for cryptographic hashing
     * @return the hashed data
     * @throws SQLException thrown on error
     */
    private byte[] hmacSha256(String data, byte[] key) throws SQLException
    {
        try
        {
            mac.init(new SecretKeySpec(key, HMAC_SHA256_ALGORITHM));
        }
        catch (InvalidKeyException e)
        {
            throw connection.exceptions.createException(7014, 
                new String[] { SHA_256_ALGORITHM, e.getMessage() },
                "HY000", 0, e
            );
        }

        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }
}
