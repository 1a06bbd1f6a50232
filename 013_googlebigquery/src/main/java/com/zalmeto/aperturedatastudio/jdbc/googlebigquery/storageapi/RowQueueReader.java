package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.storageapi;

import com.google.api.gax.rpc.ServerStream;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DatumReader;
import org.apache.avro.io.DecoderFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ErrorFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reader class that gets invoked on a separate thread as soon as a
 * StorageApiClient is available.  Once it's running, it executes in a separate
 * thread and inserts rows into a cache, up to a configurable upper bound.  This
 * allows us to read rows from the StorageApi as fast as possible, while limiting
 * the amount of local memory the JDBC driver is using.
 *
 */
public class RowQueueReader implements Runnable {

	private DatumReader<GenericRecord> datumReader = null;
	private ServerStream<ReadRowsResponse> stream = null;
	private Iterator<ReadRowsResponse> iterator = null;
	private LinkedBlockingQueue<GenericRecord> rowQueue = null;
	private BinaryDecoder decoder = null;
	
	/**
	 * @param schema The schema for rows in the BigQuery table.
	 * @param reader The stream of serialized rows from BigQuery.
	 * @param capacity The maximum number of rows to hold in the queue.
	 */
	RowQueueReader(Schema schema, ServerStream<ReadRowsResponse> reader, int capacity) {
		// The capacity bounds how many decoded rows are held in memory. LinkedBlockingQueue
		// rejects a capacity below 1 with IllegalArgumentException, so the buffer size must be
		// positive.
		this.rowQueue = new LinkedBlockingQueue<GenericRecord>(capacity);
		this.datumReader = new GenericDatumReader<GenericRecord>(schema);
		this.stream = reader;
		this.iterator = reader.iterator();
	}
	
	/**
	 * Our implementation of the "run()" method required by the Runnable interface.
	 * 
	 */
	@Override
	public void run() {
		while (!Thread.currentThread().isInterrupted() && iterator.hasNext()) {
			try {
		        ReadRowsResponse response = iterator.next();
		        // The previous decoder is passed back in so it is reused instead of allocating one
		        // per response. Each response's bytes are decoded on their own.
		        decoder = DecoderFactory.get().binaryDecoder(response.getAvroRows().getSerializedBinaryRows().toByteArray(), decoder);
		        // One response can carry many serialized rows, so rows are read until that
		        // response's buffer is used up.
		        while (!decoder.isEnd() && !Thread.currentThread().isInterrupted()) {
		          // Passing null as the reuse argument makes the reader build a new record for
		          // each row. This is required because queued records are still held when the next
		          // row is decoded.
		          enqueue(datumReader.read(null, decoder));
		        }
			}
			catch (IOException ioe) {
				throw ErrorFactory.createException(10617, new Object[]{ioe.getMessage()});
			}
		}
	}

	/**
	 * Cancel the stream from BigQuery, so that the server stops sending rows.
	 */
	public void cancel() {
		stream.cancel();
	}

	/**
	 * Return a row read from the table
	 * @return A row read from the table
	 */
	public GenericRecord takeRecord() {
		// Checking for emptiness first means a caller gets null instead of blocking when no row is
		// queued at that moment.
		if (!rowQueue.isEmpty()) {
			try {
				return rowQueue.take();
			}
			catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}
		return null;
	}
	
	/**
	 * Enqueue a record read from the table
	 * @param record A record read from the table
	 */
	public void enqueue(GenericRecord record) {
		try {
			// put blocks while the queue is full, which holds the reader thread back until the
			// consumer takes a row.
			rowQueue.put(record);
		}
		catch (InterruptedException e) {
			// On interrupt the record is not queued, and the interrupt flag is restored for the
			// caller.
			Thread.currentThread().interrupt(); 
		}
	}
	
	/**
	 * Get my row queue.
	 * @return My row queue
	 */
	public LinkedBlockingQueue<GenericRecord> getQueue() {
		return rowQueue;
	}



}
