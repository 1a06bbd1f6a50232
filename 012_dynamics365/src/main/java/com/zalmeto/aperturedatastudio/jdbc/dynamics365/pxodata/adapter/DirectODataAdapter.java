/*
 * Sends OData version 2 requests straight over the inherited HTTP client, one round trip per call,
 * and turns the responses into Olingo metadata, feeds, entries, raw streams or header values. Most
 * operations build their request through createRequest, which adds the inherited authorization
 * header. They then add Accept and any session or service custom headers, execute the request,
 * count the call with incrementWebServiceCallCount and check for one exact success status. Any
 * other status becomes a ProcessingException through toError, built from the response body. I/O
 * and parse failures go through ErrorFactory with the same operation's error code.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.ep.EntityProviderException;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import org.apache.olingo.odata2.client.api.edm.ClientEdm;
import org.apache.olingo.odata2.client.api.ep.ContentTypeBasedDeserializer;
import org.apache.olingo.odata2.client.api.ep.ContentTypeBasedSerializer;
import org.apache.olingo.odata2.client.api.ep.DeserializerProperties;
import org.apache.olingo.odata2.client.api.ep.Entity;
import org.apache.olingo.odata2.client.api.ep.EntityStream;
import org.apache.olingo.odata2.client.api.uri.URIBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.RequestMethod;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.StreamUtils;

import static com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.RequestMethod.DELETE;
import static com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.RequestMethod.GET;
import static com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.RequestMethod.POST;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * Handles direct connection to the url
 */
public class DirectODataAdapter extends AbstractODataClient {

	/**
	 * Each request in this class is executed here, so all calls share the same inherited client
	 * and context objects.
	 */
	protected CloseableHttpResponse execute(HttpUriRequest request) throws ClientProtocolException, IOException {
		return httpClient.execute(request, clientContext);
	}

	public DirectODataAdapter(ODataSession session) {
		super(session);
	}

	@Override
	public ClientEdm getClientEdm(String serviceRoot) {
		try {
			URIBuilder builder = odata2Client.uriBuilder(serviceRoot);

			// Appends the $metadata segment to the service root, so a root ending in /svc.svc is
			// requested as /svc.svc/$metadata.
			builder.appendMetadataSegment();
			URI uri = builder.build();

			HttpUriRequest request = createRequest(GET, uri);

			CloseableHttpResponse response = execute(request);
			incrementWebServiceCallCount(false);
			// Only 200 counts as success; metadata failures use error code 9504, while the read
			// operations below use 9502.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw toError(response, 9504);
			} else {
				HttpEntity entity = response.getEntity();

				try (InputStream content = entity.getContent()) {
					// The whole metadata document is parsed inside the try, so the content stream
					// is closed whether parsing succeeds or throws.
					return odata2Client.readMetadata(content, false).getEdm();
				}

			}
		} catch (IOException | EdmException | EntityProviderException ex) {
			throw ErrorFactory.create(baseSession, ex, 9504);
		}
	}

	@Override
	public ODataFeed getFeed(URI uri, ODataSession session, EdmEntitySet entitySet) {
		try {
			// The deserializer is chosen by the session content type, and the same type is sent as
			// Accept so the server answers in the format the reader expects.
			ContentTypeBasedDeserializer reader = this.odata2Client.createDeserializer(session.contentType);

			HttpUriRequest request = createRequest(GET, uri);
			request.addHeader("Accept", session.contentType);
			// The Prefer header carries the session's page size setting only when one is
			// configured.
			if (session.maxPageSizeHeader != null) {
				request.addHeader("Prefer", session.maxPageSizeHeader);
			}
			// Custom headers are added after the standard ones, with the flag false, as in the
			// other read and create calls.
			session.addCustomHeaders(uri, request, this, false);

			CloseableHttpResponse response = execute(request);
			incrementWebServiceCallCount(false);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw toError(response, 9502);
			} else {
				HttpEntity entity = response.getEntity();

				try (InputStream content = entity.getContent()) {
					DeserializerProperties properties = DeserializerProperties.init().build();
					EntityStream eStream = new EntityStream();
					eStream.setContent(content);
					eStream.setReadProperties(properties);
					// readFeed consumes the stream before it is closed, so the returned feed holds
					// parsed data rather than a live stream.
					return reader.readFeed(entitySet, eStream);
				}

			}
		} catch (IOException | EntityProviderException ex) {
			throw ErrorFactory.create(baseSession, ex, 9502);
		}
	}

	@Override
	public InputStream readStream(URI uri, ODataSession session) {
		try {
			HttpUriRequest request = createRequest(GET, uri);
			request.addHeader("Accept", "application/json");
			if (session.maxPageSizeHeader != null) {
				request.addHeader("Prefer", session.maxPageSizeHeader);
			}
			session.addCustomHeaders(uri, request, this, false);

			CloseableHttpResponse response = execute(request);
			incrementWebServiceCallCount(false);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw toError(response, 9502);
			} else {
				// Returns the live response stream without closing it; the caller owns it and must
				// close it to release the connection.
				return response.getEntity().getContent();
			}
		} catch (IOException ex) {
			throw ErrorFactory.create(baseSession, ex, 9502);
		}
	}

	@Override
	public String readResponseText(URI uri) {
		try {
			HttpUriRequest request = createRequest(GET, uri);
			request.addHeader("Accept", "text/plain");

			CloseableHttpResponse response = execute(request);
			incrementWebServiceCallCount(false);

			if (response.getStatusLine().getStatusCode() != 200) {
				throw toError(response, 9502);
			} else {
				HttpEntity entity = response.getEntity();
				// The body is decoded to text first, and consume then makes sure the entity is
				// fully read so the connection can be reused.
				String result = EntityUtils.toString(entity);
				EntityUtils.consume(entity);
				return result;
			}
		} catch (IOException ex) {
			throw ErrorFactory.create(baseSession, ex, 9502);
		}
	}

	@Override
	public ODataEntry createEntry(Entity entry, URI targetUri, String contentType, EdmEntitySet entitySet) {
		try {
			// The cast holds because the request is built from RequestMethod.POST; delete relies
			// on the same pattern with DELETE.
			HttpPost request = (HttpPost) createRequest(POST, targetUri);
			request.addHeader("Accept", contentType);
			request.addHeader("Content-Type", contentType);
			this.serviceConfig.addCustomHeaders(targetUri, request, this, false);

			ContentTypeBasedSerializer writer = this.odata2Client.createSerializer(contentType);
			ContentTypeBasedDeserializer reader = this.odata2Client.createDeserializer(contentType);

			// The serialized entry becomes the request body, and its stream stays open until the
			// response has been read.
			try (InputStream stream = (InputStream) writer.writeEntry(entitySet, entry).getEntity()) {
				HttpEntity entity = new InputStreamEntity(stream);
				((InputStreamEntity) entity).setChunked(!requiresRepeatableBody);
				// Chunked transfer is used only when the inherited requiresRepeatableBody flag is
				// false.
				request.setEntity(entity);
				CloseableHttpResponse response = execute(request);
				incrementWebServiceCallCount(false);
				// Creation succeeds only with 201, and the created entry returned in the response
				// body is parsed and handed back.
				if (response.getStatusLine().getStatusCode() != 201) {
					throw toError(response, 9500);
				} else {
					HttpEntity responseEntity = response.getEntity();

					try (InputStream content = responseEntity.getContent()) {
						DeserializerProperties properties = DeserializerProperties.init().build();
						EntityStream eStream = new EntityStream();
						eStream.setContent(content);
						eStream.setReadProperties(properties);
						return reader.readEntry(entitySet, eStream);
					}
				}
			}
		} catch (EntityProviderException | IOException ex) {
			throw ErrorFactory.create(baseSession, ex, 9500);
		}
	}

	@Override
	public void updateEntry(Entity entry, URI targetUri, String contentType, EdmEntitySet entitySet) {
		try {
			HttpPost request = (HttpPost) createRequest(POST, targetUri);
			request.addHeader("Accept", contentType);
			request.addHeader("Content-Type", contentType);
			// The update is sent as a POST that tunnels an OData MERGE, so only the properties
			// present in the entry are changed; custom headers get the flag true here, as in
			// delete.
			request.addHeader("X-HTTP-METHOD", "MERGE");
			this.serviceConfig.addCustomHeaders(targetUri, request, this, true);

			ContentTypeBasedSerializer writer = this.odata2Client.createSerializer(contentType);
			try (InputStream stream = (InputStream) writer.writeEntry(entitySet, entry).getEntity()) {
				HttpEntity entity = new InputStreamEntity(stream);
				((InputStreamEntity) entity).setChunked(!requiresRepeatableBody);
				request.setEntity(entity);
				CloseableHttpResponse response = execute(request);
				incrementWebServiceCallCount(false);
				// Success is 204 with no content, so no response body is read.
				if (response.getStatusLine().getStatusCode() != 204) {
					throw toError(response, 9500);
				}
			}
		} catch (EntityProviderException | IOException ex) {
			throw ErrorFactory.create(baseSession, ex, 9500);
		}
	}

	@Override
	public void deleteEntry(URI targetUri, String contentType) {
		try {
			HttpDelete request = (HttpDelete) createRequest(DELETE, targetUri);
			request.addHeader("Accept", contentType);
			this.serviceConfig.addCustomHeaders(targetUri, request, this, true);
			CloseableHttpResponse response = execute(request);
			StatusLine statusLine = response.getStatusLine();
			incrementWebServiceCallCount(false);
			// Delete also accepts only 204 as success.
			if (statusLine.getStatusCode() != 204) {
				throw toError(response, 9500);
			}
		} catch (IOException ex) {
			throw ErrorFactory.create(baseSession, ex, 9500);
		}
	}

	/**
	 * Builds the exception for a failed response from its status, Content-Type and body. With no
	 * entity the body is empty: a 404 without an entity gives responseCode 404 and a zero-length
	 * array.
	 */
	ProcessingException toError(CloseableHttpResponse httpResponse, int errorCode) {
		int responseCode = httpResponse.getStatusLine().getStatusCode();
		Header contentTypeHeader = httpResponse.getFirstHeader("Content-Type");
		String contentType = contentTypeHeader != null ? contentTypeHeader.getValue() : null;
		byte[] responseBody = null;
		HttpEntity entity = httpResponse.getEntity();
		try (InputStream stream = entity != null ? entity.getContent() : null) {
			responseBody = stream != null ? StreamUtils.readFully(stream, null) : new byte[0];
			return buildODataError(responseBody, contentType, responseCode, errorCode);
		} catch (IOException ex) {
			// If reading the body throws, the error is built from the status and the I/O
			// exception, and responseBody is still null at that point.
			return buildResponseError(responseBody, responseCode, ex, errorCode);
		}
	}

	public HttpUriRequest createRequest(RequestMethod type, URI uri) {
		return applyHeaders(type.newRequest(uri));
	}

	HttpUriRequest applyHeaders(HttpUriRequest req) {
		// setHeader replaces any earlier value, so applying headers twice leaves one auth header;
		// nothing is added when no auth header name is set.
		if (authHeaderName != null) {
			req.setHeader(authHeaderName, authHeaderValue);
		}
		return req;
	}

	@Override
	public String readBodyText(URI entityUri) {
		try {
			// A HEAD request with X-CSRF-Token set to fetch asks for a token without a body; the
			// token is returned, or null if the header is absent.
			HttpHead head = new HttpHead(entityUri);
			applyHeaders(head);
			head.addHeader("X-CSRF-Token", "fetch");
			try (CloseableHttpResponse response = execute(head)) {
				incrementWebServiceCallCount(false);
				if (response.getStatusLine().getStatusCode() != 200) {
					throw toError(response, 9500);
				} else {
					Header firstHeader = response.getFirstHeader("X-CSRF-Token");
					return firstHeader != null ? firstHeader.getValue() : null;
				}
			}
		} catch (IOException ex) {
			throw ErrorFactory.create(baseSession, ex, 9500);
		}
	}

	@Override
	public String[] getHeaderValues(URI entityUri) {
		try {
			HttpUriRequest request = createRequest(GET, entityUri);
			request.addHeader("Accept", "application/json");
			request.addHeader("X-CSRF-Token", "fetch");
			// The response is closed on exit because only headers are needed. The array holds the
			// CSRF token at index 0 and the etag at index 1, each null if missing.
			try (CloseableHttpResponse response = execute(request)) {
				incrementWebServiceCallCount(false);
				if (response.getStatusLine().getStatusCode() != 200) {
					throw toError(response, 9500);
				} else {
					Header firstHeader = response.getFirstHeader("X-CSRF-Token");
					Header secondHeader = response.getFirstHeader("etag");
					return new String[] { firstHeader != null ? firstHeader.getValue() : null,
							secondHeader != null ? secondHeader.getValue() : null };
				}
			}
		} catch (IOException ex) {
			throw ErrorFactory.create(baseSession, ex, 9500);
		}
	}

	@Override
	public int getCallCount() {
		return 0;
	}

}
