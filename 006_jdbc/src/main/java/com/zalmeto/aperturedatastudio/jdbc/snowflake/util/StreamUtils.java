package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Byte and stream helpers.
 */
public final class StreamUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private StreamUtils() {
	}

	/** Two upper-case hex digits for b. */
	public static String toHex(byte b) {
		return new String(new char[] { HEX[(b >> 4) & 0xF], HEX[b & 0xF] });
	}

	/** The first len bytes of data as upper-case hex digits, two per byte. */
	public static String bytesToString(byte[] data, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = 0; i < len; i++) {
			sb.append(HEX[(data[i] >> 4) & 0xF]).append(HEX[data[i] & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * The chars of an ASCII stream: bytes[offset..offset+len) widened to chars at the same indexes,
	 * so the result is offset + len long.
	 */
	public static char[] bytesToChars(byte[] bytes, int offset, int len) {
		char[] chars = new char[offset + len];
		for (int i = offset; i < offset + len; i++) {
			chars[i] = (char) (bytes[i] & 0xFF);
		}
		return chars;
	}

	/** Narrows count chars to one byte each, as an ASCII stream carries them. */
	public static void charsToBytes(char[] chars, int charOffset, byte[] bytes, int byteOffset, int count) {
		for (int i = 0; i < count; i++) {
			bytes[byteOffset + i] = (byte) chars[charOffset + i];
		}
	}

	/** The characters of value as an ASCII stream, one byte per character. */
	public static InputStream toInputStream(String value) {
		byte[] bytes = new byte[value.length()];
		charsToBytes(value.toCharArray(), 0, bytes, 0, bytes.length);
		return new ByteArrayInputStream(bytes);
	}
}
