/*
 * Sends OData v2 requests over Apache HttpClient and converts the replies with the Olingo client:
 * metadata, feeds, raw streams, text values, entry create/merge/delete, and token/ETag lookups.
 * Each method builds its request and headers, then sends it through executeRest, which hands it to
 * serviceConfig.doREST. Each method checks for one exact success status. Any other status goes to
 * buildException, which turns the response body into a ProcessingException. I/O and parse failures
 * are wrapped by ErrorFactory with the same code the method uses for bad statuses. One
 * cookie-bearing HttpClientContext is created per adapter and exposed through getHttpContext.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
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
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.HttpOperation;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.ResponseFormat;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.ResponseBody;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.RestResponse;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

public class BufferedODataAdapter extends AbstractODataClient
{
   /**
    * Holds the adapter's own cookie store. getHttpContext returns this one instance for the
    * adapter's whole life, so requests run with it share cookies from earlier responses.
    */
   final HttpClientContext cookieContext;

   public BufferedODataAdapter(final ODataSession session)
   {
      super(session);
      // The store comes from the session's factory, so each adapter instance gets a separate store
      // rather than a shared one.
      final CookieStore cookieStore = session.getFactory().createCookieStore();
      this.cookieContext = HttpClientContext.create();
      this.cookieContext.setCookieStore(cookieStore);
   }

   @Override
   public HttpContext getHttpContext()
   {
      return this.cookieContext;
   }

   @Override
   public ClientEdm getClientEdm(final String contentType)
   {
      try
      {
         // Builds the service metadata URI. appendMetadataSegment adds the $metadata segment to
         // the service root for the given content type.
         final URIBuilder builder = odata2Client.uriBuilder(contentType);
         builder.appendMetadataSegment();
         final URI metadataUri = builder.build();

         final HttpGet get = new HttpGet(metadataUri);
         get.setHeader("Accept", "application/xml");

         final RestResponse response =
            this.executeRest(get, HttpOperation.API,
               ResponseFormat.STREAM_XML, "readMetadata");
         // Only 200 counts as success. Any other status is turned into an exception from the
         // response body with code 9504, the same code used for read and parse failures below.
         if (response.getStatusCode() == 200)
         {
            // The EDM is fully parsed inside the try-with-resources, so closing the body
            // afterwards cannot cut the read short.
            try (InputStream inputStream = response.getBody())
            {
               return odata2Client.readMetadata(inputStream, false).getEdm();
            }
         }
         else
         {
            throw buildException(response, 9504);
         }
      }
      catch (IOException | EdmException | EntityProviderException e)
      {
         throw ErrorFactory.createException(this.errorContext, e, 9504);
      }
   }

   @Override
   public InputStream readStream(final URI uri, final ODataSession session)
   {
      final HttpGet get = new HttpGet(uri);
      get.setHeader("Accept", "application/json");
      // The Prefer header is sent only when the session has a page-size header value, and that
      // value is passed through unchanged.
      if (session.maxPageSizeHeader != null)
      {
         get.addHeader("Prefer", session.maxPageSizeHeader);
      }
      // Session custom headers are added after the standard ones. Reads pass false here, while
      // updateEntry and deleteEntry pass true.
      session.addCustomHeaders(uri, get, this, false);
      final RestResponse response =
         this.executeRest(get, HttpOperation.SELECT,
            ResponseFormat.STREAM_JSON, "executeQuery");

      if (response.getStatusCode() == 200)
      {
         // The body is returned still open and unparsed, so the caller owns the stream and must
         // close it. getFeed, by contrast, closes its stream itself.
         return response.getBody();
      }
      else
      {
         throw buildException(response, 9502);
      }
   }

   @Override
   public ODataFeed getFeed(final URI path, final ODataSession session,
                            final EdmEntitySet entitySet)
   {
      try
      {
         final ContentTypeBasedDeserializer deserializer =
            odata2Client.createDeserializer(session.contentType);

         final HttpGet get = new HttpGet(path);
         get.setHeader("Accept", session.contentType);
         if (session.maxPageSizeHeader != null)
         {
            get.addHeader("Prefer", session.maxPageSizeHeader);
         }
         session.addCustomHeaders(path, get, this, false);

         // The format is chosen by exact string equality. "application/json" gives STREAM_JSON,
         // but "application/json;odata=verbose" or "application/atom+xml" both give STREAM_XML.
         // The same rule appears in createEntry and updateEntry.
         final ResponseFormat format =
            "application/json".equals(session.contentType) ?
               ResponseFormat.STREAM_JSON :
               ResponseFormat.STREAM_XML;

         final RestResponse response =
            this.executeRest(get, HttpOperation.SELECT, format, "readFeed");
         if (response.getStatusCode() == 200)
         {
            try (InputStream inputStream = response.getBody())
            {
               // Default deserializer properties are built fresh for each call; nothing is cached
               // between feeds.
               final DeserializerProperties deserializerProperties =
                  DeserializerProperties.init().build();
               final EntityStream eStream = new EntityStream();
               eStream.setContent(inputStream);
               eStream.setReadProperties(deserializerProperties);
               // readFeed consumes the stream before the enclosing try closes it, so the returned
               // feed no longer depends on the connection.
               return deserializer.readFeed(entitySet, eStream);
            }
         }
         else
         {
            throw buildException(response, 9502);
         }
      }
      catch (IOException | EntityProviderException e)
      {
         throw ErrorFactory.createException(this.errorContext, e, 9502);
      }
   }

   @Override
   public String readResponseText(final URI uri)
   {
      try
      {
         final HttpGet get = new HttpGet(uri);
         get.setHeader("Accept", "text/plain");
         final RestResponse response =
            this.executeRest(get, HttpOperation.SELECT,
               ResponseFormat.STREAM_TEXT, "readTextValue");
         if (response.getStatusCode() == 200)
         {
            try (InputStream inputStream = response.getBody())
            {
               // The text is decoded with StreamUtils.DEFAULT_CHARSET, not with any charset the
               // response declares.
               try (InputStreamReader reader =
                       new InputStreamReader(inputStream, StreamUtils.DEFAULT_CHARSET))
               {
                  return StreamUtils.readText(reader, 0);
               }
            }
         }
         else
         {
            throw buildException(response, 9502);
         }
      }
      catch (IOException e)
      {
         throw ErrorFactory.createException(this.errorContext, e, 9502);
      }
   }

   @Override
   public ODataEntry createEntry(final Entity entity, final URI uri,
                                 final String contentType,
                                 final EdmEntitySet entitySet)
   {
      try
      {
         final HttpPost post = new HttpPost(uri);
         post.addHeader("Accept", contentType);
         post.addHeader("Content-Type", contentType);
         // Unlike the read methods, write methods take custom headers from serviceConfig instead
         // of a session argument.
         this.serviceConfig.addCustomHeaders(uri, post, this, false);

         final ContentTypeBasedSerializer serializer =
            odata2Client.createSerializer(contentType);
         final ContentTypeBasedDeserializer deserializer =
            odata2Client.createDeserializer(contentType);

         // The serializer's output stream becomes the request body. It stays open until the try
         // block ends, which is after the response has been received and parsed.
         try (final InputStream inputStream = (InputStream)
            serializer.writeEntry(entitySet, entity).getEntity())
         {
            final InputStreamEntity requestEntity = new InputStreamEntity(inputStream);
            // Chunked transfer is switched off when requiresRepeatableBody is set. updateEntry
            // applies the same rule, so both write paths send bodies the same way.
            requestEntity.setChunked(!this.requiresRepeatableBody);
            post.setEntity(requestEntity);

            final ResponseFormat format =
               "application/json".equals(contentType) ?
                  ResponseFormat.STREAM_JSON :
                  ResponseFormat.STREAM_XML;

            final RestResponse response =
               this.executeRest(post, HttpOperation.INSERT, format,
                  "createEntity");
            // A create succeeds only on 201 Created. The echoed entry in the body is parsed back,
            // so values assigned by the server reach the caller.
            if (response.getStatusCode() == 201)
            {
               try (InputStream input = response.getBody())
               {
                  final DeserializerProperties deserializerProperties =
                     DeserializerProperties.init().build();
                  final EntityStream eStream = new EntityStream();
                  eStream.setContent(input);
                  eStream.setReadProperties(deserializerProperties);

                  return deserializer.readEntry(entitySet, eStream);
               }
            }
            else
            {
               throw buildException(response, 9500);
            }
         }
      }
      catch (EntityProviderException | IOException e)
      {
         throw ErrorFactory.createException(this.errorContext, e, 9500);
      }
   }

   @Override
   public void updateEntry(final Entity entity, final URI uri,
                           final String contentType,
                           final EdmEntitySet entitySet)
   {
      try
      {
         final HttpPost post = new HttpPost(uri);
         post.addHeader("Accept", contentType);
         post.addHeader("Content-Type", contentType);
         // The update is tunnelled as a POST carrying X-HTTP-METHOD: MERGE, the OData v2
         // convention for a partial update without using the MERGE verb directly.
         post.addHeader("X-HTTP-METHOD", "MERGE");

         this.serviceConfig.addCustomHeaders(uri, post, this, true);
         final ContentTypeBasedSerializer serializer =
            odata2Client.createSerializer(contentType);

         try (final InputStream inputStream = (InputStream)
            serializer.writeEntry(entitySet, entity).getEntity())
         {
            final InputStreamEntity inputStreamEntity =
               new InputStreamEntity(inputStream);
            inputStreamEntity.setChunked(!this.requiresRepeatableBody);
            post.setEntity(inputStreamEntity);

            final ResponseFormat format =
               "application/json".equals(contentType) ?
                  ResponseFormat.STREAM_JSON :
                  ResponseFormat.STREAM_XML;

            final RestResponse response =
               this.executeRest(post, HttpOperation.UPDATE, format,
                  "mergeEntity");
            // Only 204 No Content is accepted. For example, a server answering 200 with a body
            // still makes this method throw with code 9500.
            if (response.getStatusCode() != 204)
            {
               throw buildException(response, 9500);
            }
         }
      }
      catch (EntityProviderException | IOException e)
      {
         throw ErrorFactory.createException(this.errorContext, e, 9500);
      }
   }

   @Override
   public void deleteEntry(final URI uri, final String contentType)
   {
      final HttpDelete delete = new HttpDelete(uri);
      delete.addHeader("Accept", contentType);
      this.serviceConfig.addCustomHeaders(uri, delete, this, true);
      // The response format is always STREAM_JSON, whatever contentType was passed in; contentType
      // only sets the Accept header.
      final RestResponse response =
         this.executeRest(delete, HttpOperation.DELETE,
            ResponseFormat.STREAM_JSON, "deleteEntity");
      if (response.getStatusCode() != 204)
      {
         throw buildException(response, 9500);
      }
   }

   /**
    * Builds the exception for an unexpected response, using the response body
    * when it can still be read, otherwise the error already attached to the
    * response.
    */
   ProcessingException buildException(final RestResponse response,
                                      final int code)
   {
      // Declared outside the try so that, if closing the body fails after it was fully read, the
      // read bytes still reach buildResponseError in the catch.
      byte[] responseBytes = null;
      String mimeType;

      try
      {
         mimeType = response.getContentType();
         final int statusCode = response.getStatusCode();
         try (ResponseBody body = response.getBody())
         {
            // When the body can no longer be read, an exception already stored on the response
            // takes priority. Without one, an error is built from the status code alone.
            if (!body.isOpen())
            {
               final ProcessingException ex = response.getException();
               if (ex != null)
               {
                  return ex;
               }
               return buildResponseError(null, statusCode, null, code);
            }

            responseBytes = StreamUtils.readBytes(body, null);
         }
         // The raw bytes go to buildODataError together with the MIME type and status, so the
         // error can be built from the body's format.
         return buildODataError(responseBytes, mimeType, statusCode, code);
      }
      catch (final IOException ex)
      {
         // The status is read again from the response because the local statusCode is out of scope
         // here.
         return buildResponseError(responseBytes, response.getStatusCode(), ex,
            code);
      }
   }

   @Override
   public String readBodyText(final URI uri)
   {
      // A HEAD request carrying X-CSRF-Token: fetch asks the server to return a token in the
      // response headers. No body is read.
      final HttpHead head = new HttpHead(uri);
      head.addHeader("X-CSRF-Token", "fetch");
      final RestResponse response =
         this.executeRest(head, HttpOperation.SELECT,
            ResponseFormat.STREAM_JSON, "fetchCSFRToken");
      if (response.getStatusCode() == 200)
      {
         final Header token = response.getFirstHeader("X-CSRF-Token");
         // A missing token header gives null rather than an error. Only a non-200 status throws.
         return token != null ? token.getValue() : null;
      }
      else
      {
         throw buildException(response, 9500);
      }
   }

   @Override
   public String[] getHeaderValues(final URI uri)
   {
      final HttpGet get = new HttpGet(uri);
      get.addHeader("Accept", "application/json");
      // A single GET collects two response headers: the CSRF token and the ETag.
      get.addHeader("X-CSRF-Token", "fetch");
      final RestResponse response =
         this.executeRest(get, HttpOperation.DELETE,
            ResponseFormat.STREAM_JSON, "fetchEtagToken");
      if (response.getStatusCode() == 200)
      {
         final Header token = response.getFirstHeader("X-CSRF-Token");
         final Header etag = response.getFirstHeader("etag");
         // The body is opened only so try-with-resources closes it; its content is never read.
         try (InputStream body = response.getBody())
         {
            // The array is always two elements long: index 0 is the token and index 1 is the ETag.
            // Either one is null when its header is absent.
            return new String[] { token != null ? token.getValue() : null,
               etag != null ? etag.getValue() : null };
         }
         catch (final IOException e)
         {
            throw ErrorFactory.createException(this.errorContext, e, 9500);
         }
      }
      else
      {
         throw buildException(response, 9500);
      }
   }

   @Override
   public int getCallCount()
   {
      // Returns the ReadAhead option from the service configuration as an int.
      return this.serviceConfig.getOptions().getInt("ReadAhead");
   }

   public RestResponse executeRest(final HttpRequestBase request,
                                   final HttpOperation op,
                                   final ResponseFormat format,
                                   final String operation)
   {
      try
      {
         // Every request in this adapter passes through here. The adapter itself is passed to
         // doREST along with the operation label.
         return this.serviceConfig
            .doREST(request, op, null, format, operation, this);
      }
      catch (final ProcessingException ex)
      {
         // An unauthorized response is reported as an authentication error
         if (ex.getErrorCode() == -9905 && ex.getMessage().contains("401"))
         {
            // For example, a ProcessingException with code -9905 and a message containing "401" is
            // rethrown as code 9510 with the same message. A -9905 whose message lacks "401" is
            // rethrown unchanged by the next line.
            throw ErrorFactory.createException(this.errorContext, (Throwable) ex,
               9510, ex.getMessage());
         }
         throw ex;
      }
   }
}
