package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

import java.util.Arrays;

/**
 * Byte store addressed by position. Its capacity is fixed at construction; a dynamic store grows
 * past it, a fixed one takes no byte beyond it. size is one past the last byte written.
 */
public class LobBuffer {

	private byte[] data;
	private final int capacity;
	private long size;
	private boolean dynamic;
	/** Whether the store may be kept for the next value once its value is done with. */
	public boolean reusable;

	/** A store of size bytes. */
	public LobBuffer(int size) {
		this.capacity = size;
		this.data = new byte[0];
	}

	/** A store of blockCount blocks of blockSize kilobytes each. */
	public LobBuffer(int blockCount, int blockSize) {
		this(blockCount * blockSize * 1024);
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public long getSize() {
		return size;
	}

	/** Room for len bytes from pos, as far as the capacity allows; returns how many fit. */
	private int room(long pos, int len) throws ConverterException {
		if (pos < 0 || pos > Integer.MAX_VALUE) {
			throw new ConverterException(1025);
		}
		long end = pos + len;
		if (!dynamic && end > capacity) {
			end = Math.max(pos, capacity);
		}
		if (end > Integer.MAX_VALUE - 8) {
			end = Integer.MAX_VALUE - 8;
		}
		if (end > data.length) {
			data = Arrays.copyOf(data, (int) Math.max(end, Math.min(Integer.MAX_VALUE - 8L, data.length * 2L)));
		}
		return (int) (end - pos);
	}

	public int write(long pos, byte[] from, int offset, int len) throws ConverterException {
		int n = room(pos, len);
		System.arraycopy(from, offset, data, (int) pos, n);
		size = Math.max(size, pos + n);
		return n;
	}

	public int read(long pos, byte[] to, int offset, int len) throws ConverterException {
		if (pos < 0) {
			throw new ConverterException(1025);
		}
		if (pos >= size) {
			return 0;
		}
		int n = (int) Math.min(len, size - pos);
		System.arraycopy(data, (int) pos, to, offset, n);
		return n;
	}

	public byte byteAt(long pos) throws ConverterException {
		if (pos < 0 || pos >= size) {
			throw new ConverterException(1025);
		}
		return data[(int) pos];
	}

	/**
	 * One read from the provider at pos, of as many bytes as the store has room for (a dynamic
	 * store up to its capacity, at least 4096); returns the provider's count.
	 */
	public long fill(long pos, UtilDataProvider provider) throws ConverterException {
		int len = dynamic ? Math.max(capacity, 4096) : (int) Math.max(0, capacity - pos);
		return fillUpTo(pos, provider, len);
	}

	/** One read of at most max bytes from the provider at pos; returns the provider's count. */
	public int fillUpTo(long pos, UtilDataProvider provider, int max) throws ConverterException {
		int n = room(pos, max);
		if (n == 0) {
			return 0;
		}
		int got = provider.getBytes(data, (int) pos, n);
		if (got > 0) {
			size = Math.max(size, pos + got);
		}
		return got;
	}

	/** Cuts the content to newSize bytes. */
	public void truncate(long newSize) throws ConverterException {
		if (newSize < 0) {
			throw new ConverterException(1025);
		}
		size = Math.min(size, newSize);
	}

	/** Frees the storage; with all set the content is dropped as well. */
	public void release(boolean all) throws ConverterException {
		if (all) {
			size = 0;
		}
		data = Arrays.copyOf(data, (int) size);
	}

	/** Writes the whole stream from pos on; the store grows to take it. Returns the count written. */
	public long write(long pos, java.io.InputStream in) throws ConverterException, java.io.IOException {
		boolean wasDynamic = dynamic;
		dynamic = true;
		try {
			byte[] b = new byte[8192];
			long at = pos;
			for (int n; (n = in.read(b)) != -1; ) {
				at += write(at, b, 0, n);
			}
			return at - pos;
		} finally {
			dynamic = wasDynamic;
		}
	}

	/** The content from the start, read from the store as the stream is read. */
	public java.io.InputStream getInputStream() {
		return new java.io.InputStream() {
			private long pos;

			@Override
			public int read() {
				return pos < size ? data[(int) pos++] & 0xff : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) {
				if (len == 0) {
					return 0;
				}
				if (pos >= size) {
					return -1;
				}
				int n = (int) Math.min(len, size - pos);
				System.arraycopy(data, (int) pos, b, off, n);
				pos += n;
				return n;
			}
		};
	}

	/** STATE_RELEASED frees the store and its content; STATE_EMPTY empties it for a new value. */
	public static final int STATE_RELEASED = 1;
	public static final int STATE_EMPTY = 2;

	public void setState(int state) throws ConverterException {
		if (state == STATE_RELEASED) {
			release(true);
		} else if (state == STATE_EMPTY) {
			truncate(0);
		} else {
			throw new ConverterException(1025);
		}
	}
}
