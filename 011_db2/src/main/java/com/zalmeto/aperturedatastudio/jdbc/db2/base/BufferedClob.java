/*
 * Stores clob text in a UtilTempBuffer as two bytes per character, high byte first. It converts
 * each 1-based character position into the byte offset twice the 0-based character index. The text
 * either comes in a ready buffer or is drained from a Reader at construction. Read, write,
 * indexOf, truncate and length each do this conversion, so callers see only character positions
 * and counts.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.StreamUtil;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilTempBuffer;

import java.io.Reader;
import java.sql.SQLException;

/**
 * Clob backed by a temporary buffer holding two bytes per character.
 *
 */
public class BufferedClob extends AbstractClob {

	private static String footprint = "$Revision$";

	private UtilTempBuffer buffer;

	public BufferedClob(BaseExceptions exceptions, UtilTempBuffer buffer) throws SQLException {
		super(exceptions);
		this.buffer = buffer;
	}

	public BufferedClob(BaseExceptions exceptions, Reader reader) throws SQLException {
		super(exceptions);
		char[] charBuffer;
		byte[] byteBuffer;
		int bytesRead;
		int charsRead;
		int bufferSize;
		long offset = 0;

		try {
			buffer = new BinaryBuffer(2, 16);

			// inject values from the Reader into this Clob
			bufferSize = 1024;
			charBuffer = new char[bufferSize];
			byteBuffer = new byte[bufferSize * 2];
			charsRead = reader.read(charBuffer);
			while (charsRead != -1) {
				bytesRead = 0;
				for (int i = 0; i < charsRead; i++) {
					// Splits each char high byte first: 'A' (0x0041) becomes 0x00 then 0x41. Read
					// and indexOf rebuild chars in the same order.
					byteBuffer[bytesRead++] = (byte) (charBuffer[i] >>> 8 & 0xFF);
					byteBuffer[bytesRead++] = (byte) (charBuffer[i] >>> 0 & 0xFF);
				}
				buffer.write(offset, byteBuffer, 0, bytesRead);
				offset += bytesRead;
				charsRead = reader.read(charBuffer);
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
	public long indexOf(String str, long pos) throws SQLException {
		// length() already counts characters, so doubling it gives the byte length that bytePos is
		// compared against.
		long byteLength = length() * 2;
		// Example: pos 3 starts the scan at byte 4, the third character.
		long bytePos = (pos - 1) * 2;
		long strLength = str.length();
		long strIndex = 0;
		byte[] nextChar = new byte[2];
		long matchStart = bytePos;

		try {
			while (strIndex < strLength) {
				if (bytePos == byteLength) {
					return -1;
				}
				char character = str.charAt((int) strIndex++);
				// Fetches one character's two bytes; the test below rebuilds the char from them.
				buffer.read(bytePos, nextChar, 0, 2);
				bytePos += 2;
				// the masks ensure we don't sign-extend when we shift left
				if (character != (char)
						(((nextChar[0] & 0xFF) << 8) + ((nextChar[1] & 0xFF) << 0))) {
					// mismatch: look for the first character again, starting
					// one character after the previous candidate
					strIndex = 0;
					char first = str.charAt((int) strIndex++);
					// On a mismatch, the scan resumes at the character after the last candidate
					// start and looks only for the first character before matching the rest again.
					bytePos = matchStart + 2;
					do {
						if (bytePos >= byteLength) {
							return -1;
						}
						buffer.read(bytePos, nextChar, 0, 2);
						bytePos += 2;
					} while (first != (char)
							(((nextChar[0] & 0xFF) << 8) + ((nextChar[1] & 0xFF) << 0)));
					matchStart = bytePos - 2;
				}
			}
		} catch (Exception e) {
			throw exceptions.wrap(e);
		}
		// Turns the candidate's byte offset back into a 1-based character position, so byte 4
		// gives 3. An empty str returns pos itself.
		return matchStart / 2 + 1;
	}

	@Override
	public int read(char cbuf[], int bytesOffset, long blobOffset, int numCharsToRead) throws SQLException {
		int totalBytesTransferred = 0;
		try {
			// Scratch bytes are sized at two per requested char. Despite its name, bytesOffset is
			// the start index in cbuf, counted in chars.
			byte[] bbuf = new byte[numCharsToRead * 2];

			totalBytesTransferred = buffer.read(
					(blobOffset - 1) * 2, bbuf, 0, numCharsToRead * 2);
			// Decodes only the bytes the buffer actually returned, and the byte count is halved to
			// give the number of characters.
			for (int i = 0; i < totalBytesTransferred; i = i + 2) {
				cbuf[bytesOffset++] =
						(char) (((bbuf[i] & 0xFF) << 8) | (bbuf[i + 1] & 0xFF));
			}
		} catch (Exception e) {
			throw exceptions.wrap(e);
		}

		return totalBytesTransferred / 2;
	}

	@Override
	public int write(long clobOffset, char cbuf[], int bytesOffset, int numCharsToWrite) throws SQLException {
		int result;
		try {
			// The bytes from StreamUtil are written from byte (clobOffset - 1) * 2, and the
			// buffer's byte count is halved to give characters.
			byte[] nextChar = StreamUtil.toBytes(cbuf, bytesOffset, numCharsToWrite);

			result = buffer.write((clobOffset - 1) * 2, nextChar, 0,
					nextChar.length);

		} catch (DrdaException e) {
			throw exceptions.wrap(e);
		}
		return result / 2;
	}

	@Override
	public void truncate(long numCharsToTruncate) throws SQLException {
		try {
			// Characters are doubled into bytes, so a length of 5 characters keeps 10 bytes.
			buffer.truncate(numCharsToTruncate * 2);
		} catch (DrdaException e) {
			throw exceptions.wrap(e);
		}
	}

	/**
	 * @return the number of characters held in the buffer.
	 * @exception SQLException if there is a problem accessing the length of the
	 * buffer.
	 */
	@Override
	public long length() throws SQLException {
		// Stored as two bytes per character, so we have to half the length.
		return buffer.length() / 2;
	}

	@Override
	public void close() throws SQLException {
		try {
			// Closes the buffer itself, whereas BufferedBlob calls release on its buffer.
			buffer.close(true);
		} catch (DrdaException e) {
			throw exceptions.wrap(e);
		}
	}

}
