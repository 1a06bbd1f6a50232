/*
 * Stores a blob's bytes in a UtilTempBuffer and maps the 1-based positions of the blob API onto
 * the buffer's 0-based offsets. The buffer is either handed in or filled by draining an
 * InputStream at construction. After that, read, write, truncate, length and search all work on
 * that one buffer, and close releases it. Buffer failures reach the caller as SQLExceptions built
 * by the exception factory held in the superclass.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilTempBuffer;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Blob backed by a temporary buffer.
 *
 */
public class BufferedBlob extends AbstractBlob {
	
	private static String footprint = "$Revision$";

	/**
	 * The only storage. Every operation shares it until close.
	 */
	private UtilTempBuffer buffer;

	public BufferedBlob(BaseExceptions exceptions, UtilTempBuffer buffer)
			throws SQLException {
		super(exceptions);
		this.buffer = buffer;
	}

	public BufferedBlob(BaseExceptions exceptions, InputStream inputStream)
			throws SQLException {
		super(exceptions);
		int bytesRead;
		// Copies the stream in 1024-byte blocks, writing each block at the running 0-based offset
		// so the bytes keep their order; the loop stops when read returns -1.
		byte[] inputBuffer = new byte[1024];
		long offset = 0;

		try {
			buffer = new BinaryBuffer(2048);

			// inject values from inputStream into this blob
			bytesRead = inputStream.read(inputBuffer);
			while (bytesRead != -1) {
				buffer.write(offset, inputBuffer, 0, bytesRead);
				offset += bytesRead;
				bytesRead = inputStream.read(inputBuffer);
			}
		} catch (Exception e) {
			throw exceptions.wrap(e);
		}
	}

	@Override
	public boolean isSeekable() {
		return true;
	}

	@Override
	public long search(byte[] bytes, long startPos) throws SQLException {
		long blobLength = length();
		long pos = startPos - 1;
		int patternLength = bytes.length;
		int patternIndex = 0;
		long matchStart = pos;

		try {
			while (patternIndex < patternLength) {
				if (pos == blobLength) {
					return -1;
				}
				byte b = bytes[patternIndex++];
				if (b != buffer.byteAt(pos++)) {
					// mismatch: look for the first pattern byte again, starting
					// one byte after the previous candidate
					patternIndex = 0;
					byte first = bytes[patternIndex++];
					pos = matchStart + 1;
					do {
						if (pos == blobLength) {
							return -1;
						}
					} while (first != buffer.byteAt(pos++));
					matchStart = pos - 1;
				}
			}
		} catch (Exception e) {
			throw exceptions.wrap(e);
		}
		return matchStart + 1;
	}

	@Override
	public int read(byte[] bytes, int bytesOffset, long blobOffset,
			int numBytesToRead) throws SQLException {
		try {
			// Subtracting 1 turns the 1-based blob offset into the buffer's 0-based offset; write
			// does the same.
			return buffer.read(blobOffset - 1, bytes, bytesOffset, numBytesToRead);
		} catch (DrdaException e) {
			throw exceptions.wrap(e);
		}
	}

	@Override
	public int write(long blobOffset, byte[] bytes, int bytesOffset,
			int numBytesToWrite) throws SQLException {
		try {
			return buffer
					.write(blobOffset - 1, bytes, bytesOffset, numBytesToWrite);
		} catch (DrdaException e) {
			throw exceptions.wrap(e);

		}
	}

	@Override
	public void truncate(long numBytesToTruncate) throws SQLException {
		try {
			// The length is passed through unchanged, since the buffer counts bytes just as the
			// blob does.
			buffer.truncate(numBytesToTruncate);
		} catch (DrdaException e) {
			throw exceptions.wrap(e);
		}
	}

	/**
	 * @return the number of bytes held in the buffer.
	 * @exception SQLException if there is a problem accessing the length of the
	 * buffer.
	 */
	@Override
	public long length() throws SQLException {
		return buffer.length();
	}

	@Override
	public void close() throws SQLException {
		try {
			buffer.release(1);
		} catch (DrdaException e) {
			throw exceptions.wrap(e);
		}
	}
}
