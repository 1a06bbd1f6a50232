package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Base for configuration sources that protect the configuration file with a checksum.
 */
public abstract class RestConfig {

    /** Salt used by hashing algorithm. */
    private static final byte[] salt = {'S', 'A', 'L', 'T', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E',
            'R'};

    /**
     * Retrieves the URL for this adapter's config.
     *
     * If <code>req</code> is null, the resource is resolved without a request.
     *
     * @param req
     *            The current request for a database connection.
     * @return A URL to the adapter config.
     *
     * @throws PhoenixException
     *             If the configuration checksum does not match the expected checksum.
     */
    public URL getConfigURL(RestSession req) {
        String configFile = getConfigPath();
        URL url = getClass().getResource(configFile);
        if (url == null) {
            throw DriverExceptions.wrap(new FileNotFoundException(configFile));
        }
        // The checksum is verified before the URL is returned, so a caller never receives a config
        // URL whose content failed the check.
        verifyChecksum(url, getExpectedChecksum());
        return url;
    }

    /**
     * Returns the path to the config.
     *
     * @return Path to config.
     */
    protected abstract String getConfigPath();

    /**
     * Retrieves the expected checksum of the config.
     *
     * @return Expected checksum of config.
     */
    protected abstract byte[] getExpectedChecksum();

    /**
     * Verifies that the checksum of the config at the URL equals the expected checksum.
     * If it does not, an error is thrown. Otherwise, the function returns.
     *
     * @param url
     *            The URL of the config file.
     * @param expected
     *            The expected checksum of the config. See <code>hash</code> for how to compute this.
     * @throws PhoenixException
     *             If the configuration checksum does not match the expected checksum.
     */
    private void verifyChecksum(URL url, byte[] expected) {
        try {
            // The stream is closed by try-with-resources. A mismatch raises error 9820, and I/O
            // failures are wrapped.
            try (InputStream in = url.openStream()) {
                if (!Arrays.equals(hash(CoreUtils.readBytes(in, null)), expected)) {
                    throw DriverExceptions.forCode(9820);
                }
            }
        } catch (IOException e) {
            throw DriverExceptions.wrap(e);
        }
    }

    /**
     * Produces a hash of the given input.
     *
     * @param data
     *            Source input to generate checksum for.
     * @return A byte array of length 16 is returned containing the checksum using the MD5 algorithm.
     */
    static byte[] hash(byte[] data) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            // Carriage returns are dropped before hashing, so CRLF and LF copies of a file hash
            // alike, e.g. "a\r\nb" hashes as "a\nb". Only the first i bytes of tmpData are used.
            int i = 0;
            byte[] tmpData = new byte[data.length];
            for(int j = 0; j < data.length; j++) {
                if(data[j] != '\r') {
                    tmpData[i++] = data[j];
                }
            }
            md.update(tmpData, 0, i);

            // The salt is digested after the content. An expected checksum must be built the same
            // way: content without '\r', then the salt, then MD5, giving 16 bytes.
            md.update(salt);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the error is wrapped with code 9936.
            throw DriverExceptions.wrapWithCode(null, e, 9936);
        }
    }

}
