/*
 * Wraps a character stream of large-object data and counts the characters read, so it can stop at
 * a caller-set limit and check that the stream yields exactly the expected length. Every read,
 * skip, mark, reset and close synchronizes on one lock object: the connection when there is one,
 * otherwise the reader itself. A length of -1 means unknown. In that case getLength calls
 * bufferContent, which copies the rest of the stream into a BinaryBuffer, counts it and swaps in a
 * reader over that buffer. close later disposes of that buffer.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ByteStreamReader;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ReaderInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public class LobReader extends Reader {

	private static String footprint = "$Revision$";

    Reader reader;

    boolean closed;
    /**
     * Expected number of characters, or -1 when unknown; when it is not -1, every read checks the
     * stream against it.
     */
    long length;
    /**
     * Caps how many characters reads and skips will deliver; Long.MAX_VALUE leaves them uncapped.
     */
    public long limit = Long.MAX_VALUE;
    long position;
    Object lock;
    BaseConnection connection;
    BaseExceptions exceptions;
    boolean checkPending = true;
    BinaryBuffer buffer;
    private long markPosition;

    public LobReader(Reader reader, long length, BaseConnection connection, BaseExceptions exceptions) {
		this.reader = reader;
		this.exceptions = exceptions;
		this.length = length;
		position = 0;
		closed = false;
		this.connection = connection;
		// Locking on the connection makes this reader's operations wait on, and block, any other
		// code synchronized on the same connection object.
		if (connection != null) lock = connection;
		else lock = this;
    }

    void disableCheck() {
		checkPending = false;
    }

    /** Throws if this reader or its connection is no longer usable. */
    void checkOpen() throws IOException {
		// Passes only when this reader is open and either there is no connection or its client context
		// exists and is not in state 1. Anything else raises error 6009.
		if ( !closed && (connection == null ||
						(connection.clientContext != null && connection.clientContext.connectionState != 1))) return;
		throw new IOException(exceptions.getException(6009).getMessage());
    }

    void setConnection(BaseConnection connection) {
		// A null connection here would leave lock null, and every synchronized block below would
		// then throw NullPointerException.
		this.connection = connection;
		lock = connection;
    }

    @Override
    public void close() throws IOException {
		synchronized(lock) {
			if (!closed) {
				reader.close();
				closed = true;
				// A DrdaException from dispose is ignored and buffer stays set in that case.
				// closed is already true, so a second close does nothing.
				if (buffer != null) {
					try {
						buffer.dispose(true);
						buffer = null;
					} catch (DrdaException drde) {};
				}
			}
		}
	}

    @Override
    public synchronized void mark(int readlimit) throws IOException {
		synchronized(lock) {
			if (!closed) {
				reader.mark(readlimit);
				markPosition = position;
			}
		}
	}

    @Override
    public boolean markSupported() {
		synchronized(lock) {
			if (!closed) return reader.markSupported();
			return false;
		}
    }

    @Override
    public int read() throws IOException {
		int retVal;
		synchronized(lock) {
		    if (checkPending) checkOpen();
			if (position == limit) return -1;
			retVal = reader.read();
			// With length 3, reading a, b and c brings position to 3, and the next -1 is accepted.
			// A fourth character (position 4), or an end after only two (position 2), raises error
			// 6031.
			if (length!=-1) {
				boolean bad = false;
				if (retVal != -1) {
					position ++;
					if (position>length) bad = true;
				}
				else if (position != length) bad = true;
				if (bad)
					throw new IOException(BaseMessages.getInstance().getMessage(6031,null));
			}
			return retVal;
        }
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException{
		int retVal;
		synchronized(lock) {
		    if (checkPending) checkOpen();
			if (position == limit) return -1;
			// This is checked against the requested len, before len is trimmed to the limit below.
			if (cbuf.length-off < len)
				throw new IOException(exceptions.getException(6065).getMessage());
			// For example, with limit 10, position 8 and len 5, len becomes 2.
			if (position+len > limit)
				len = (int) (limit - position);
			retVal = reader.read(cbuf,off,len);
			if (length!=-1) {
				boolean bad = false;
				if (retVal != -1) {
					position += retVal;
					if (position>length) bad = true;
				}
				else if (position != length) bad = true;
				if (bad)
					throw new IOException(BaseMessages.getInstance().getMessage(6031,null));
			}
			return retVal;
		}
	}

	@Override
	public int read(char[] cbuf) throws IOException {
		synchronized(lock) {
			return read(cbuf,0,cbuf.length);
		}
	}

	@Override
	public synchronized void reset() throws IOException {
		synchronized(lock) {
			if (checkPending) checkOpen();
			reader.reset();
			position = markPosition;
		}
	}
	@Override
	public long skip(long n) throws IOException {
		synchronized(lock) {
			if (checkPending) checkOpen();
			if (position == limit) return 0;
			// n is trimmed the same way as a bulk read's len, and position moves only by the count
			// actually skipped.
			if (n > limit - position) n = limit - position;
			long skipped = reader.skip(n);
			if (skipped > 0) position += skipped;
			return skipped;
		}
	}
	public long length() {
		return length;
	}
	public long getLength() throws SQLException {
		// Only an unknown length forces buffering; a known length is returned without touching the
		// stream.
		if (length==-1) bufferContent();
		return length;
	}	

	/** Copies the content into a buffer to learn its length in characters. */
	public long bufferContent() throws SQLException {
        try {
		InputStream ins = new ReaderInputStream(reader);
		buffer = new BinaryBuffer(2*1024);
		long len = 0;
		int count = 0;
		byte[] bytes = new byte[1024];
		while (count != -1) {
			count = ins.read(bytes);
			if (count != -1) {
				buffer.write(len,bytes,0,count);
				len+=count;
			}
		}
		ins.close();
		reader.close();
		reader = new ByteStreamReader(buffer.getInputStream());
		// Halving counts each character as two bytes, so 2,048 buffered bytes give a length of
		// 1,024. Characters read before this call are not in the buffer and are not counted.
		length = len/2;
			return length;
        } catch (IOException ioe) {
            throw exceptions.fromIOException(ioe);
        } catch (DrdaException de) {
        	throw exceptions.fromDrdaException(de);
        }
	}

}
