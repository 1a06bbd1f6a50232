package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a Clob's stream: the first startOffset bytes are skipped and at most limit bytes
 * are given; -1 in either means none.
 */
public class ClobStream extends FilterInputStream {

	public long limit = -1;
	public long startOffset = -1;
	private final long length;
	BaseConnection connection;
	BaseExceptions exceptions;
	private long position;
	private boolean started;

	public ClobStream(InputStream in, long length, BaseConnection connection, BaseExceptions exceptions) {
		super(in);
		this.length = length;
		this.connection = connection;
		this.exceptions = exceptions;
	}

	/** The number of bytes this stream gives, or -1 when unknown. */
	public long length() {
		if (limit >= 0 && (length < 0 || limit < length))
			return limit;
		return length;
	}

	private void skipStart() throws IOException {
		if (started)
			return;
		started = true;
		for (long n = startOffset; n > 0; ) {
			long skipped = in.skip(n);
			if (skipped <= 0) {
				if (in.read() < 0)
					break;
				skipped = 1;
			}
			n -= skipped;
		}
	}

	@Override
	public int read() throws IOException {
		skipStart();
		if (limit >= 0 && position >= limit)
			return -1;
		int b = in.read();
		if (b >= 0)
			position++;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		skipStart();
		if (limit >= 0)
			len = (int) Math.min(len, limit - position);
		if (len <= 0)
			return len == 0 && (limit < 0 || position < limit) ? 0 : -1;
		int n = in.read(b, off, len);
		if (n > 0)
			position += n;
		return n;
	}
}
