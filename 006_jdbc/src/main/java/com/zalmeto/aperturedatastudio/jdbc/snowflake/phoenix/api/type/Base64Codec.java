package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Standard Base64 (RFC 4648, with padding). The decoders also take the URL-safe alphabet and
 * ignore line breaks; malformed input throws IllegalArgumentException.
 */
public final class Base64Codec {

	private Base64Codec() {
	}

	/** Encodes len bytes of in from inOff into out at outOff; a null out gets a new array, returned. */
	public static char[] encode(byte[] in, int inOff, char[] out, int outOff, int len) {
		byte[] enc = Base64.getEncoder().encode(Arrays.copyOfRange(in, inOff, inOff + len));
		if (out == null) {
			out = new char[outOff + enc.length];
		}
		for (int i = 0; i < enc.length; i++) {
			out[outOff + i] = (char) enc[i];
		}
		return out;
	}

	public static String encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in);
	}

	public static byte[] decode(CharSequence text) {
		return text == null ? null : decodeText(text.toString());
	}

	public static byte[] decode(char[] chars) {
		return chars == null ? null : decodeText(new String(chars));
	}

	public static byte[] decode(String text, int off, int len) {
		return decodeText(text.substring(off, off + len));
	}

	/**
	 * Decodes len chars of in from inOff into out at outOff; a null out gets a new array of just the
	 * decoded bytes, which is returned.
	 */
	public static byte[] decode(char[] in, int inOff, byte[] out, int outOff, int len) {
		byte[] dec = decodeText(new String(in, inOff, len));
		if (out == null) {
			return dec;
		}
		System.arraycopy(dec, 0, out, outOff, dec.length);
		return out;
	}

	/**
	 * Decodes len encoded bytes of in from off. The result holds exactly the decoded bytes: out when
	 * it has that length, else a new array.
	 */
	public static byte[] decode(byte[] in, int off, int len, byte[] out) {
		byte[] dec = decodeText(new String(in, off, len, StandardCharsets.ISO_8859_1));
		if (out != null && out.length == dec.length) {
			System.arraycopy(dec, 0, out, 0, dec.length);
			return out;
		}
		return dec;
	}

	private static byte[] decodeText(String text) {
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '-') {
				b.append('+');
			} else if (c == '_') {
				b.append('/');
			} else if (c != '\r' && c != '\n') {
				b.append(c);
			}
		}
		return Base64.getDecoder().decode(b.toString());
	}
}
