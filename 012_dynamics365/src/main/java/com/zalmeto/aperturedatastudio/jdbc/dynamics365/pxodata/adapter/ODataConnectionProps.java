/*
 * Defines the configuration property names used to look up ODataSession connection options, plus
 * the allowed values for the options that take a fixed set of choices. Each choice option has a
 * string array of its values and matching int index constants, because the option is read back as
 * an integer position into that array. For example, ODataSession compares the ReaderMode value
 * with READER_MODE_OLINGO_INDEX. Interface fields are implicitly public static final, so any
 * implementing class, such as ODataSession, can use them unqualified.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.props.PropsBase;

/**
 * Type safe definitions for ODataSession config properties
 * 
 *
 */
public interface ODataConnectionProps extends PropsBase {
   
   String AUTH_HEADER_KEY = "AuthHeader";
   
   String AUTH_URI_KEY = "AuthURI";
   
   String BATCH_UPDATE_CHUNK_SIZE_KEY = "BatchUpdateChunkSize";
 
   String CLIENT_ID_KEY = "ClientID";
   
   // Connection property name used to describe the encryption method
   String ENCRYPTION_METHOD_KEY = "encryptionMethod";
   
   // Connection property values used in the setting of the ENCRYPTION_METHOD
   // property connection
   String ENCRYPTION_NONE = "NoEncryption";
   
   String ENCRYPTION_SSL = "SSL";
   
   String ENCRYPTION_DB = "DBEncryption";
   
   String ENCRYPTION_SSL3 = "SSL3";
   
   String ENCRYPTION_SSL2 = "SSL2";
   
   String ENCRYPTION_TLS1 = "TLS1";
   
   String ENCRYPTION_REQUEST_SSL = "RequestSSL";
   
   String ENCRYPTION_LOGIN_SSL = "LoginSSL";
   
   String ENCRYPTION_STRICT = "Strict";
   
   /**
    * The position of each value here must equal its *_INDEX constant below, e.g. ENCRYPTION_TLS1
    * is at position 5 and ENCRYPTION_TLS1_INDEX is 5; reordering or inserting values without
    * renumbering makes an index select the wrong method.
    */
   String ENCRYPTION_OPTIONS[] = { ENCRYPTION_NONE, ENCRYPTION_SSL, ENCRYPTION_DB, ENCRYPTION_SSL3,
         ENCRYPTION_SSL2, ENCRYPTION_TLS1, ENCRYPTION_REQUEST_SSL, ENCRYPTION_LOGIN_SSL, ENCRYPTION_STRICT };
   
   int ENCRYPTION_NONE_INDEX = 0;
   
   int ENCRYPTION_SSL_INDEX = 1;
   
   int ENCRYPTION_DB_INDEX = 2;
   
   int ENCRYPTION_SSL3_INDEX = 3;
   
   int ENCRYPTION_SSL2_INDEX = 4;
   
   int ENCRYPTION_TLS1_INDEX = 5;
   
   int ENCRYPTION_REQUEST_SSL_INDEX = 6;
   
   int ENCRYPTION_LOGIN_SSL_INDEX = 7;
   
   int ENCRYPTION_STRICT_INDEX = 8;
   
   String LOGOFF_URI_KEY = "LogoffURI";
   
   String MAX_SELECT_COLUMNS_KEY = "MaxSelectColumns";
   
   String NTLM_DOMAIN_KEY = "NTLMDomain";
   
   String PAGE_MODE_KEY = "PageMode";
   
   // Connection property values and index used in the setting of the PAGE_MODE property
   String SERVER_VALUE = "Server";
   
   String CLIENT_VALUE = "Client";
   
   /**
    * Position 0 is SERVER_INDEX and position 1 is CLIENT_INDEX; keep the array and the constants
    * in step.
    */
   String SERVER_CLIENT_OPTIONS[] = { SERVER_VALUE, CLIENT_VALUE };
   
   int SERVER_INDEX = 0;
   
   int CLIENT_INDEX = 1;
   
   String PASSWORD_KEY = "Password";
   
   String PORT_NUMBER_KEY = "portnumber";
   
   /**
    * Read as a boolean by ODataSession; when true, the fetch size is sent as a page size
    * preference, e.g. a fetch size of 500 gives "odata.maxpagesize=500".
    */
   String PREFER_MAX_PAGE_SIZE_KEY = "PreferMaxPageSize";
   
   String READ_AHEAD_KEY = "ReadAhead";
   
   /**
    * Read as an integer index into READER_MODE_OPTIONS; ODataSession turns reader mode on when
    * this equals READER_MODE_OLINGO_INDEX or when the content type is not "application/json",
    * whatever the index.
    */
   String READER_MODE_KEY = "ReaderMode";
   
   String READER_MODE_AUTO = "Auto";
   
   // Only use the stream reader
   String READER_MODE_STREAM = "Stream";
   
   // Use Olingo entry parser only
   String READER_MODE_OLINGO = "Olingo";
   
   /**
    * Order must match the READER_MODE_*_INDEX constants (Auto 0, Stream 1, Olingo 2).
    */
   String[] READER_MODE_OPTIONS = {READER_MODE_AUTO, READER_MODE_STREAM, READER_MODE_OLINGO};
   
   int READER_MODE_AUTO_INDEX = 0;
   
   int READER_MODE_STREAM_INDEX = 1;
   
   int READER_MODE_OLINGO_INDEX = 2;

   String REDIRECT_URI_KEY = "RedirectURI";

   String REFRESH_TOKEN_KEY = "RefreshToken";
   
   String REQUEST_MODE_KEY = "RequestMode";
   
   // Use default request mode
   String REQUEST_MODE_AUTO = "Auto";
   
   String REQUEST_MODE_DIRECT = "Direct";
   
   String REQUEST_MODE_BUFFER = "Buffer";

   /**
    * Order must match the REQUEST_MODE_*_INDEX constants (Auto 0, Direct 1, Buffer 2).
    */
   String[] REQUEST_MODE_OPTIONS = {REQUEST_MODE_AUTO, REQUEST_MODE_DIRECT, REQUEST_MODE_BUFFER};
   
   int REQUEST_MODE_AUTO_INDEX = 0;

   int REQUEST_MODE_DIRECT_INDEX = 1;
   
   int REQUEST_MODE_BUFFER_INDEX = 2;
   
   String SCOPE_KEY = "Scope";
   
   String SECURITY_TOKEN_KEY = "SecurityToken";
   
   String SERVER_NAME_KEY = "servername";
   
   String SERVICE_URL_KEY = "ServiceURL";
   
   String TOKEN_URI_KEY = "TokenURI";
   
   String USER_KEY = "User";
   
   String COMPRESS_DATA_KEY = "WSCompressData";

   String COMPRESS_VALUE = "Compress";
   
   String COMPRESS_NONE_VALUE = "None";
   
   /**
    * Compress is position 0 and None is position 1, matching COMPRESS_INDEX and
    * COMPRESS_NONE_INDEX.
    */
   String[] COMPRESS_OPTIONS = {COMPRESS_VALUE, COMPRESS_NONE_VALUE};
	   
   int COMPRESS_INDEX = 0;
	   
   int COMPRESS_NONE_INDEX = 1;
   
   /**
    * Read as an integer by ODataSession and used both as the rows fetched per request and as the
    * number in the optional max page size header.
    */
   String WS_FETCH_SIZE_KEY = "WSFetchSize";
   
}
