package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reads two-byte characters from the file region that begins at start. position counts bytes
 * consumed from that region, not a file offset.
 */
class RandomAccessFileReader extends Reader implements LobStream {
	private static String footprint = "$Revision$";

	long start;
	long end;
	long position;
	RandomAccessFile file;
	protected RandomAccessFileReader(
		RandomAccessFile file,
		long start, 
		long end) {
		this.file = file;
		this.start = start;
		this.end = end;
		position = 0;
	}

	/**
	 * Returns the number of bytes left before the end position.
	 */
	public int available() throws IOException {
		return (int) (end-start-position);
	}
	@Override
	public void close() throws IOException {}
	@Override
	public void checkValid() throws SQLException {}

	/** Does nothing; marking is not supported.
	 *
	 *  @param readlimit ignored
	 */
	@Override
	public synchronized void mark(int readlimit) {	}

	/**
	 * Tests if this input stream supports the mark and reset methods.
	 * In this implementation, the method always returns false.
	 */
	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * Reads one two-byte character, seeking to the start position on the first read.
	 *
	 * @return the character read, or -1 if the end position is reached.
	 */
	@Override
	public int read() throws IOException {
		// position is 0 only before the first character, so the file pointer is set to start right
		// before the first readChar.
		if (position == 0) file.seek(start);
		int c;
		if (position == end - start)
			c = -1; 
		else {
			c = file.readChar(); 
			position += 2;
		}
		return c;
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		int count = 0;
		int c = 0;
		// Stops at the first -1. The method returns -1 only when not a single character was read,
		// so a short final read still reports its count.
		for(int j = 0; j < len && c > -1; j++) {
			c = read();
			if ( c != -1) {
				cbuf[off+j] = (char) c;
				count++;
			}
		}
		return count == 0 ? -1 : count;
	}
	 
	@Override
	public synchronized void reset() throws IOException {
	}
}
