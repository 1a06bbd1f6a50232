/*
 * Splits large reads and writes on the wrapped blob into calls of at most chunkSize bytes each.
 * Every other operation is forwarded unchanged through DelegatingBlob.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLException;

public class ChunkedBlob extends DelegatingBlob {
	
	private static String footprint = "$Revision$";

	private int chunkSize;

	public ChunkedBlob(int chunkSize, AbstractBlob blob, BaseExceptions ft) {
		super(blob, ft);
		this.chunkSize = chunkSize;
	}

	@Override
	public int read(byte[] bytes, int bytesOffset, long blobOffset,
			int numBytesToRead) throws SQLException {
		int bytesRemaining = numBytesToRead;
		// Each pass asks for the smaller of chunkSize and the bytes remaining, then advances both
		// offsets by what the delegate reports. With chunkSize 100, a 250-byte read becomes calls
		// of 100, 100 and 50. The requested count is returned, not a total of the delegate's
		// results.
		while (bytesRemaining > 0) {
			int bytesToTransfer = this.chunkSize;
			if (bytesRemaining < this.chunkSize) {
				bytesToTransfer = bytesRemaining;
			}
			int numBytesRead = this.delegate.read(bytes, bytesOffset,
					blobOffset, bytesToTransfer);

			bytesRemaining -= numBytesRead;
			bytesOffset += numBytesRead;
			blobOffset += numBytesRead;
		}
		return numBytesToRead;
	}

	@Override
	public int write(long blobOffset, byte[] bytes, int bytesOffset,
			int numBytesToWrite) throws SQLException {
		int bytesRemaining = numBytesToWrite;
		// Same loop as read, advancing by the byte count the delegate reports as written.
		while (bytesRemaining > 0) {
			int bytesToTransfer = this.chunkSize;
			if (bytesRemaining < this.chunkSize) {
				bytesToTransfer = bytesRemaining;
			}
			int numBytesWritten = this.delegate.write(blobOffset, bytes,
					bytesOffset, bytesToTransfer);

			bytesRemaining -= numBytesWritten;
			bytesOffset += numBytesWritten;
			blobOffset += numBytesWritten;
		}
		return numBytesToWrite;
	}

	@Override
	public long getLengthHint() {
		// Reports no hint rather than forwarding the delegate's.
		return 0;
	}
}
