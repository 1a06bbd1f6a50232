package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * Reads upstream in blockSize chunks and serves bytes from the chunk until readPos meets
 * bufferLimit.
 */
public class BufferedDataProvider implements 	UtilDataProvider {
    /*
    This provides buffering of input data from an input source 
    */

	private static String footprint = "$Revision$";
	private byte buffer[];
	private int readPos;
	private int bufferLimit;
	private int blockSize;
	private UtilDataProvider upstream;
	private boolean partialReadsAllowed = true;
	/**
	 * used to keep track of the end offset of the bytes placed into a buffer
	 * during a call to getBytes(). When partial reads are not allowed this
	 * value limits the count returned by getBytes().
	 */
	private int lastReadEnd = 0;

	//Constructor.
	public BufferedDataProvider(UtilDataProvider inputSource){
		this.upstream = inputSource;
		this.buffer = null;
		this.readPos = 0;
		this.bufferLimit = 0;
		this.blockSize = 1024;
	}

	public BufferedDataProvider(UtilDataProvider inputSource, int blockSize){
		this.upstream = inputSource;
		this.buffer = null;
		this.readPos = 0;
		this.bufferLimit = 0;
		this.blockSize = blockSize;
	}

	private void fillBuffer() throws ConverterException {
		// fill the buffer with data from upstream.
		// Used when readPos == limit
		if (buffer == null)
			buffer = new byte[blockSize];

		// The array is allocated once and reused; bufferLimit is whatever count upstream returns
		// for this fill.
		bufferLimit = upstream.getBytes(buffer, 0, blockSize);
		readPos = 0;
	}
	
	//get by byte
	@Override
	public byte getByte() throws ConverterException {
		// check if we need to make the api call to populate the buffer
		if (readPos == bufferLimit)
			fillBuffer();
		return buffer[readPos++];
	}
	
	public byte peekByte(int offset) throws ConverterException {
		// offset is relative to readPos; this never refills, and reaching past the loaded data
		// raises error 1025.
		if (readPos + offset >= bufferLimit)
			throw new ConverterException(1025);
		else
			return buffer[readPos + offset];
	}

	/**
	 * @param toBuf buffer to read bytes into
	 * @param offset from which to start storing bytes
	 * @param len potential number of bytes to store
	 * @return the number of bytes requested, or, when partial reads are not
	 *         allowed, no more than the end offset of the bytes stored
	 */
	//get up to len bytes
	@Override
	public int getBytes(byte[] toBuf, int offset, int len) throws ConverterException{
		int remainingInBuffer = (bufferLimit - readPos);

		if (len > 0) {
			// A request that fits in the buffered bytes is served without touching upstream.
			if (len <= remainingInBuffer) {			// do we satisfy request from buffer alone
				// yes - copy from our buffer
				System.arraycopy(buffer, readPos, toBuf, offset, len);
				readPos += len;
				lastReadEnd = offset + len;          
			} else {							// no - copy entire buffer and get more
				int remainingLen = len;				// bytes still to be copied
				if (remainingInBuffer > 0) {
					System.arraycopy(buffer, readPos, toBuf, offset, remainingInBuffer);			
					remainingLen -= remainingInBuffer;					
					readPos = bufferLimit;
					lastReadEnd = offset + remainingInBuffer;
				}

				if (remainingLen > 0) {
					//still need some more data - refill the buffer from upstream
					fillBuffer();
					if (partialReadsAllowed == false || bufferLimit <= 0) {
						if (bufferLimit > 0) {
							//if we can only read a partial readSize then use that as our new len
							if (bufferLimit < blockSize && remainingLen >= bufferLimit) {
								remainingLen = bufferLimit; //read the bytes we have available
							}
						} else{
							// With -1 the recursive call copies nothing.
							remainingLen = -1;
						} 
							
					}

					// The recursive call continues after the bytes copied so far; after the refill
					// it sees the fresh chunk as its remaining buffer.
					getBytes(toBuf, (offset + remainingInBuffer), remainingLen);
				}
			}
		}
		// Only when partial reads are disallowed is the count cut to the end offset of the last
		// copy.
		if (partialReadsAllowed == false && lastReadEnd < len) {
			//set len to lastReadEnd;
			len = lastReadEnd;
		}
		return len;
	}


	@Override
	public void discard() throws ConverterException{
		bufferLimit = 0;
		upstream.discard();
	}
	//call this when you are done reading all bytes.
	@Override
	public void finish() throws ConverterException{
		upstream.finish();
	}


	public boolean isBufferExhausted() {
		if (readPos == bufferLimit)
			return true;
		else
			return false;
	}
	public int bufferedBytes(){
		return (bufferLimit - readPos);
	}

	/**
	 * Returns true if the stream has been terminated
	 * @return true if the stream has been terminated
	 */
	@Override
	public boolean isTerminated(){
		return this.upstream.isTerminated();
	}

	@Override
	public void reset() {
		// Drops buffered bytes without touching upstream and keeps the array.
		bufferLimit = 0;
		readPos = 0; 
	}


}
