package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * Queue over a LobBuffer. In fixed mode the indices wrap at maxBufferSize and the empty flag tells
 * an empty queue from a full one when readIndex equals writeIndex; in dynamic mode writeIndex only
 * grows until reset.
 */
public class RingBuffer{
	/* A simple implementation of a Queue which can be dynamically
	 *  expanded to meet the needs of the way we are consuming
	 *  From a provider with no knowledge of what is in store.
	 */

	static String footprint = "$Revision$";
	
	/**
	 * 2 * 1024 * 1024 is 2097152; chunk sizes are compared against it as a count of kilobytes.
	 */
	static final int MAX_CHUNK_BYTES = 2*1024*1024; 

	LobBuffer store;
	long readIndex, writeIndex;
	boolean dynamic;  //If True, then this queue can expand dynamically
	                  //to accommodate storage needs.  If False then this
	                  //Queue has a fixed size.
	boolean empty; 
	int maxBufferSize;

	//If dynamic is true, then buffer size is immaterial
	//If dynamic is false, then chunk_size is meaningful
	public RingBuffer(int chunk_size){
		// chunk_size counts kilobytes: 64 gives a fixed queue of 65536 bytes. Zero, negative or
		// too large values give a dynamic queue with maxBufferSize 0.
		if((chunk_size > 0) && (chunk_size < MAX_CHUNK_BYTES)){
			this.dynamic 	= false;
			this.maxBufferSize = chunk_size * 1024;
		} else {
			this.dynamic 	= true;
		}

		// store is still null here, so reset only clears the indices.
		reset();
		this.store 	    = null;
	}

	/**
	 * Wraps a buffer already holding bufferSize bytes: all of them are readable and further writes
	 * append after them.
	 */
	public RingBuffer(LobBuffer buffer, int bufferSize){
		this.dynamic 	= true;
		this.readIndex  = 0;
		this.writeIndex = bufferSize;
		this.empty      = false;
		this.store 	    = buffer;
	}

	public RingBuffer(int chunk_size, boolean selectLongerThanChunk){
		if((chunk_size > 0) && (chunk_size < MAX_CHUNK_BYTES)){
			// Keeps the chunk size for the store's block layout while still letting the queue
			// grow.
			if(selectLongerThanChunk == true){
				this.dynamic 	= true;
				this.maxBufferSize = chunk_size * 1024;
			} else {
				this.dynamic = false;
				this.maxBufferSize = chunk_size * 1024;
			}
		} else {
			//The buffer's initial max size is 0 for the 
			//large object store
			this.dynamic 	= true;
			this.maxBufferSize = 0;
		}

		reset();
		this.store 	    = null;
	}


	/**
	 * Frees the memory held by the store, if there is one.
	 */
	public void close(){
		if(this.store != null){
			try{
				// A ConverterException from release is ignored and the store reference is kept.
				this.store.release(true);
			} catch (ConverterException e){
				//do nothing.
			}
		}
	}


	/**
	 * Returns the number of bytes available for reading
	 * @return the number of readable bytes
	 */
	public long availableBytes(){
		long result = 0;
		if(empty == true){
			result = 0;
		} else {
			if(writeIndex > readIndex){
				result =  writeIndex - readIndex;
			} else {
				// Wrapped case, also reached for a full queue: with maxBufferSize 8, readIndex 6
				// and writeIndex 2 this gives 2 + 2 = 4.
				result =  (maxBufferSize - readIndex) + writeIndex;
			}
		}

		return(result);
	}


	public void dumpContents(){
		System.out.println("\n******************** BUFFER CONTENTS **********************");
		try{
			if((store == null) || (empty == true)) System.out.println("EMPTY");
			else {
				System.out.println("Num bytes in queue = " + availableBytes());
				System.out.print("START --> ");
				if(readIndex < writeIndex){
					for(long index=readIndex; index < writeIndex; index++)
						System.out.print(StreamUtils.toHex(store.byteAt(index)) + " ");
				} else {
					//Read as far as the limit of our queue and then jump back to the beginning
					//Print the next couple of bytes before wrapping around.
					for(long index=readIndex; index < maxBufferSize; index++)
						System.out.print(StreamUtils.toHex(store.byteAt(index)) + " ");

					for(long index=0; index < writeIndex; index++)
						System.out.print(StreamUtils.toHex(store.byteAt(index)) + " ");
				}
				System.out.println("<-- END ");
			}
		} catch (Exception e){
			//DO NOTHING.
		}
	}


	/**
	*
	* Adds data from the provider to the queue.
	* the provider could also throw
	* @param provider the source of the data
	* @return false if a fixed size queue is full or was filled up to its end,
	*         else whether the provider returned a non-negative count
	* @throws ConverterException if the provider throws an exception
	*/
	public boolean fillFrom(UtilDataProvider provider)  throws ConverterException {
		// The store is created lazily on the first write.
		if(this.store == null) this.store = createStore();

		long bytesAdded = 0;
		if(this.dynamic ==  true){	
			// Dynamic mode reports true whatever the provider returned.
			bytesAdded = store.fill(this.writeIndex, provider);
			if(bytesAdded != 0){
				this.writeIndex+=bytesAdded;
				this.empty = false;
			}
			return true;
		} else{
			int bytesToQueue = this.maxBufferSize;

			//If the buffer is full then we can't add any more bytes to the queue
			if(availableBytes() == this.maxBufferSize){
				return false;
			} else if(availableBytes() == 0){ 
				//If we are empty then the only place to put bytes is at the start of the queue
				bytesAdded = this.store.fillUpTo(0, provider, bytesToQueue);
				if(bytesAdded != 0) this.empty = false;
				this.readIndex  = 0;
				this.writeIndex = bytesAdded;
				// Reaching the end of the buffer returns false, as for a full queue.
				if(bytesAdded == bytesToQueue){
					return false;  //Return false since a good read is really a read to end of buffer
				}
				return (bytesAdded >= 0);

			} else if(this.readIndex < this.writeIndex){
				//If the values between our write and read index are increasing and we have free
				//space somewhere in our buffer then there 2 potential areas we could write at
				//If the write index is < the size of our allocated store, then
				//we can write to the store
				if(this.writeIndex < this.maxBufferSize){
					bytesToQueue = (int)(this.maxBufferSize - this.writeIndex);
					bytesAdded = this.store.fillUpTo(this.writeIndex, provider, bytesToQueue);
					this.writeIndex+=bytesAdded;

					//If we didn't fill the buffer then there is no point in writing to the 
					//beginning of the buffer.
					if(bytesAdded != bytesToQueue){
						return (bytesAdded >= 0);
					}
				}

				//Now that we have written to the end of our buffer, if there is room in the start of 
				//the buffer that we can write
				if(this.readIndex > 0){
					bytesToQueue = (int)(this.readIndex);  //We are ok to write as much as we can before read
					int wrappedBytes = this.store.fillUpTo(0, provider, bytesToQueue);
					// The write started at 0, so its count is also the new write position.
					this.writeIndex = wrappedBytes;
					bytesAdded = bytesAdded + wrappedBytes;
					if(wrappedBytes != bytesToQueue) return (wrappedBytes >= 0);
				}
			} else {
				//If the read index is greater than our write index, then all we can do
				//is keep writing up until we are about to hit our read index.
				bytesToQueue = (int)(this.readIndex - this.writeIndex);

				//Place this provider on the store with the chance that it's not at
				//end of what it can deliver
				bytesAdded = this.store.fillUpTo(this.writeIndex, provider, bytesToQueue);
				this.writeIndex+=bytesAdded;
				if(bytesAdded == bytesToQueue) return false;
				else return (bytesAdded >= 0);
			}
		}
		// Reached when both free segments were filled completely, or when writeIndex is at the end
		// and readIndex is 0, so the queue is full.
		return false;

	}


	public int writeFrom(byte[] fromBytes, int offset, int len) throws ConverterException{
		if(this.store == null) this.store = createStore();
		int totalBytesWritten = 0;

		if(this.dynamic == true){
			int bytesAdded = store.write(this.writeIndex, fromBytes, offset, len);
			if(bytesAdded != 0){
				this.writeIndex += bytesAdded;
				empty = false;
			}
			totalBytesWritten = bytesAdded;
		} 
		else {
			//If the buffer is full then we can't add any more bytes to the queue
			if(availableBytes() == this.maxBufferSize){
				return 0;
			} 
			else if(availableBytes() == 0){
				//If we are empty then the only place to put bytes is at the start of the queue
				int bytesToQueue = java.lang.Math.min(len, this.maxBufferSize);
				int bytesAdded = this.store.write(0, fromBytes, offset, bytesToQueue);
				if(bytesAdded != 0) this.empty = false;
				this.readIndex  = 0;
				this.writeIndex = bytesAdded;
				totalBytesWritten = (int)(this.writeIndex);
			} 
			else if(this.readIndex < this.writeIndex){
				//If the values between our write and read index are increasing and we have free
				//space somewhere in our buffer then there 2 potential areas we could write at
				int bytesToQueue = 0;
				int bytesAdded = 0;
				//If the write index is < the size of our allocated store, then
				//we can write to the store
				if(this.writeIndex < this.maxBufferSize){
					bytesToQueue = java.lang.Math.min(len,  (int)(this.maxBufferSize - this.writeIndex));
					bytesAdded = this.store.write(this.writeIndex, fromBytes, offset, bytesToQueue);
					this.writeIndex+=bytesAdded;
					totalBytesWritten = bytesAdded;
					//If we didn't fill the buffer then there is no point in writing to the beginning of the buffer.
					if(bytesAdded != bytesToQueue){
						// A short write means the store took no more, so the start segment is not
						// tried.
						return totalBytesWritten;
					}
				}

				//Now that we have written to the end of our buffer, if there is room in the start of the buffer that we can write
				if((totalBytesWritten < len) && (readIndex > 0)){
					bytesToQueue = java.lang.Math.min(len - totalBytesWritten,  (int)(readIndex));  //We are ok to write as much as we can before read
					// As the write starts at 0, its count is also the new write position.
					this.writeIndex = this.store.write(0, fromBytes, offset + totalBytesWritten, bytesToQueue);
					totalBytesWritten = totalBytesWritten + (int)(this.writeIndex);
				} 
			} 
			else {
				//If the read index is greater than our write index, then all we can do
				//is keep writing up until we are about to hit our read index.

				int bytesToQueue = 0;
				bytesToQueue = java.lang.Math.min(len,  (int)(this.readIndex - this.writeIndex));
				int bytesAdded = this.store.write(this.writeIndex, fromBytes, offset, bytesToQueue);
				this.writeIndex+=bytesAdded;
				totalBytesWritten = bytesAdded;
			}
		}
		return totalBytesWritten;
	}




	public int read(byte[] toBytes, int offset, int len) throws ConverterException{
		/* We are writing into the buffer provided and we want to fill it if possible */
		if(len == 0) return 0;  //if empty buffer passed in, then return no bytes copied
		int bytesFromStore = 0;
		if(empty == true) return 0;

		//Limit our request to the number of bytes available
		if(len > availableBytes()){
			// Requests are capped at the readable bytes.
			len = (int)availableBytes();
		}

		if(readIndex < writeIndex){
			bytesFromStore = store.read(readIndex, toBytes, offset, len);
			readIndex+=bytesFromStore;
		} else {
			//If we are wrapping around to the other end of the buffer
			//then our max read is the distance to the wrap around.
			int trailingBytesToRead = 0;
			// In the wrapped case the first read stops at the buffer end; the rest comes from
			// offset 0.
			if(len < (maxBufferSize-readIndex)){
				//The requested length of bytes falls neatly within the range of what we have left in our current block of readable bytes
				trailingBytesToRead = len;
			} else {
				//The requested length of bytes is greater than what we have left in our current block of readable bytes
				//the amount of bytes we should read is the distance to the buffer's end.
				trailingBytesToRead = (int)(maxBufferSize - readIndex);
			}

			int bytesReadFromTrailingSegment = store.read(readIndex, toBytes, offset, trailingBytesToRead);
			int bytesLeftToRead = len - bytesReadFromTrailingSegment; 
			readIndex+=bytesReadFromTrailingSegment;
			bytesFromStore+=bytesReadFromTrailingSegment;

			//Lets be smart and use our read index to figure out if we have and bytes left at the top of the buffer
			//to read.
			if(readIndex == maxBufferSize) readIndex = 0;
			if(bytesLeftToRead > 0){
				int bytesReadToMax = store.read(readIndex, toBytes, offset + bytesReadFromTrailingSegment, bytesLeftToRead);
				readIndex+=bytesReadToMax;
				bytesFromStore+=bytesReadToMax;
			}
		}

		// A drained queue returns both indices to 0 and truncates the store, so the next write
		// starts at offset 0.
		if(readIndex == writeIndex) this.reset();

		return bytesFromStore;
	}

	/**
	 * Forwards the readIndex to skipCount bytes ahead.
	 * This action will result in the location of previously
	 * read bytes being eligible for overwrite should a call
	 * to fillFrom() need to allocate more bytes
	 * @param skipCount given a number of bytes to skip ahead in the buffer
	 */
	public void skipBytes(long skipCount) {
		/*Attempts to skip as many bytes as we can from our buffer but no more.*/
		if(skipCount <= 0 ) return;
		if(empty == true) return;
		// Skipping all that is readable, or more, empties the whole queue.
		if(skipCount >= availableBytes()) {
			this.reset();
			return;
		} 

		if(readIndex < writeIndex){
			readIndex += skipCount;
		} else {
			//If we are wrapping around to the other end of the buffer
			//then our max skip is the distance to the wrap around.
			if(skipCount < (maxBufferSize-readIndex)){
				//The requested length of bytes falls neatly within the range of what we have left in our current block of readable bytes
				readIndex += skipCount;
			} else {
				//The requested length of bytes is greater than what we have left in our current block of readable bytes
				//so the read position wraps around to the start of the buffer.
				readIndex = skipCount - (maxBufferSize - readIndex);
			}
		}
	}

	public void reset(){
		this.readIndex  = 0;
		this.writeIndex	= 0;
		this.empty 			= true;

		if(this.store != null){
			try{
				// A ConverterException from truncate is ignored so the indices stay reset.
				this.store.truncate(1);
			} catch (ConverterException e){
				//do nothing.
			}
		}		
	}



	private LobBuffer createStore(){
		LobBuffer workBuffer = null;

		// Dynamic with no chunk size: one LobBuffer sized MAX_CHUNK_BYTES.
		if((this.dynamic) && (this.maxBufferSize == 0)){
			workBuffer = new LobBuffer(MAX_CHUNK_BYTES);
			workBuffer.setDynamic(true);
		} else {
			int blockSize = 1, blockCount = 1;
			blockCount = this.maxBufferSize / 1024;  //How many kilobyte blocks do we want?
			if((blockCount % 2) != 0){
				//An odd count cannot be split into larger blocks
				blockSize = 1;
				blockCount = blockCount;
			} else {
				int factor;
				//Grow the block size while the count still divides evenly, up to 2^6
				for(factor = 1; factor < 6 && blockCount % (1 << (factor + 1)) == 0; factor++){
				}

				//Set how big the block itself gets to be
				blockSize = 1 << factor;
				// blockSize * blockCount stays equal to the kilobyte count: 12 gives blockSize 4
				// and count 3, 64 gives blockSize 64 and count 1, 2 gives blockSize 2 and count 1.
				blockCount = blockCount / blockSize;
			}

			workBuffer = new LobBuffer(blockCount, blockSize);
			if(this.dynamic) workBuffer.setDynamic(true);
			else workBuffer.setDynamic(false);

		}
		return workBuffer;
	}



}
