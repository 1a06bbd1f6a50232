/*
 * Holds a clob in a memory buffer, storing each char as two bytes with the high byte first. Char
 * positions start at 1, so each method maps position p to byte index (p - 1) * 2 and halves byte
 * counts on the way back. getLength, truncate, readChars and writeChars all rely on this scale.
 * The Reader constructor fills the buffer in blocks of 1024 chars, and findPosition compares the
 * stored bytes two at a time.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.HexEncoder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.MemoryTempBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilTempBuffer;

import java.io.Reader;
import java.sql.SQLException;

public class BufferedClob extends ClobBase {

	private static String footprint = "$Revision$";
	private UtilTempBuffer buffer;

	public BufferedClob(BaseExceptions exceptions, UtilTempBuffer buffer) throws SQLException {
		super(exceptions);
		this.buffer = buffer;
	}

	public BufferedClob(BaseExceptions exceptions, Reader reader) throws SQLException {
		super(exceptions);
		int numChars = 1024;
		char[] chars = new char[numChars];
		byte[] bytes = new byte[numChars * 2];
		int resultChars;
		int resultBytes;
		long position = 0;
		try {
			this.buffer = new MemoryTempBuffer(2, 16);
			resultChars = reader.read(chars);
			while (resultChars != -1) {
				resultBytes = 0;
				for (int i = 0; i < resultChars; i++) {
					// Big-endian encoding: 'A' (0x0041) becomes 0x00 then 0x41, the order that
					// findPosition and readChars decode.
					bytes[resultBytes++] = (byte) ((chars[i] >>> 8) & 0xFF);
					bytes[resultBytes++] = (byte) ((chars[i] >>> 0) & 0xFF);
				}
				buffer.write(position, bytes, 0, resultBytes);
				position += resultBytes;
				resultChars = reader.read(chars);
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
	public long findPosition(String searchstr, long startPos) throws SQLException {
		// Both limits are counted in bytes, so startPos 3 gives clobOffset 4.
		long clobLength = getLength() * 2;
		long clobOffset = (startPos - 1) * 2; //clobOffset is a byte index into the buffer, NOT a character offset
		long patternLength = searchstr.length();
		long patternOffset = 0;
		long startOfPossibleSearch = clobOffset;
		byte[] bytes = new byte[2];

		try {
			// An empty searchstr skips this loop, and the method returns startPos unchanged.
			while (patternOffset < patternLength) {
				if (clobOffset == clobLength) {
					//fail
					return -1;
				}
				//is this character a match?
				char c = searchstr.charAt((int) patternOffset++);
				buffer.read(clobOffset, bytes, 0, 2);
				clobOffset += 2;
				// Rebuilds the stored char from its two bytes; masking with 0xFF keeps a negative
				// byte from sign-extending into the high bits.
				if (c == (char) (((bytes[0] & 0xFF) << 8) + ((bytes[1] & 0xFF) << 0))) {
					//matched this character, go to next character in pattern
					continue;
				}

				//the character did not match, find first character of pattern again in stream
				patternOffset = 0;
				c = searchstr.charAt((int) patternOffset++);
				// On a mismatch, the pattern restarts at its first char and the scan resumes one
				// char after the previous candidate start, so every later start is still tried.
				clobOffset = startOfPossibleSearch + 2;
				while (true) {
					//check that clobOffset has not gone past end of stream
					if (clobOffset >= clobLength) {
						//fail
						return -1;
					}

					//seek to first character of pattern
					buffer.read(clobOffset, bytes, 0, 2);
					clobOffset += 2;
					if (c == (char) (((bytes[0] & 0xFF) << 8) + ((bytes[1] & 0xFF) << 0))) {
						//found a possible location
						//next possible search must begin from next found point
						startOfPossibleSearch = clobOffset - 2;
						// The candidate start stays a byte index; the final return turns it back
						// into a char position, so byte 6 gives position 4.
						break;
					}
				}
			}
		} catch (Exception ex) {
			throw exceptions.wrapException(ex);
		}

		//whole pattern has been matched, return start
		//see clobOffset semantics
		return (startOfPossibleSearch / 2) + 1;
	}

	@Override
	public int readChars(char[] clobBuffer, int bufferOffset, long clobOffset, int numCharsToRead) throws SQLException {
		int numCharsRead = 0;
		try {
			byte[] bytes = new byte[numCharsToRead * 2];
			// Reads the bytes for the chars from clobOffset onward; resultBytes may come back
			// short at the end of the buffer, and the char count returned is half of it.
			int resultBytes = buffer.read((clobOffset - 1) * 2, bytes, 0, numCharsToRead * 2);
			for (int i = 0; i < resultBytes; i += 2) {
				clobBuffer[bufferOffset++] = (char) (((bytes[i] & 0xFF) << 8) | (bytes[i + 1] & 0xFF));
			}
			numCharsRead = resultBytes / 2;
		} catch (Exception ex) {
			throw exceptions.wrapException(ex);
		}
		return numCharsRead;
	}

	@Override
	public int writeChars(long clobOffset, char[] sourceBuffer, int offset, int numCharsToWrite) throws SQLException {
		int numBytesWritten;
		try {
			byte[] bytes = HexEncoder.charsToBytes(sourceBuffer, offset, numCharsToWrite);
			// HexEncoder supplies the bytes; the char count returned is the written byte count
			// halved.
			numBytesWritten = buffer.write((clobOffset - 1) * 2, bytes, 0, bytes.length);
		} catch (LoadException ex) {
			throw exceptions.wrapException(ex);
		}
		return numBytesWritten / 2;
	}

	@Override
	public void truncate(long length) throws SQLException {
		try {
			// Length is given in chars, so the byte buffer keeps twice that many bytes.
			buffer.truncate(length * 2);
		} catch (LoadException ex) {
			throw exceptions.wrapException(ex);
		}

	}

	@Override
	public long getLength() throws SQLException {
		return buffer.getSize() / 2;
	}

	@Override
	public void close() throws SQLException {
		try {
			buffer.close(true);
		} catch (LoadException ex) {
			throw exceptions.wrapException(ex);
		}

	}

}
