package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.storageapi;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQuerySession;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.api.gax.rpc.ServerStream;
import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.google.cloud.bigquery.storage.v1.ReadStream;
import org.apache.avro.Schema;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.LogBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * This class handles the opening of a GoogleBigQueryStorageApi stream
 *
 */
public class StorageApiOpener {

	/**
	 * Builds a ReadRows request for one read stream by its resource name.
	 */
	private static class StreamReadCallable implements Callable {
		private final BigQueryReadClient client;
		private final ReadStream stream;

		public StreamReadCallable(
				BigQueryReadClient streamClient,
				ReadStream serverStream) {
			this.client = streamClient;
			this.stream = serverStream;
		}

		public ServerStream<ReadRowsResponse> createServerStream() {
			ReadRowsRequest request = ReadRowsRequest.newBuilder().setReadStream(stream.getName()).build();
			return this.client.readRowsCallable().call(request);
		}

		@Override
		public Object call() throws Exception {
			return createServerStream();
		}
	}

	private GoogleBigQuerySession session = null;
	private ServerStream<ReadRowsResponse> serverStream = null;

	/**
	 * Constructor for StorageApiOpener
	 * @param session GoogleBigQuerySession
	 */
	public StorageApiOpener(GoogleBigQuerySession session) {
		this.session = session;
	}

	/**
	 * Open a StorageApi ResultSet
	 * @param tdir Query job description holding the destination table
	 * @return StorageApiResultSet, or null if no result set could be opened
	 */
	public StorageApiResultSet openResultSet(JsonNode tdir) {
		StorageApiResultSet rs = null;
		try {
			BigQueryReadHelper helper = new BigQueryReadHelper(session.getStorageApiClient());
			// An existing client on the session is reused. Otherwise a new one is created and
			// stored so later queries share it.
			session.setStorageApiClient(helper.getClient(session.getOptions()));

			ReadSession readSession = helper.createReadSession(tdir);
			// The Avro schema is parsed once and shared by the reader and the result set.
			Schema avroSchema = new Schema.Parser().parse(readSession.getAvroSchema().getSchema());

			// When the session has no streams, no result set is built and null is returned.
			if (readSession.getStreamsCount() > 0) {
				// The session is requested with at most one stream, so stream 0 carries every row.
				openStream(readSession.getStreams(0));

				// The buffer size becomes the reader's queue capacity.
				int bufferSize = session.getOptions().getInt("StorageAPIBufferSize");
				RowQueueReader reader = new RowQueueReader(avroSchema, serverStream, bufferSize);

				rs = new StorageApiResultSet(session);
				rs.setSchema(avroSchema);
				rs.setReader(reader);

				// start the reader and wait up to one second for it to finish
				ExecutorService executor = Executors.newFixedThreadPool(1);
				Future<?> future = executor.submit(reader);
				rs.setFuture(future);
				// shutdown accepts no more tasks but does not stop the reader. awaitTermination
				// returns early if the reader finishes first. Otherwise the result set is returned
				// while the reader is still running.
				executor.shutdown();
				executor.awaitTermination(1, TimeUnit.SECONDS);
			}
		}
		catch (InterruptedException ie) {
			// If the interrupt arrives during the wait, the already built result set is still
			// returned.
			Thread.currentThread().interrupt();
		}
		catch (IllegalStateException e) {		
			LogBuilder logger = this.session.getLogBuilder();
			if (e.getMessage().contains("Could not find TLS ALPN provider")) {
				// If we got an alpn error, we know this system is running in a 32 bit mode.  
				// Just degrade down to a standard API call without throwing an exception
			    this.session.setStorageApiApplicable(false);
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Disabling StorageAPI as it is supported only with 64-bit JRE on Windows/Linux platforms. " + e.getMessage());
				}
			} else {			
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "Caught an IllegalStateException falling back to Standard API. " + e.getMessage());
				}
			}
		}
		return rs;
	}

	/**
	 * Open a stream
	 * @param readStream ReadStream
	 */
	private void openStream(ReadStream readStream) {
		try {
			StreamReadCallable streamExecutor = new StreamReadCallable(session.getStorageApiClient(), readStream);
			serverStream = streamExecutor.createServerStream();
		} catch (Exception e) {
			throw ErrorFactory.createException(10616, new Object[]{e.getMessage()});
		}
	}
}
