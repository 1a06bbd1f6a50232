package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.OAuthHandlerAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;
import com.zalmeto.aperturedatastudio.jdbcx.snowflake.base.BaseDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/********************************************************************************************************************
 * RequestRouter handles end point and keyword routing to specific code for providing specific responses.
 ********************************************************************************************************************/
public class RequestRouter {
	private final BaseDriver driver;
	private final Caller caller;
	private final Object lock = new Object();
	private OAuthHandlerAPI oauthHandler = null;
	private SchemaHandlerAPI schemaHandler = null;
	private int oauthMode = 0;

	/***************************************************************************************************************
	 * Constructor is given the driver and caller types.
	 * 
	 * @param driver the driver of interest
	 * @param caller either JDBC or ODBC
	 ***************************************************************************************************************/
	public RequestRouter( BaseDriver driver, Caller caller ) {
		this.driver = driver; 
		this.caller = caller;
	}
	
	/***************************************************************************************************************
	 * This is the main request router for the portal end points.
	 * A null body indicates a GET rather than a POST was used.
	 * 
	 * @param path the request end point
	 * @param body the raw request body
	 * @return the response to send to the client 
	 ***************************************************************************************************************/
	public PortalResponse handle( String path, byte[] body ) {
		PortalResponse he = null;
		try {
			he = (PortalResponse)((body == null) ? routeGet(path) : routePost(path, body));
		} catch (Exception ex) {
			try {
				try(ByteArrayOutputStream bas = new ByteArrayOutputStream()) {
					try(PrintStream ps = new PrintStream(bas)) {
						ex.printStackTrace(ps);
					}

					he = new PortalResponse()
							.withStatus(500)
							.withMIME(MIME.TEXT)
							.withEntity(bas.toByteArray())
					;					
				}
			} catch (IOException e) {
				;
			}				
		}
		
		// Always add branded name header if not null
		if (he != null) {
			he.addHeader("X-Branded-Name", BaseDataSource.getSubProtocolPrefix());
			he.addHeader("Access-Control-Expose-Headers", "X-Branded-Name");
		}
		return he;
	}

	/***************************************************************************************************************
	 * Route the GET request to the appropriate end point.
	 * 
	 * @param path the end point of interest
	 * @return response from the processing of the end point
	 * @throws IOException is thrown if there are issues with the I/O
	 ***************************************************************************************************************/
	private ResponseAPI routeGet( String path ) throws IOException {
		ResponseAPI payload = null;
		String	pureUrl = path.split("\\?")[0];

		String defaultPage = ThreadUtils.getLaunchPage(driver, caller, null);

		if (pureUrl.startsWith("/form")) {
			payload = new FormHandler(driver, caller).handle(path);
		}
		else if (pureUrl.startsWith("/metadata")) {
			payload = new PortalResponse()
				.withStatus(200)
				.withMIME(MIME.JSON)
				.withText("{\"success\": true}");
		}
		else if (pureUrl.startsWith("/connopts")) {
			payload = new PortalResponse()
				.withStatus(200)
				.withMIME(MIME.JSON)
				.withText("{\"success\": true, \"service\": {\"error\": \"No more data is available.\"}, \"dv\": {}}");
		}
		else if (pureUrl.startsWith("/oauth2")) {
			OAuthHandlerAPI oah = getOAuthHandler();
			if (oah == null)
				payload = new PortalResponse()
					.withStatus(400)
					.withMIME(MIME.TEXT)
					.withText("GET /oauth2 not implemented")
					;
			else
				payload = oah.doOAuthRedirect(path);
		}
		else if (pureUrl.startsWith("/diags")) {
			payload = new DiagnosticsHandler(driver, caller).handle(path);
		}
		else if (pureUrl.startsWith("/help/")) {
			payload = new HelpHandler(driver, caller).handle(path);
		}
		else if (pureUrl.startsWith("/about")) {
			payload = new AboutHandler(driver, caller).respond();
		}
		else if (pureUrl.startsWith("/types")) {
			payload = new TypesHandler(driver, caller).respond();
		}
		else if (pureUrl.startsWith("/relay") &&  path.contains("url=")) {
			payload = new RelayHandler(driver, caller)
					.handle(path);
		}
		else if (pureUrl.startsWith("/jdbc") || pureUrl.startsWith("/odbc")) {
			payload = new PageHandler(driver, caller).handle(path); 
		}
		else if (pureUrl.contains(defaultPage)){
			payload = new PageHandler(driver, caller).handle(defaultPage);
		}
		else if (pureUrl.startsWith("/uibranding")) {
			payload = new BrandingHandler(driver).handle(path);
		}
		else if (pureUrl.endsWith("/sessionrecordings")) {
		    payload = new SessionRecordingsHandler(driver).process(path);
		} else if (pureUrl.endsWith("/favicon.ico")) {
			payload = new ImageHandler(driver, caller).handle(path);
		}else if (pureUrl.endsWith(".svg") || pureUrl.endsWith(".png")) {
			payload = new ImageHandler(driver, caller).handle(path);
		}
		
		if (payload == null) {
			/* Fall back to the OAuth2 token handler. */
			OAuthHandlerAPI oah = getOAuthHandler();
			if (oah != null)
				payload = oah.doOAuth2Token(path);
		}
		
		return payload;
	}

	/**
	 * Retrieve the launch page.
	 * 
	 * @param launchPage The launch page from the request.
	 * @return The derived launch page.
	 */
	public String getDefaultPage(String launchPage) {
		if (launchPage == null)
		    launchPage = driver.getUILaunchPath();
		if (launchPage == null)
		    launchPage = caller == Caller.ODBC ? "odbc.html" : "jdbc.html";

		return launchPage;
	}
	
	/***************************************************************************************************************
	 * Route the POST request to the appropriate end point.
	 * 
	 * @param path the end point of interest
	 * @param body the raw request body to parse
	 * @return response from the processing of the end point
	 * @throws IOException is thrown if there are issues with the I/O
	 ***************************************************************************************************************/
	public ResponseAPI routePost(String path, byte[] body) throws IOException {
		ResponseAPI payload = null;
		Map<String, String> parms = parseFormData(body, driver);

		if (path.startsWith("/validate")) {
			payload = new ValidateHandler(driver, caller).validate(parms);
		}
		else if (path.startsWith("/connect")) {
			payload = new ConnectHandler(driver, caller).connect(parms, path);
		}
		else if (path.startsWith("/permOpen")) {
			payload = new ConnectHandler(driver, caller).connect(parms, path);
		}
		else if (path.startsWith("/servicestatus")) {
			payload = new PortalResponse()
				.withStatus(200)
				.withMIME(MIME.JSON)
				.withText("{\"Name\": \"\",\"Status\": \"not_used\"}");
		}
		else if (path.startsWith("/permclose")) {
			payload = new PortalResponse()
				.withStatus(200)
				.withMIME(MIME.JSON)
				.withText("{\"status\":\"Connection Closed Successfully\"}");
		}
		else if (path.startsWith("/execute")) {
			payload = new ExecuteHandler(driver, caller).execute(parms, path);
		}
		else if (path.startsWith("/oauth2")) {
			OAuthHandlerAPI oah = getOAuthHandler();
			if (oah == null)
				payload = new PortalResponse()
				.withStatus(400)
				.withMIME(MIME.TEXT)
				.withText("POST /oauth2 not implemented");
			else
				payload = oah.doOAuth2Authorize(parms);
		}
		else if (path.startsWith("/sample")) {
			SchemaHandlerAPI sah = getSchemaHandler();
			if (sah == null)
				payload = new PortalResponse()
					.withStatus(400)
					.withMIME(MIME.TEXT)
					.withText("POST /sample not implemented");
			else
				payload = new PortalResponse()
					.withStatus(200)
					.withMIME(MIME.JSON)
					.withText(sah.getJSONResponse(parms, path, "SAMPLE"));
		}
		else if (path.startsWith("/entityDetails")) {
			SchemaHandlerAPI sah = getSchemaHandler();
			if (sah == null)
				payload = new PortalResponse()
					.withStatus(400)
					.withMIME(MIME.TEXT)
					.withText("POST /entityDetails not implemented");
			else
				payload = new PortalResponse()
					.withStatus(200)
					.withMIME(MIME.JSON)
					.withText(sah.getJSONResponse(parms, path, "ENTITYDETAILS"));
		}
		else if (path.startsWith("/entityRelations")) {
			SchemaHandlerAPI sah = getSchemaHandler();
			if (sah == null)
				payload = new PortalResponse()
					.withStatus(400)
					.withMIME(MIME.TEXT)
					.withText("POST /entityRelations not implemented");
			else
				payload = new PortalResponse()
					.withStatus(200)
					.withMIME(MIME.JSON)
					.withText(sah.getJSONResponse(parms, path, "ENTITYRELATIONS"));
		}
		return payload;
	}

	private OAuthHandlerAPI getOAuthHandler() {
		OAuthHandlerAPI result = null;
		if (oauthMode != 0) {
			synchronized (lock) {
				if (oauthHandler == null) {
					String driverRootName = driver.getDriverRootName();
					oauthHandler = driver.newOAuthHandler(driverRootName, oauthMode);
				}
				result = oauthHandler;
			}				
		}
		return result;
	}
	private SchemaHandlerAPI getSchemaHandler() {
		synchronized (lock) {
			if (schemaHandler == null)
				schemaHandler = driver.newSchemaHandler();
			return schemaHandler;
		}				
	}

	/***************************************************************************************************************
	 * This method takes the raw data stored in the body and pulls this data out of the stream in parms.
	 * 
	 * @param body contains the streamed form data associated with the URLs json= post
	 * @param driver to ensure that original driver names are used
	 * @return parms map to contain the form data from the stream
	 ***************************************************************************************************************/
	static public Map<String, String> parseFormData(byte[] body, BaseDriver driver) {
		Map<String, String> parms = new HashMap<>();
		
		try {
			if (body.length > 0) {
				String content = new String(body, StandardCharsets.UTF_8);
				String[] pairs = content.split("\\&");

				for (String pair : pairs) {
					int p = pair.indexOf('=');

					if (driver.isODBC() && URLDecoder.decode(pair.substring(0, p), "UTF-8").equals("dv")) {
						String val = driver.getDriverFullName() + URLDecoder.decode(pair.substring(p+1), "UTF-8");
						parms.put(URLDecoder.decode(pair.substring(0, p),"UTF-8"), val);						
					}
					else {
						parms.put(URLDecoder.decode(pair.substring(0, p),"UTF-8"), URLDecoder.decode(pair.substring(p+1),"UTF-8"));
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			;
		}
		
		return parms;
	}

	/***************************************************************************************************************
	 * specify the level of OAuth2 handling that is desired by the servlet connector.
	 *
	 * @param oauthMode 0=no OAuth, any other value is passed to the driver's OAuth handler
	 ***************************************************************************************************************/
	public void setOAuthMode(int oauthMode) {
		this.oauthMode = oauthMode;
	}
}
