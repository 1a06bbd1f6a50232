/*
 * Decodes a URL-safe Base64 string into four length-prefixed byte fields when constructed, then
 * re-encodes the first two as standard Base64 on request. Each length is a variable-size signed
 * integer whose first byte either is the value itself or gives how many bytes follow and whether
 * to invert the result; the field's bytes come right after it. A malformed Base64 string or too
 * few bytes makes the constructor fail.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Base64;

public class PackedFieldDecoder {
    String encodedValue;

    public PackedFieldDecoder(String encodedValue) throws IOException {
        this.encodedValue = encodedValue;
        decodeFields();
    }

    private byte[] firstBytes;
    private byte[] secondBytes;
    private byte[] thirdBytes;
    private byte[] fourthBytes;
    public String getFirstAsBase64() {
        // Encode the first field as Base64
        return Base64.getEncoder().encodeToString(firstBytes);
    }

    public char[] getSecondAsBase64Chars() {
        // Encode the second field as Base64 and return as char[]
        String base64String = Base64.getEncoder().encodeToString(secondBytes);
        return base64String.toCharArray();
    }

    /**
     * Each field keeps its array when the length matches and otherwise allocates a new one;
     * readFully then demands exactly that many bytes.
     */
    private void decodeFields() throws IOException {
        // Decode the Base64 URL safe encoded string
        byte[] decodedBytes = Base64.getUrlDecoder().decode(encodedValue);

        // Create a DataInputStream to read data in big endian format
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(decodedBytes));

        // Decode the four length-prefixed fields
        int length = readLength(dis);
        if (firstBytes == null || firstBytes.length != length) {
            firstBytes = new byte[length];
        }
        dis.readFully(firstBytes);

        length = readLength(dis);
        if (secondBytes == null || secondBytes.length != length) {
            secondBytes = new byte[length];
        }
        dis.readFully(secondBytes);

        length = readLength(dis);
        if (thirdBytes == null || thirdBytes.length != length) {
            thirdBytes = new byte[length];
        }
        dis.readFully(thirdBytes);

        length = readLength(dis);
        if (fourthBytes == null || fourthBytes.length != length) {
            fourthBytes = new byte[length];
        }
        dis.readFully(fourthBytes);

    }

    /**
     * The decoded long is narrowed to int, so only its low 32 bits survive.
     */
    private static int readLength(DataInputStream dis) throws IOException {

        long lengthLong = readVarLong(dis);
        return (int) lengthLong;
    }

    /**
     * A header from -112 to 127 is the value itself, e.g. 5 or -5. Lower headers give the total
     * byte count: -113 means 2 bytes, so one big-endian byte follows as the value, while -121 also
     * means 2 bytes but inverts the result, so a following 0x04 yields -5.
     */
    private static long readVarLong(DataInputStream dis) throws IOException {
        byte typeByte = dis.readByte();
        int sizeOfInt = getVarIntSize(typeByte);

        if (sizeOfInt == 1) {
            return typeByte;
        }

        long result = 0;
        for (int i = 0; i < sizeOfInt - 1; ++i) {
            result <<= 8;
            result |= dis.readByte() & 0xFF;
        }

        return isNegativeHeader(typeByte) ? ~result : result;
    }

    private static boolean isNegativeHeader(byte byteData) {
        return byteData < -120 || (byteData >= -112 && byteData < 0);
    }

    private static int getVarIntSize(byte byteData) {
        if (byteData >= -112) {
            return 1;
        } else if (byteData < -120) {
            return -119 - byteData;
        }
        return -111 - byteData;
    }
}
