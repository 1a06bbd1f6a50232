package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.MemoryTempBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilTempBuffer;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * Blob held in a UtilTempBuffer. Public offsets are 1-based and buffer positions are 0-based, so
 * every call shifts by one.
 */
public class BufferedBlob extends BlobBase {

	private static String footprint = "$Revision$";
	private UtilTempBuffer buffer;

	public BufferedBlob(BaseExceptions exceptions, UtilTempBuffer buffer) throws SQLException {
		super(exceptions);
		this.buffer = buffer;
	}

	/**
	 * Copies the whole stream into memory in 1024-byte reads. The write position advances by each
	 * read's actual count, so short reads leave no gaps.
	 */
	public BufferedBlob(BaseExceptions exceptions, InputStream inputStream) throws SQLException {
		super(exceptions);
		try {
			this.buffer = new MemoryTempBuffer(2048);
			byte[] b = new byte[1024];
			int result = inputStream.read(b);
			long blobOffset = 0;
			while (result != -1) {
				buffer.write(blobOffset, b, 0, result);
				blobOffset += result;
				result = inputStream.read(b);
			}
		} catch (Exception ex) {
			throw exceptions.wrapException(ex);
		}
	}

	@Override
	public boolean isInMemory() {
		return true;
	}

	@Override
	public long findPattern(byte[] pattern, long startPos) throws SQLException {
		long blobLength = getLength();
		// For example, startPos 1 is buffer index 0.
		long blobOffset = startPos - 1; //blobOffset is an array index into blob, NOT a simple offset
		int patternLength = pattern.length;
		long patternOffset = 0;
		long startOfPossibleSearch = blobOffset;

		try {
			// Naive search. On a mismatch, scanning restarts one past the last candidate start and
			// looks for the pattern's first byte. An empty pattern skips the loop and returns
			// startPos.
			while (patternOffset < patternLength) {
				// Reaching the end partway through a match means there is no match at or after
				// startPos.
				if (blobOffset == blobLength) {
					//fail
					return -1;
				}
				//is this character a match?
				byte c = pattern[(int) patternOffset++];
				if (c == buffer.readByte(blobOffset++)) {
					//matched this character, go to next character in pattern
					continue;
				}

				//the character did not match, find first character of pattern again in stream
				patternOffset = 0;
				c = pattern[(int) patternOffset++];
				// Resume one byte after the failed candidate, so overlapping matches are not
				// skipped.
				blobOffset = startOfPossibleSearch + 1;
				while (true) {
					//check that blobOffset has not gone past end of stream
					if (blobOffset == blobLength) {
						//fail
						return -1;
					}

					//seek to first character of pattern
					if (c == buffer.readByte(blobOffset++)) {
						//found a possible location
						//next possible search must begin from next found point
						startOfPossibleSearch = blobOffset - 1;
						break;
					}
				}
			}
		} catch (Exception ex) {
			throw exceptions.wrapException(ex);
		}

		//whole pattern has been matched, return start
		//see blobOffset semantics
		return startOfPossibleSearch + 1;
	}

	@Override
	public int readBytes(byte[] blobBuffer, int bufferOffset, long blobOffset, int numBytesToRead) throws SQLException {
		int numBytesRead;
		try {
			// Converts the 1-based blob offset to the buffer's 0-based position.
			numBytesRead = buffer.read(blobOffset - 1, blobBuffer, bufferOffset, numBytesToRead);
		} catch (LoadException ex) {
			throw exceptions.wrapException(ex);
		}
		return numBytesRead;
	}

	@Override
	public int writeBytes(long blobOffset, byte[] sourceBuffer, int bufferOffset, int numBytesToWrite)
			throws SQLException {
		int numBytesWritten;
		try {
			numBytesWritten = buffer.write(blobOffset - 1, sourceBuffer, bufferOffset, numBytesToWrite);
		} catch (LoadException ex) {
			throw exceptions.wrapException(ex);
		}
		return numBytesWritten;
	}

	@Override
	public void truncate(long length) throws SQLException {
		try {
			buffer.truncate(length);
		} catch (LoadException ex) {
			throw exceptions.wrapException(ex);
		}

	}

	@Override
	public long getLength() throws SQLException {
		return buffer.getSize();
	}

	@Override
	public void close() throws SQLException {
		try {
			buffer.dispose(1);
		} catch (LoadException ex) {
			throw exceptions.wrapException(ex);
		}

	}

}
