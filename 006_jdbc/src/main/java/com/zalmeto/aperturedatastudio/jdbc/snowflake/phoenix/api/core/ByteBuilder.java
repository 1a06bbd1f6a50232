/*
 * Accumulates bytes in a growable array, with big-endian appenders for short, int and long and
 * UTF-8 appenders for text, and also presents the content as a CharSequence by decoding it. The
 * decoded string and the hash are cached together, and each mutator resets both before it writes,
 * so toString, length, charAt and equals see the current bytes. Capacity grows through
 * ensureCapacity, top marks how many array bytes are in use, and each read-out (toByteArray,
 * toInputStream, toBinaryValue, digestHex) is bounded by top.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import static com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.DefaultTimeZones.utf8;
import static java.lang.Math.max;
import static java.lang.System.arraycopy;
import static java.util.Arrays.copyOf;
import static java.util.Arrays.fill;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.BytesBinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.HashAlgorithms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ByteBuilder implements Appendable, CharSequence, Cloneable {
	/**
	 * Only indexes below top hold content; the array length may exceed top.
	 */
	private byte[] buffer;
	private int top = 0;
	/**
	 * Cached UTF-8 decoding of the content, where null means it must be rebuilt; hash uses 0 for
	 * not yet computed.
	 */
	private String string = null;
	private int hash = 0;

	public ByteBuilder() {
		this.buffer = new byte[16];
	}

	public ByteBuilder(int initialCapacity) {
		this.buffer = new byte[initialCapacity];
	}

	public ByteBuilder appendByte(byte b) {
		string = null;
		hash = 0;
		ensureCapacity(1);
		buffer[this.top++] = b;
		return this;
	}

	public ByteBuilder appendBytes(byte[] b) {
		string = null;
		hash = 0;
		ensureCapacity(b.length);
		arraycopy(b, 0, buffer, top, b.length);
		top += b.length;
		return this;
	}

	public ByteBuilder appendByteRange(byte[] b, int gap, int length) {
		string = null;
		hash = 0;
		ensureCapacity(length);
		arraycopy(b, gap, buffer, top, length);
		top += length;
		return this;
	}

	/**
	 * Big-endian, so 0x1234 appends 0x12 then 0x34.
	 */
	public ByteBuilder appendShort(short s) {
		string = null;
		hash = 0;
		ensureCapacity(2);
		buffer[top++] = (byte) (s >> 8);
		buffer[top++] = (byte) (s & 0xff);
		return this;
	}

	public ByteBuilder appendChar(char c) {
		string = null;
		hash = 0;
		// An ASCII char takes one byte; any other char is UTF-8 encoded on its own, so 'é'
		// (U+00E9) appends C3 A9.
		if (c < 128) {
			ensureCapacity(1);
			buffer[top++] = (byte)c;
		}
		else {
			appendBytes(Character.toString(c).getBytes(utf8));
		}
		return this;
	}

	public ByteBuilder appendInt(int i) {
		string = null;
		hash = 0;
		ensureCapacity(4);
		buffer[top++] = (byte) (i >> 24);
		buffer[top++] = (byte) (i >> 16);
		buffer[top++] = (byte) (i >> 8);
		buffer[top++] = (byte) (i & 0xff);
		return this;
	}

	public ByteBuilder appendLong(long l) {
		string = null;
		hash = 0;
		ensureCapacity(8);
		buffer[top++] = (byte) (l >> 56);
		buffer[top++] = (byte) (l >> 48);
		buffer[top++] = (byte) (l >> 40);
		buffer[top++] = (byte) (l >> 32);
		buffer[top++] = (byte) (l >> 24);
		buffer[top++] = (byte) (l >> 16);
		buffer[top++] = (byte) (l >> 8);
		buffer[top++] = (byte) (l & 0xff);
		return this;
	}

	public ByteBuilder appendText(CharSequence cs) {
		return appendBytes(cs.toString().getBytes(utf8));
	}

	public ByteBuilder appendTextRange(CharSequence cs, int start, int end) {
		return appendBytes(cs.subSequence(start, end).toString().getBytes(utf8));
	}

	/**
	 * Accepts only 0 to 127, so a value from read() can be appended directly; -1 gets its own
	 * message.
	 */
	public ByteBuilder appendUnsignedByte(int b) throws IOException {
		if (b == -1) {
			throw new IOException("Attempting to append EOF");
		}
		else if ((b < 0) || (b > 127)) {
			throw new IOException("Attempting to append a value too large for byte");
		}
		else {
			appendByte((byte) b);
			return this;
		}
	}

	public ByteArrayInputStream toInputStream() {
		return new ByteArrayInputStream (buffer, 0, top);
	}

	/**
	 * Returns the internal array itself, trimmed to exactly size() bytes, not a separate copy.
	 */
	public byte[] toByteArray() {
		trimToSize();
		return buffer;
	}

	public void trimToSize() {
		if (buffer.length > top) {
			buffer = copyOf(buffer, top);
		}
	}

	/**
	 * Grows when top + spare reaches or passes the array length. For example, length 16, top 10
	 * and spare 8 give 18 >= 16, so the new length is max(24, 32) = 32. A request over 16384 grows
	 * to exactly top + spare instead of doubling.
	 */
	public void ensureCapacity(int spare) {
		if ((spare > 0) && (top + spare >= buffer.length)) {
			if (spare > 16384) {
				buffer = copyOf(buffer, top + spare);
			}
			else {
				buffer = copyOf(buffer, max (buffer.length + spare, buffer.length * 2));
			}
		}
	}

	/**
	 * Counts decoded chars, not bytes: after appending 'é', length() is 1 while size() is 2.
	 */
	public int length() {
		return toString().length();
	}

	public int size() {
		return top;
	}

	public char charAt(int index) {
		return toString().charAt(index);
	}

	public CharSequence subSequence(int start, int end) {
		return toString().subSequence(start, end);
	}

	/**
	 * Shrinking only moves top and leaves the old bytes in the array; growing zero-fills the new
	 * range.
	 */
	public void setLength(int newLength) {
		if (newLength < top) {
			string = null;
			hash = 0;
			top = newLength;
		}
		else if (newLength > top) {
			string = null;
			hash = 0;
			ensureCapacity(newLength - top);
			fill(buffer, top, newLength, (byte) 0);
			top = newLength;
		}
	}

	public boolean isEmpty() {
		return top == 0;
	}

	public void clear() {
		top = 0;
		string = "";
		hash = 0;
	}

	/**
	 * Capacity equals top, and the cached string and hash carry over because the bytes are
	 * identical.
	 */
	protected ByteBuilder copyInternal() throws CloneNotSupportedException {
		ByteBuilder take = new ByteBuilder(top);
		arraycopy(buffer, 0, take.buffer, 0, top);
		take.top = top;
		take.string = string;
		take.hash = hash;
		return take;
	}

	public String toString() {
		if (string == null) {
			string = new String (buffer, 0, top, utf8);
		}
		return string;
	}

	public String toString(Charset charset) {
		return new String (buffer, 0, top, charset);
	}

	/**
	 * Another ByteBuilder must match byte for byte over its used range; any other CharSequence is
	 * compared with the decoded text.
	 */
	public boolean equals(Object o) {
		if (o instanceof ByteBuilder) {
			ByteBuilder that = (ByteBuilder) o;
			if (this.top != that.top) {
				return false;
			}
			for (int i = 0; i < this.top; ++i) {
				if (this.buffer[i] != that.buffer[i]) {
					return false;
				}
			}
			return true;
		}
		else if (o instanceof CharSequence) {
			String that = o.toString();
			return this.toString().equals(that);
		}
		else { 
			return false;
		}
	}

	/**
	 * Folds signed bytes as 31 * h + b, so bytes {1, 2} give 31 * 1 + 2 = 33; a result of 0 is
	 * recomputed on every call.
	 */
	public int hashCode() {
		int rtn = hash;
		if ((rtn == 0) && (top > 0)) {
			for (int i = 0; i < top; i++) {
				rtn = (31*rtn) + buffer[i];
			}
			hash = rtn;
		}
		return rtn;
	}
	
	public BinaryValue toBinaryValue() {
		byte[] rtn = new byte[top];
		System.arraycopy(buffer, 0, rtn, 0, top);
		return new BytesBinaryValue(rtn, false);
	}

	/**
	 * Hashes the used bytes with the default algorithm from HashAlgorithms and returns two hex
	 * chars per digest byte.
	 */
	public String digestHex() {
		MessageDigest md = null;
		try {
			md = HashAlgorithms.DEFAULT.newMessageDigest();
		} catch (NoSuchAlgorithmException e) {
		}
        md.update(buffer, 0, top);
        byte[] messageDigest = md.digest();
        char out[] = new char[messageDigest.length * 2];
        HexCodec.encode (messageDigest, 0, out, 0, messageDigest.length);
        return new String (out);
	}

	protected Object clone() throws CloneNotSupportedException {
		return copyInternal();
	}

	public Appendable append(char c) throws IOException {
		return appendChar(c);
	}

	public Appendable append(CharSequence cs, int start, int end) throws IOException {
		return appendTextRange(cs, start, end);
	}

	public Appendable append(CharSequence cs) throws IOException {
		return appendText(cs);
	}
}
