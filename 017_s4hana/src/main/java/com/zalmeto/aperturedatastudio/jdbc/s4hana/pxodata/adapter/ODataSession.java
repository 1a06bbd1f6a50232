package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.Session;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ConnectSpec;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ReadSpec;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata2.adapter.OData2EdmRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * ODataSession defines the session implementation for OData entity types.
 * The connect spec's URL is the service root; ServiceList names services below it.
 */
public class ODataSession extends Session implements ODataProperties {

   /** Cookies of this session, carried by its requests. */
   protected final CookieStore cookieStore;
   /** The HTTP context of this session's requests, made on first use. */
   protected HttpClientContext httpContext;

   public ODataSession(ODataDriver driver, ConnectSpec connectSpec, PropertySet driverProps,
         PropertySet sessionProps, MetaSource metaSource) {
      super(driver, connectSpec, driverProps, sessionProps, metaSource);
      cookieStore = driver.createCookieStore();
   }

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
      super.close();
   }

   @Override
   public ODataRequest getRequest() {
      return (ODataRequest) super.getRequest();
   }

   /** The cookie store and the credentials (User, Password) that this session's requests carry. */
   public HttpClientContext getHttpContext() {
      if (httpContext == null) {
         httpContext = HttpClientContext.create();
         httpContext.setCookieStore(cookieStore);
         String user = getOptions().getString(USER, null);
         if (user != null) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, getOptions().getString(PASSWORD, "")));
            httpContext.setCredentialsProvider(credentials);
         }
      }
      return httpContext;
   }

   /**
    * Returns the service root from the connect spec.
    *
    * @return the base URL for querying the metadata or other API calls
    */
   public String getBaseServiceUrl() {
      return connectSpec.url;
   }

   /**
    * The URLs of the services to load: each entry of ServiceList below the service root and
    * ServiceRelativePath, or the service root alone when ServiceList is unset.
    */
   public List<String> getConfiguredServiceUrls() {
      String root = getBaseServiceUrl();
      String serviceList = getConfigOptions().getString(ODataProperties.SERVICE_LIST, null);
      List<String> urls = new ArrayList<>();
      if (serviceList == null) {
         urls.add(root);
         return urls;
      }
      String base = trimSlashes(root) + "/";
      String relativePath = trimSlashes(getConfigOptions().getString(ODataProperties.SERVICE_RELATIVE_PATH, ""));
      if (!relativePath.isEmpty()) {
         base += relativePath + "/";
      }
      for (String service : serviceList.split(",")) {
         if (!service.trim().isEmpty()) {
            urls.add(base + trimSlashes(service.trim()));
         }
      }
      return urls;
   }

   private static String trimSlashes(String path) {
      int start = 0;
      int end = path.length();
      while (start < end && path.charAt(start) == '/') {
         start++;
      }
      while (end > start && path.charAt(end - 1) == '/') {
         end--;
      }
      return path.substring(start, end);
   }

   /** The services whose EDMs the repository holds, in the order they were loaded. */
   public List<String> getServiceUrlList(OData2EdmRepository repo) {
      return repo.getServiceUrls();
   }

   /** The last segment of the service's path, e.g. "API_BUSINESS_PARTNER". */
   public String getPackageName(String serviceUrl, OData2EdmRepository repo) {
      String path = trimSlashes(serviceUrl);
      return path.substring(path.lastIndexOf('/') + 1);
   }

   public OData2EdmRepository createOData2Repo() {
      return new OData2EdmRepository();
   }

   /** The listener told of the metadata as it loads; a driver's session may return its own. */
   public ODataMetadataListener getMetadataListener() {
      return NoOpMetadataListener.INSTANCE;
   }

   public void doCustomSorting(ReadSpec spec) {

   }

   public void postInitializeMetadata(ODataMetaData metaData) {

   }
}
