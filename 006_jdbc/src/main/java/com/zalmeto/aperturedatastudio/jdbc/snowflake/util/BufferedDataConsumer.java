package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Collects bytes in memory and passes them on only in flush; position may be moved back to
 * overwrite bytes already written.
 */
public class BufferedDataConsumer implements UtilDataConsumer {

	private static String footprint = "$Revision$";

	private byte buffer[];
	private int position;
	private int count;
	private int blockSize;

	private boolean debugEnabled;
	private PrintWriter debugWriter;

	private UtilDataConsumer downstream;

	/**
	 * Equal to Integer.MAX_VALUE; setPosition turns it into count.
	 */
	public static final int MAX_POSITION = 2147483647; // use if an output
														// DataConsumer needs to
														// position to the end
														// of the data

	public BufferedDataConsumer(UtilDataConsumer nextConsumer) {
		this.downstream = nextConsumer;
		this.position = 0;
		this.count = 0;
		this.blockSize = 4096;
		this.debugEnabled = false;
	}

	/**
	 * @return the current position in the buffer where the next byte will
	 *         be written
	 */
	@Override
	public int getPosition() {
		return position;
	}

	/**
	 * Sets the current position in the buffer where the next byte will be
	 * written. If a negative value is passed in, then the position
	 * will be set to 0 (in order that subsequent bytes are inserted at the
	 * start of the buffer). If the passed in value is greater than the
	 * maximum position that has been written so far, then the position is
	 * set back to the maximum position that has been written so far (in
	 * order to position at the end of the data).
	 * 
	 * @param position
	 *            the new position to move to. 'MAX_POSITION' can be used
	 *            to position at the end of the data written so far.
	 */
	@Override
	public void setPosition(int position) {
		if (position < 0)
			this.position = 0;
		else if ((position > count) || (position == MAX_POSITION))
			this.position = count;
		else
			this.position = position;
	}

	/**
	 * The writer is opened once and reused; disableDebug only stops output and leaves it open.
	 */
	public void enableDebug() throws IOException {
		// open writer for dumping to an output file
		if (debugWriter == null) {
			File output = new File("c:\\UtilBufferedDataConsumer.out");
			FileOutputStream outputStream = new FileOutputStream(
					output);
			this.debugWriter = new PrintWriter(outputStream);
		}
		debugEnabled = true;
	}

	public void disableDebug() {
		this.debugEnabled = false;
	}

	public void clearBuffer() {
		this.position = 0;
		this.count = 0;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	private void ensureCapacity(int capacityRequired) {
		int currSize = (buffer == null) ? 0 : buffer.length;
		// Capacity is measured from position, not count, since writes go at position.
		if ((position + capacityRequired) <= currSize) // we have capacity - do nothing
			return;
		// buffer needs to be grown
		int numBlocksToAdd = (capacityRequired / blockSize)
				+ ((capacityRequired % blockSize == 0) ? 0 : 1);
		byte[] buffer2 = new byte[currSize + (numBlocksToAdd * blockSize)];
		// Each growth doubles the block size, so repeated growth adds 4096, 8192, 16384 bytes and
		// so on.
		blockSize *= 2;
		// Only bytes up to count hold data, so only those are copied.
		if ((buffer != null) && (count != 0))
			System.arraycopy(buffer, 0, buffer2, 0, count);
		buffer = buffer2;
	}

	@Override
	public void putByte(byte data) throws ConverterException {
		ensureCapacity(1);
		buffer[position++] = data;
		// count is the highest position written; overwriting earlier bytes leaves it unchanged.
		if (position >= count)
			count = position;
	}

	@Override
	public void putBytes(byte[] data, int offset, int length)
			throws ConverterException {
		if (length <= 0)
			return;
		ensureCapacity(length);
		System.arraycopy(data, offset, buffer, position, length);
		position += length;
		if (position > count)
			count = position;
	}

	@Override
	public void flush() throws ConverterException {
		if (debugEnabled) {
			debugWriter.print("\n\n*************** Writing ");
			debugWriter.print(count);
			debugWriter.print(" bytes ***************");
			for (int i = 0; i < count; i++) {
				// print out eight bytes to a line
				if (i % 8 == 0)
					debugWriter.print("\n");
				debugWriter.print(byteToHex(buffer[i]) + " ");
			}
			debugWriter
					.print("\n***********************************************************");
			debugWriter.flush();
		}

		// flush the buffer to downstream consumer, then reset the position to
		// zero
		downstream.putBytes(buffer, 0, count);
		downstream.flush();

		// Reached only if downstream did not throw, so unsent data stays buffered; the array is
		// kept for reuse.
		position = 0;
		count = 0;
	}

	/**
	 * Convert an 8-bit byte to a two character hexadecimal String (e.g.
	 * 255 as unsigned would be "ff")
	 * 
	 * @param b the byte to convert
	 * @return a String representing the hexadecimal value of the given byte
	 */
	public static final String byteToHex(byte b) {
		char hexDigit[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		// The mask undoes sign extension: (byte) 0xFF gives "ff".
		char[] array = {hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
		return new String(array);
	}

}
