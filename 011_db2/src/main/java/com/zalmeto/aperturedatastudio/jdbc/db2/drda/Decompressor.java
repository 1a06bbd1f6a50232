package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The codecs of a connection: deflate compression of DSS bodies, and the key agreement of the
 * encrypted security mechanisms (a 256-bit Diffie-Hellman exchange whose shared value keys DES in
 * CBC mode, as the DRDA specification defines it for EUSRIDPWD and its relatives).
 */
public class Decompressor {
    /** Diffie-Hellman prime, base and private key size of the DRDA DES exchange. */
    private static final BigInteger PRIME = new BigInteger("C62112D73EE613F0947AB31F0F6846A1BFF5B3A4CA0D60BC1E4C7A0D8C16B3E3", 16);
    private static final BigInteger BASE = new BigInteger("4690FA1F7B9E1D4442C86C9114603FDECF071EDCEC5F626E21E256AED9EA34E4", 16);
    private static final int PRIVATE_KEY_BITS = 255;
    private static final int KEY_LENGTH = 32;

    private final DrdaConnection connection;
    private final int mode;
    /** The server's public key, as its security token brought it; null until it arrives. */
    public byte[] serverSeed;
    /** Deflate level and strategy; a reader takes them from the connection's template. */
    public int primarySettings = Deflater.DEFAULT_COMPRESSION;
    public int secondarySettings = Deflater.DEFAULT_STRATEGY;
    private final Deflater deflater = new Deflater();
    private final Inflater inflater = new Inflater();
    private BigInteger privateKey;
    private byte[] sharedKey;
    private byte[] partnerSeed;

    public Decompressor(DrdaConnection connection, int mode) {
        this.connection = connection;
        this.mode = mode;
    }

    /** Only the DES exchange of the specification is implemented, not the AES one. */
    public static boolean isAesSupported() {
        return false;
    }

    /** A settings value: a deflate level (-1 to 9) or, above that, a deflate strategy plus 10. */
    public void applySettings(int setting) {
        if (setting >= 10) {
            deflater.setStrategy(setting - 10);
        } else {
            deflater.setLevel(setting);
        }
    }

    public int maxCompressedLength(int length) {
        return length + (length >> 12) + (length >> 14) + (length >> 25) + 13;
    }

    /** Deflates length bytes into dest (which may be the same array) and returns the count written. */
    public int compress(byte[] src, int offset, int length, byte[] dest, int destOffset) {
        byte[] input = Arrays.copyOfRange(src, offset, offset + length);
        deflater.reset();
        deflater.setInput(input);
        deflater.finish();
        int written = 0;
        while (!deflater.finished()) {
            written += deflater.deflate(dest, destOffset + written, dest.length - destOffset - written);
        }
        return written;
    }

    /** A block that is a whole compressed body. */
    public int decompressSingle(byte[] src, int offset, int length, byte[] dest, int destOffset) throws DrdaException {
        inflater.reset();
        return inflate(src, offset, length, dest, destOffset);
    }

    /** A block that continues a body; the inflater keeps its state for the next piece. */
    public int decompressContinued(byte[] src, int offset, int length, byte[] dest, int destOffset) throws DrdaException {
        return inflate(src, offset, length, dest, destOffset);
    }

    /** The last block of a body; the inflater is ready for the next body afterwards. */
    public int decompressFinal(byte[] src, int offset, int length, byte[] dest, int destOffset) throws DrdaException {
        int count = inflate(src, offset, length, dest, destOffset);
        inflater.reset();
        return count;
    }

    private int inflate(byte[] src, int offset, int length, byte[] dest, int destOffset) throws DrdaException {
        inflater.setInput(src, offset, length);
        try {
            return inflater.inflate(dest, destOffset, dest.length - destOffset);
        } catch (DataFormatException e) {
            throw new DrdaException(1001);
        }
    }

    /** A new key pair; returns the public key to send as the client's security token. */
    public byte[] generateSeed(String randomGenerator, String secureRandomAlgorithm) throws SQLException {
        SecureRandom random;
        try {
            random = secureRandomAlgorithm != null ? SecureRandom.getInstance(secureRandomAlgorithm) : new SecureRandom();
        } catch (Exception e) {
            random = new SecureRandom();
        }
        privateKey = new BigInteger(PRIVATE_KEY_BITS, random);
        return toKeyBytes(BASE.modPow(privateKey, PRIME));
    }

    /** The shared value of the exchange, from the server's public key. */
    public byte[] createClientSeed() throws SQLException {
        if (serverSeed == null || privateKey == null) {
            throw connection.exceptions.createException(7130);
        }
        return toKeyBytes(new BigInteger(1, serverSeed).modPow(privateKey, PRIME));
    }

    public void setClientSeed(byte[] sharedValue) {
        this.sharedKey = sharedValue;
    }

    /** The token the initialization vector comes from: the server key, or the user id (mechanism 7). */
    public void setPartnerSeed(byte[] token) {
        this.partnerSeed = token;
    }

    public byte[] encrypt(String text, CharConverter converter) throws SQLException {
        return encryptBytes(converter.encode(text));
    }

    public byte[] encryptPassword(char[] password, CharConverter converter) throws SQLException {
        byte[] plain = converter.encode(new String(password));
        try {
            return encryptBytes(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /** DES in CBC mode: the key is the middle 8 bytes of the shared value, the IV those of the token. */
    private byte[] encryptBytes(byte[] plain) throws SQLException {
        try {
            byte[] key = middleEight(sharedKey);
            byte[] iv = partnerSeed.length >= 8 ? middleEight(partnerSeed) : Arrays.copyOf(partnerSeed, 8);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(oddParity(key), "DES"), new IvParameterSpec(iv));
            return cipher.doFinal(plain);
        } catch (Exception e) {
            throw connection.exceptions.createException(7130, new String[] {e.getMessage()});
        }
    }

    private static byte[] middleEight(byte[] bytes) {
        int start = bytes.length / 2 - 4;
        return Arrays.copyOfRange(bytes, start, start + 8);
    }

    private static byte[] oddParity(byte[] key) {
        byte[] out = key.clone();
        for (int i = 0; i < out.length; i++) {
            int b = out[i] & 0xFE;
            out[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
        return out;
    }

    /** A key value as exactly KEY_LENGTH big-endian bytes. */
    private static byte[] toKeyBytes(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[KEY_LENGTH];
        int n = Math.min(raw.length, KEY_LENGTH);
        System.arraycopy(raw, raw.length - n, out, KEY_LENGTH - n, n);
        return out;
    }
}
