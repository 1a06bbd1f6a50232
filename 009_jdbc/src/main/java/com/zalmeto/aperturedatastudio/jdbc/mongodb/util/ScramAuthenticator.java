package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The client side of a SCRAM exchange (RFC 5802, RFC 7677): client-first message, the proof in
 * the client-final message, and the check of the server's signature. The password is used as
 * given.
 */
public class ScramAuthenticator
{
    public enum HashAlgorithm
    {
        SHA1("SHA-1", "HmacSHA1", "PBKDF2WithHmacSHA1", 160),
        SHA256("SHA-256", "HmacSHA256", "PBKDF2WithHmacSHA256", 256);

        final String digest;
        final String hmac;
        final String pbkdf2;
        final int bits;

        HashAlgorithm(String digest, String hmac, String pbkdf2, int bits)
        {
            this.digest = digest;
            this.hmac = hmac;
            this.pbkdf2 = pbkdf2;
            this.bits = bits;
        }
    }

    private final String user;
    private final String password;
    private final HashAlgorithm algorithm;
    private final String clientNonce;
    private String serverFirstMessage;
    private String clientFinalWithoutProof;
    private byte[] saltedPassword;
    private String authMessage;

    /**
     * @param nonceBytes number of random bytes in the client nonce
     * @param randomAlgorithm SecureRandom algorithm, or null for the platform default
     */
    public ScramAuthenticator(String user, String password, HashAlgorithm algorithm, int nonceBytes, String randomAlgorithm) throws LoadException
    {
        this.user = user;
        this.password = password;
        this.algorithm = algorithm;
        SecureRandom random;
        try {
            random = randomAlgorithm == null || randomAlgorithm.isEmpty() ? new SecureRandom() : SecureRandom.getInstance(randomAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new LoadException(1040, "Unknown SecureRandomAlgorithm: " + randomAlgorithm);
        }
        byte[] nonce = new byte[nonceBytes];
        random.nextBytes(nonce);
        this.clientNonce = Base64.getEncoder().encodeToString(nonce);
    }

    public static byte[] md5(byte[] data) throws LoadException
    {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new LoadException(1040, e.getMessage());
        }
    }

    private String clientFirstBare()
    {
        return "n=" + user.replace("=", "=3D").replace(",", "=2C") + ",r=" + clientNonce;
    }

    public byte[] getClientFirstMessage()
    {
        return ("n,," + clientFirstBare()).getBytes(StandardCharsets.UTF_8);
    }

    /** Reads the server nonce, salt and iteration count, and derives the salted password. */
    public void processServerFirstMessage(String message) throws LoadException
    {
        if (message == null) throw new LoadException(1040, "SCRAM: no server-first message");
        String nonce = attribute(message, 'r');
        String salt = attribute(message, 's');
        String iterations = attribute(message, 'i');
        if (nonce == null || salt == null || iterations == null || !nonce.startsWith(clientNonce)) {
            throw new LoadException(1040, "SCRAM: invalid server-first message");
        }
        serverFirstMessage = message;
        clientFinalWithoutProof = "c=biws,r=" + nonce;
        authMessage = clientFirstBare() + "," + serverFirstMessage + "," + clientFinalWithoutProof;
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), Integer.parseInt(iterations), algorithm.bits);
            saltedPassword = SecretKeyFactory.getInstance(algorithm.pbkdf2).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new LoadException(1040, "SCRAM: " + e.getMessage());
        }
    }

    public byte[] getClientFinalMessage() throws LoadException
    {
        byte[] clientKey = hmac(saltedPassword, "Client Key");
        byte[] storedKey;
        try {
            storedKey = MessageDigest.getInstance(algorithm.digest).digest(clientKey);
        } catch (NoSuchAlgorithmException e) {
            throw new LoadException(1040, e.getMessage());
        }
        byte[] signature = hmac(storedKey, authMessage);
        byte[] proof = new byte[clientKey.length];
        for (int i = 0; i < proof.length; i++) proof[i] = (byte) (clientKey[i] ^ signature[i]);
        return (clientFinalWithoutProof + ",p=" + Base64.getEncoder().encodeToString(proof)).getBytes(StandardCharsets.UTF_8);
    }

    /** 0 when the server proved it knows the password, -1 when it did not or reported an error. */
    public int processServerFinalMessage(String message) throws LoadException
    {
        String verifier = message == null ? null : attribute(message, 'v');
        if (verifier == null) return -1;
        byte[] expected = hmac(hmac(saltedPassword, "Server Key"), authMessage);
        return MessageDigest.isEqual(expected, Base64.getDecoder().decode(verifier)) ? 0 : -1;
    }

    private byte[] hmac(byte[] key, String text) throws LoadException
    {
        try {
            Mac mac = Mac.getInstance(algorithm.hmac);
            mac.init(new SecretKeySpec(key, algorithm.hmac));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new LoadException(1040, e.getMessage());
        }
    }

    private static String attribute(String message, char name)
    {
        for (String part : message.split(",")) {
            if (part.length() > 1 && part.charAt(0) == name && part.charAt(1) == '=') return part.substring(2);
        }
        return null;
    }
}
