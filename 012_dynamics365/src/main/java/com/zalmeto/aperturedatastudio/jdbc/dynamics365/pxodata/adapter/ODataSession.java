package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.olingo.client.api.communication.request.ODataRequest;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmProperty;
import org.apache.olingo.odata2.client.api.uri.URIBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.BaseSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.RowSourceFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.parser.SortColumn;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.SqlTable;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyBag;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.EdmCache;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.ODataQueryAdapter;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.PxOData2ChangeRequest;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter.PushdownFilterChecker;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter.PxOData4ChangeRequest;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter.PxOData4Session;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

/**
 * ODataSession defines the session implementation for OData entity types
 * 
 *
 */
public class ODataSession extends BaseSession implements ODataConnectionProps {
   
   /**
    * True when the entity content type is not JSON, or when the configured reader mode equals
    * READER_MODE_OLINGO_INDEX. Fixed for the life of the session.
    */
   protected final boolean readerModeEnabled;
   
   /**
    * Number of rows to fetch per request
    */
   final int fetchSize;
   
   /**
    * The mime type to use for entities such as application/json
    */
   final String contentType;
   
   /**
    * The maximum page size header, or null if no page size preference
    */
   final String maxPageSizeHeader;

   /**
    * Order matters: fetchSize must be read before maxPageSizeHeader, because the header embeds it.
    * contentType must be set before the reader-mode check that compares it.
    */
   public ODataSession(ConnectionContext context,
         RowSourceFactory rowSourceFactory, PropertyBag options, PropertyBag configOptions,
         MetaDatabase system) {
      super(context, rowSourceFactory, options, configOptions, system);
      fetchSize = options.getInteger(
            ODataConnectionProps.WS_FETCH_SIZE_KEY);
      if (options.getBoolean(ODataConnectionProps.PREFER_MAX_PAGE_SIZE_KEY)) {
         // With a fetch size of 500 this becomes "odata.maxpagesize=500". When PreferMaxPageSize
         // is off the field stays null, meaning no page size preference is sent.
         maxPageSizeHeader = "odata.maxpagesize=" + fetchSize;   
      } else {
         maxPageSizeHeader = null;
      }      
      // getOData2ContentType can be overridden and is called from the constructor. An override
      // therefore runs before its own class's field initializers and must not depend on them.
      contentType = getOData2ContentType();
      boolean isJson = contentType.equals("application/json");
      // Unboxed below, so a missing ReaderMode option would throw NullPointerException here.
      Integer readerMode = options.getInteger(ODataConnectionProps.READER_MODE_KEY);
      if (!isJson || readerMode.intValue() == ODataConnectionProps.READER_MODE_OLINGO_INDEX) {
         readerModeEnabled = true;
      } else {
         readerModeEnabled = false;
      }
   }

   @Override
   public boolean deferAuthentication() {
      return true;
   }

   @Override
   public void open() {
      if (logBuilder.isLoggable(Level.FINE)) {
         logBuilder.startLogMessage("Opening session");
         logBuilder.log(Level.FINE, "PxODataSession.open");
      }
   }

   @Override
   public void close() {
      if (logBuilder.isLoggable(Level.FINE)) {
         logBuilder.startLogMessage("Closing session");
         logBuilder.log(Level.FINE, "PxODataSession.close");
      }
   }

   MetaDatabase getMetaDatabase() {
      return metaDatabase;
   }

   /**
    * @param set
    *           the entity set to build the URI for
    * @param filter
    *           a filter expression
    * @return the base URI builder for the given table
    */
   public URIBuilder getOData2URIBuilderForTable(ODataMetadataSet set, QueryExpression filter) {
      URIBuilder builder = getRequest()
          .newUriBuilder(set.getServiceUrl());
      builder.appendEntitySetSegment(set.getName());
      return builder;
   }
   
   /**
    * @param set
    *           the entity set to build the URI for
    * @param requireFilter
    *           whether a filter is required
    * @return the base URI builder for the given table
    */
   public org.apache.olingo.client.api.uri.URIBuilder getOData4URIBuilderForTable(
         ODataMetadataSet set, boolean requireFilter) {
      org.apache.olingo.client.api.uri.URIBuilder builder = getRequest()
            .getOData4URIBuilder(set.getServiceUrl());
      builder.appendEntitySetSegment(set.getName()); 
      return builder;
   }
   
   /**
    * Each call builds a fresh adapter chosen by the table's OData version. The table metadata must
    * be an ODataMetadataSet or the cast throws ClassCastException. The same rule applies to
    * executeReader, getTableRowCount, canPushOrderBy and canPushFullWhereFilter.
    */
   @Override
   public String getNativeCommandText(SelectQuery query) {
      final AbstractQueryPushdown adapter;
      if (((ODataMetadataSet) query.getTable().getMetadata()).isOData2()) {
         adapter = new ODataQueryAdapter(this);
      } else {
         adapter = new PxOData4Session(this);
      }
      return adapter.getNativeCommandText(query);
   }

   /**
    * Returns a decoded string of the {@link URI} suitable for logging. If decoding
    * fails, the encoded URI string is returned.
    *  
    * @param uri the uri to be decoded
    * @return the decoded URI string
    */
   public String decodeUriForLog(URI uri) {
      // URLDecoder also turns '+' into a space, so the logged text can differ from the request
      // beyond percent escapes. UTF-8 is always supported by the JVM, so the catch branch is not
      // expected to run.
      String result;
      try {
         result = URLDecoder.decode(uri.toString(), "utf-8");
      } catch (UnsupportedEncodingException ignored) {
         result = uri.toString();
      }
      return result;
   }
   
   @Override
   public Cell executeReader(SelectQuery query, long maxRows, boolean isCached) {
      AbstractQueryPushdown pushdown;
      if (((ODataMetadataSet) query.getTable().getMetadata()).isOData2()) {
         pushdown = new ODataQueryAdapter(this);
      } else {
         pushdown = new PxOData4Session(this);
      }
      return pushdown.createReader(query);
   }
   
   @Override
   public long getTableRowCount(SqlTable table, TableMetadata ginfo) {
      AbstractQueryPushdown pushdown;
      if (((ODataMetadataSet) ginfo.getMetadata()).isOData2()) {
         pushdown = new ODataQueryAdapter(this);
      } else {
         pushdown = new PxOData4Session(this);
      }
      return pushdown.countRows(ginfo);
   }
   
   /**
    * The edm for the service metadata url
    * @param serviceUrl the service entry point
    * @return the EDM for the service
    */
   public Edm getEdm(String serviceUrl) {
      // getEdm, getRawRequest, executeRawRequest and getOData4URIBuilder all lock the same
      // sessionRequest object. This means calls through the shared client are made one at a time
      // per session.
      synchronized (sessionRequest) {
         return getRequest().getMetadata(serviceUrl, this);
      }
   }
   
   @Override
   public AbstractODataClient getRequest() {
      // sessionRequest must be an AbstractODataClient, otherwise this cast throws
      // ClassCastException.
      return (AbstractODataClient) sessionRequest;
   }

   @Override
   public boolean supportsParamBatchUpdate() {
      return true;
   }

   @Override
   public boolean supportsParamBatchDelete() {
      return true;
   }

   @Override
   public int changeRows(ChangeSet changeSet) {
      ChangeRowsAdapter adapter = null;
      if (((ODataMetadataSet) changeSet.table.getMetadata()).isOData2()) {
         adapter = new PxOData2ChangeRequest(this, changeSet);
      } else {
         adapter = new PxOData4ChangeRequest(this, changeSet);
      }
      return adapter.execute();
   }
   
   /**
    * Creates a raw OData request object for the given URI.
    * 
    * @param uri the uri to process
    * @return the request object
    */
   public ODataRawRequest getRawRequest(URI uri) {
      synchronized (sessionRequest) {
         return getRequest().getRawRequest(uri);
      }
   }
   
   public ODataRawResponse executeRawRequest(ODataRawRequest request) {
      synchronized (sessionRequest) {
         return getRequest().executeRaw(request, this);
      }
   }

   /**
    * Creates a URI builder for OData4 queries.
    * 
    * @param serviceUrl the service url
    * @return the URI builder
    */
   public org.apache.olingo.client.api.uri.URIBuilder getOData4URIBuilder(String serviceUrl) {
      synchronized (sessionRequest) {
         return getRequest().getOData4URIBuilder(serviceUrl);
      }
   }
   
   @Override
   public boolean canPushOrderBy(SelectQuery query, SortColumn[] orderBy) {
      AbstractQueryPushdown pushdown;
      if (((ODataMetadataSet) query.getTable().getMetadata()).isOData2()) {
         pushdown = new ODataQueryAdapter(this);
      } else {
         pushdown = new PxOData4Session(this);
      }
      return pushdown.canPushOrderBy(query, orderBy);
   }

   @Override
   public boolean canPushFullWhereFilter(SelectQuery query, QueryExpression filter) {
      AbstractQueryPushdown pushdown;
      if (((ODataMetadataSet) query.getTable().getMetadata()).isOData2()) {
         pushdown = new ODataQueryAdapter(this);
      } else {
         pushdown = new PxOData4Session(this);
      }
      return pushdown.canPushFullWhereFilter(query, filter);
   }
   
   /**
    * Returns the ServiceURL from the connection options.
    * 
    * @return the base ServiceURL for querying the metadata or other API calls
    */
   public String getBaseServiceUrl() {
      return getOptions().getString(ODataConnectionProps.SERVICE_URL_KEY);
   }
   
   /**
    * Returns false for every service URL at this level.
    */
   public boolean isOData2(String serviceUrl) {
      return false;
   }
   
   public List<String> getServiceUrlList(EdmCache repo) {
      String uri = getOptions().getString(ODataConnectionProps.SERVICE_URL_KEY);
      // Always a single-element list. If ServiceURL is unset, the list holds one null element
      // rather than being empty.
      return Arrays.asList(uri);
   }
   
   public String getPackageName(String serviceUrl, EdmCache repo) {
      return "ODATA";
   }
   
   public void customizeRequest(ODataRequest request) {
      
   }

   public String getCreateEntityKeyName(PxoDataProperty prop) {
      return prop.getName();
   }
   
   /**
    * The set must have at least one property, otherwise index 0 is out of range.
    */
   public String getFieldNameForEmptySelect(ODataMetadataSet set) {
      return set.getPropertyAt(0).getName();
   }


   /**
    * Zero means date-time values are not shifted.
    */
   public int getDateTimeZoneShift() {
      return 0;
   }

   public PushdownFilterChecker getOData4FilterChecker() {
      return new PushdownFilterChecker(this);
   }

   public com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter.ODataFilterBuilder getOData4FilterBuilder() {
      return new com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter.ODataFilterBuilder(this);
   }

   public EdmCache createOData2Repo() {
      return new EdmCache();
   }

   public com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.ODataFilterBuilder getOData2FilterBuilder() {
      return new com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.ODataFilterBuilder(this);
   }

   public void doCustomSorting(ChangeSet set) {
      
   }

   public void addCustomHeaders(URI uri, HttpUriRequest request,
         AbstractODataClient client, boolean forTokenAccess) {

   }

   public void validateConnection() {
      
   }

   public void postInitializeMetadata(MetadataInitializer initializer) {
      
   }

   public boolean hasGeneratedKeys() {
      return getConfigOptions().isEnabled("GeneratedKeys");
   }

   public int getMaxBinarySize() {
      return getConfigOptions().getInteger("MaxBinarySize");
   }

   public int getBatchUpdateChunkSize() {
      return getOptions().getInteger(ODataConnectionProps.BATCH_UPDATE_CHUNK_SIZE_KEY);
   }

   public boolean isTreatEmptyValuesAsNullsSet() {
      return false;
   }

   public String getOData2ContentType() {
      return "application/json";
   }

   public boolean supportsTopSkipOperation(SelectQuery query) {
      return true;
   }

   public boolean supportsClientDrivenPaging(ODataMetadataSet set) {
      return true;
   }

   public String preferForCreateEntity() {
      return null;
   }

   /**
    * Upper bound of 8192 characters on a raw query.
    */
   public int maxRawQueryLength() {
      return 8192;
   }

   public boolean disableExpandToMany() {
      return false;
   }

   public int maxSelectColumns() {
      return getOptions().getInteger(ODataConnectionProps.MAX_SELECT_COLUMNS_KEY);
   }

   public boolean supportsHttpChunking() {
      return true;
   }

   public boolean requiresNavPropertyBindingOnChanges() {
      return false;
   }

   public boolean supportsExpandFilter() {
      return true;
   }

   public int getOData2StringFilterFlags(PxoDataProperty oprop, EdmProperty edmProp) throws EdmException {
      // check to see if string collation mode config is on. If when config settings are
      // not needed for string collation, simply return the original value.
      return getStringFilterableFlags(oprop);
   }

   public int getOData4StringFilterFlags(PxoDataProperty oprop,
         org.apache.olingo.commons.api.edm.EdmProperty edmProp) {
      // check to see if string collation mode config is on. If when config settings are
      // not needed for string collation, simply return the original value.
      return getStringFilterableFlags(oprop);
   }
   
   /**
    * StringCollationMode 2 clears all string filter flags, 1 forces the fixed value 963, and any
    * other value keeps the property's own flags. A missing setting would throw
    * NullPointerException on unboxing.
    */
   private int getStringFilterableFlags(PxoDataProperty oprop) {
      Integer collationMode = getConfigOptions().getInteger("StringCollationMode");
      if (collationMode.intValue() == 2) {
         return 0;
      } else if (collationMode.intValue() == 1) {
         return 963;
      } else {
         // use whatever is set already
         return oprop.getFilterableFlags();
      }
   }

   public ODataTypeMapper getTypeFactory() {
      return (ODataTypeMapper) getFactory().getTypeFactory();
   }

   /**
    * Given an expression, look for a single value used as the key and convert it
    * for use in the URI.
    */
   public Object getParameterAsUriKeyValue(PxoDataProperty prop, QueryExpression filter) {
      // Returns null when there is no filter or no single value can be extracted for the property.
      // Otherwise the extracted value is converted to its JSON form for use as the URI key.
      Object key = null;
      if (filter != null) {
         ValueExtractionVisitor visitor = new ValueExtractionVisitor(this);
         Object extractedValue = visitor.extractValue(prop, filter);
         if (extractedValue != null) {
            key = prop.getConverter().toJsonValue(extractedValue, prop, this);
         }
      }
      return key;
   }

   public String buildOAuth2HeaderValue(String token) {
      // Plain string concatenation, so a null token yields "Bearer null".
      return "Bearer " + token;
   }
}
