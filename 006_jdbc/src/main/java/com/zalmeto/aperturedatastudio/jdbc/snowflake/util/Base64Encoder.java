package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

import java.util.Arrays;

/**
 * Static-only base64 codec with a standard and a url-safe alphabet; encoded output is always
 * padded with '=' to a multiple of four characters.
 */
public class Base64Encoder {

	private Base64Encoder() {}
	/**
     * Both the standard and url-safe base64 alphabet tables are generated
     */
    private static final char[] standardAlphabet = new char[64];
    private static final byte[] standardDecodeTable = new byte[0x100];
    private static final char[] urlSafeAlphabet = new char[64];
    private static final byte[] urlSafeDecodeTable = new byte[0x100];

    // invalid entry in the decode alphabet.
    private static final byte invalidEntry = (byte) 0xff;

    /**
     * Initialize our static encode/decode tables - they won't be modified once
     * loaded.
     */
    static {
        for (int i = 0; i < 26; i++) {
            urlSafeAlphabet[i] = standardAlphabet[i] = (char) ('A' + i);
            urlSafeAlphabet[i + 26] = standardAlphabet[i + 26] = (char) ('a' + i);
        }
        
        for (int i = 0; i < 10; i++) {
            urlSafeAlphabet[i + 52] = standardAlphabet[i + 52] = (char) ('0' + i);
        }

        // '>' is 62 and '?' is 63, so these fill the last two alphabet slots, the only ones where
        // the two alphabets differ.
        standardAlphabet['>'] = '+';
        standardAlphabet['?'] = '/';
        urlSafeAlphabet['>'] = '-';
        urlSafeAlphabet['?'] = '_';

        // default=0xff (-1).
        // need to fill before loading.
        Arrays.fill(standardDecodeTable, 0, standardDecodeTable.length,
                invalidEntry);
        Arrays.fill(urlSafeDecodeTable, 0, urlSafeDecodeTable.length,
                invalidEntry);

        // load the "decode" Tables
        for (int i = 0; i < standardAlphabet.length; i++) {
            // Every alphabet character is below 0x100, so it indexes the 256-entry tables
            // directly; all other entries keep the invalid marker.
            standardDecodeTable[standardAlphabet[i]] = (byte) i;
            urlSafeDecodeTable[urlSafeAlphabet[i]] = (byte) i;
        }

    }

    /**
     * Perform a standard base64 encoding of the provided binary data, padding
     * the output with '='
     * 
     * @param binaryData the data to encode
     * @return the encoded data, padded with '='
     */
    public static char[] encode(byte[] binaryData) {
        return encodeBytes(binaryData, standardAlphabet);
    }

    /**
     * Perform a "url safe" base64 encoding of the provided binary data, padding
     * the output with '='
     * 
     * @param binaryData the data to encode
     * @return the encoded data, padded with '='
     */
    public static char[] encodeUrlSafe(byte[] binaryData) {
        return encodeBytes(binaryData, urlSafeAlphabet);
    }

    private static char[] encodeBytes(byte[] binaryData, char[] encodeTable) {
        int binaryDataLength = binaryData.length;
        // Every started group of three bytes yields four characters: 5 bytes give (7 / 3) * 4 = 8
        // chars, and empty input gives an empty array.
        char[] encodedData = new char[((binaryDataLength + 2) /3)*4];
        // 3-byte to 4-byte conversion
        int triplets = binaryDataLength/3;
        int stopIndex = triplets*3;
        int encodedIndex = 0;
        int dataIndex = 0;
        while (dataIndex < stopIndex) {
            byte b0 = binaryData[dataIndex++];
            byte b1 = binaryData[dataIndex++];
            byte b2 = binaryData[dataIndex++];
            // Bytes are sign-extended when shifted, so the masks are required: (byte) 0xFF >>> 2
            // is a large int, and & 0x3F brings it back to 63.
            char c0 = encodeTable[(b0 >>> 2) & 0x3F];
            char c1 = encodeTable[((b0 << 4) & 0x30) | ((b1 >>> 4) & 0x0F)];
            char c2 = encodeTable[((b1 << 2) & 0x3C) | ((b2 >>> 6) & 0x03)];
            char c3 = encodeTable[b2 & 0x3F];
            encodedData[encodedIndex++] = c0;
            encodedData[encodedIndex++] = c1;
            encodedData[encodedIndex++] = c2;
            encodedData[encodedIndex++] = c3;
        }
        // After the loop 0, 1 or 2 bytes remain; the unused low bits of the last data character
        // are zero.
        if (dataIndex < binaryDataLength-1) { //two bytes left, one padding character
            byte b0 = binaryData[dataIndex++];
            byte b1 = binaryData[dataIndex];
            char c0 = encodeTable[(b0 >>> 2) & 0x3F];
            char c1 = encodeTable[((b0 << 4) & 0x30) | ((b1 >>> 4) & 0x0F)];
            char c2 = encodeTable[((b1 << 2) & 0x3C)];
            char c3 = '=';
            encodedData[encodedIndex++] = c0;
            encodedData[encodedIndex++] = c1;
            encodedData[encodedIndex++] = c2;
            encodedData[encodedIndex] = c3;
        }
        else if (dataIndex < binaryDataLength){ //one byte left, two padding characters
        	byte b0 = binaryData[dataIndex];
        	char c0 = encodeTable[(b0 >>> 2) & 0x3F];
            char c1 = encodeTable[((b0 << 4) & 0x30)];
            char c2 = '=';
            char c3 = '=';
            encodedData[encodedIndex++] = c0;
            encodedData[encodedIndex++] = c1;
            encodedData[encodedIndex++] = c2;
            encodedData[encodedIndex] = c3;
        }
        return encodedData;
    }

    /**
     * decode the base64 data in encodedData
     * 
     * @throws ConverterException if any unexpected data is encountered in the input stream
     */
    public static byte[] decode(char[] encodedData)  throws ConverterException
    {
        return decodeChars(encodedData, standardDecodeTable);
    }

    /**
     * decode the url-safe base64 data in encodedData
     * 
     * @throws ConverterException if any unexpected data is encountered in the input stream
     */
    public static byte[] decodeUrlSafe(char[] encodedData) throws ConverterException
    {
        return decodeChars(encodedData, urlSafeDecodeTable);
    }

    private static byte[] decodeChars(char[] encodedData, byte[] decodeTable) throws ConverterException {
        int encodedDataLength = encodedData.length;
        // numberQuanta counts complete groups of four: 8 chars give 2 quanta, 6 bytes before
        // padding is subtracted; a partial final group of n chars adds (n * 3) / 4 bytes.
        int numberQuanta = encodedDataLength >> 2;
        int decodedDataLength = numberQuanta * 3 + (((encodedDataLength & 3) * 3) >> 2);
        // Examine the last two bytes and figure out how many padding characters
        // there are
        if (encodedDataLength > 1 && encodedData[encodedDataLength - 1] == '=') {
        	decodedDataLength--;
        }
        if (encodedDataLength > 2 && encodedData[encodedDataLength - 2] == '=') {
        	decodedDataLength--;
        }
        byte[] decodedData = new byte[decodedDataLength];
        int encodedIndex = 0;
        int dataIndex = 0;
        char[] charBuffer = new char[4];
        ConverterException cx = null;
        while (encodedIndex < encodedDataLength) {
        	int lastEncoded = encodedIndex;
        	int bi = 0;
        	for (bi = 0; bi < 4 && encodedIndex < encodedDataLength; bi++) {
        		charBuffer[bi] = encodedData[encodedIndex++];
        	}
        	//fill remaining elements of buffer with padding, in case we have less than 4 bytes of data
        	while (bi < 4) {
        		charBuffer[bi++] = '=';
        	}
        	//decode 4 bytes to 3 bytes
        	byte b0 = decodeTable[charBuffer[0] & 0xFF];
            if (b0 == -1) {
            	//we are expecting characters of the base64 alphabet
            	cx = new ConverterException(1077, new String[]{Character.toString(charBuffer[0]), Integer.toString(lastEncoded)});
            	throw cx;
            }
            byte b1 = decodeTable[charBuffer[1] & 0xFF];
            if (b1 == -1) {
            	cx = new ConverterException(1077, new String[]{Character.toString(charBuffer[1]), Integer.toString(lastEncoded + 1)});
            	throw cx;
            }
            decodedData[dataIndex++] = (byte)(((b0 << 2) & 0xFC) | ((b1 >>> 4) & 0x03));
            // '=' in slot 2 means the quantum held one byte and slot 3 is not examined; '=' in
            // slot 3 means two bytes.
            if (charBuffer[2] != '=') {
	            byte b2 = decodeTable[charBuffer[2] & 0xFF];
	            if (b2 == -1) {
	            	cx = new ConverterException(1077, new String[]{Character.toString(charBuffer[2]), Integer.toString(lastEncoded + 2)});
	            	throw cx;
	            }
	            decodedData[dataIndex++] = (byte)(((b1 << 4) & 0xF0) | ((b2 >>> 2) & 0x0F));
	            if (charBuffer[3] != '=') {
		            byte b3 = decodeTable[charBuffer[3] & 0xFF];
		            if (b3 == -1) {
		            	cx = new ConverterException(1077, new String[]{Character.toString(charBuffer[3]), Integer.toString(lastEncoded + 3)});
		            	throw cx;
		            }
		            decodedData[dataIndex++] = (byte)(((b2 << 6) & 0xC0) | (b3 & 0x3F));
	            }
            }
        }
        return decodedData;
    }
}
