/*
 * Builds a BigQuery Storage API read client and opens read sessions on a query's destination
 * table. getClient returns the client given to the constructor if there is one. Only when that
 * client is null does it load credentials from the connection properties into the shared
 * credentials field and create a new client, which the inner adapter supplies with those
 * credentials. createReadSession uses that client directly, so getClient must have produced one
 * first.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.storageapi;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter.GoogleBigQueryJsonWebToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.api.client.util.SecurityUtils;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.auth.oauth2.UserCredentials;
import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import com.google.cloud.bigquery.storage.v1.BigQueryReadSettings;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.DataFormat;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import io.grpc.ManagedChannelBuilder;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.portal.impl.props.ConnectionProperties;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;

/**
 * Creates the BigQuery Storage API read client and read sessions.
 */
public class BigQueryReadHelper {

	/**
	 * Hands the outer instance's credentials field to the client settings, reading the field when
	 * asked, so it yields whatever loadCredentials last stored.
	 */
	public class CredentialsAdapter implements CredentialsProvider {		
		@Override
		public Credentials getCredentials() throws IOException {
			return credentials;
		}		
	}

	/**
	 * Null until it is passed to the constructor or built by getClient; once it is set, getClient
	 * returns it without loading credentials again.
	 */
	BigQueryReadClient client = null;
	/**
	 * Set by loadCredentials; it stays null on the service-account path when no key content is
	 * given and the key file name ends with neither .json nor .p12.
	 */
	GoogleCredentials credentials = null;

	/**
	 * A null client makes the first getClient call build one from the connection properties.
	 */
	public BigQueryReadHelper(BigQueryReadClient client) {
		this.client = client;
	}

	public BigQueryReadClient getClient(ConnectionProperties props) {
		if (client == null) {
			loadCredentials(props);
			CredentialsAdapter credentialsAdapter = new CredentialsAdapter();
			try {
				// StorageAPIEndpoint (host:port) names a local emulator of the service, reached in
				// plain text and without credentials, as such emulators are.
				String endpoint = props.getString("StorageAPIEndpoint");
				// An empty endpoint selects the real service with the loaded credentials; with an
				// endpoint, the credentials loaded above are not passed to the client.
				if (endpoint.isEmpty()) {
					client = BigQueryReadClient.create(BigQueryReadSettings.newBuilder().setCredentialsProvider(credentialsAdapter).build());
				} else {
					BigQueryReadSettings.Builder settings = BigQueryReadSettings.newBuilder().setCredentialsProvider(NoCredentialsProvider.create())
							.setTransportChannelProvider(BigQueryReadSettings.defaultGrpcTransportProviderBuilder()
									.setEndpoint(endpoint).setChannelConfigurator(ManagedChannelBuilder::usePlaintext).build());
					// No retries: a closed emulator port fails the query at once.
					settings.createReadSessionSettings().setRetryableCodes();
					client = BigQueryReadClient.create(settings.build());
				}
			}
			catch (IOException ioe) {
				// Any IOException from creating the client becomes error 10616 carrying the
				// original message.
				throw ErrorFactory.createException(10616, new Object[]{ioe.getMessage()});
			}
		}
		return client;
	}

	public ReadSession createReadSession(JsonNode tableNode) {
		// The paths are slash-separated keys into the job description. For example, projectId "p",
		// datasetId "d" and tableId "t" give the table "projects/p/datasets/d/tables/t" and the
		// parent "projects/p".
		String destinationTableProjectId = StringUtils.getJsonValue(tableNode, "configuration/query/destinationTable/projectId");
		String destinationTableDatasetId = StringUtils.getJsonValue(tableNode, "configuration/query/destinationTable/datasetId");
		String destinationTableId = StringUtils.getJsonValue(tableNode, "configuration/query/destinationTable/tableId");
		String srcTable = String.format("projects/%s/datasets/%s/tables/%s", destinationTableProjectId, destinationTableDatasetId, destinationTableId);

		// Built with no fields set, so no column selection or row filter is sent.
		ReadSession.TableReadOptions options = ReadSession.TableReadOptions.newBuilder().build();

		// Start specifying the read session we want created.
		ReadSession.Builder sessionBuilder = ReadSession.newBuilder().setTable(srcTable).setDataFormat(DataFormat.AVRO).setReadOptions(options);

		// Begin building the session creation request.
		CreateReadSessionRequest.Builder builder = CreateReadSessionRequest.newBuilder().setParent("projects/" + destinationTableProjectId).setReadSession(sessionBuilder).setMaxStreamCount(1);

		// Uses the client field as it stands, so getClient must already have set it; at most one
		// stream is requested for the whole table.
		ReadSession session = client.createReadSession(builder.build());

		return session;
	}

	/**
	 * Compares authenticationMethod ignoring case. Any value other than ServiceAccount takes the
	 * user OAuth branch, built from the secure ClientID, ClientSecret and RefreshToken values and
	 * the TokenURI property.
	 */
	private void loadCredentials(ConnectionProperties props) {
		if (props.getString("authenticationMethod").equalsIgnoreCase("ServiceAccount")) {
			// Service Account authentication mode.
			String keyFile = props.getString("ServiceAccountPrivateKey");
			String serviceAccountEmail = props.getString("ServiceAccountEmail");
			String keyContent = props.getString("ServiceAccountKeyContent");

			try {
				// Inline key content takes precedence over the key file path, and its parsed
				// private key is paired with the configured ServiceAccountEmail.
				if (!StringUtils.isNullOrEmpty(keyContent)) {
					PrivateKey pk = GoogleBigQueryJsonWebToken.generatePrivateKeyFromKeyString(keyContent);
					credentials = ServiceAccountCredentials.newBuilder()
							.setClientEmail(serviceAccountEmail)
							.setPrivateKey(pk)
							.build();
				} else {
					// try and load the file, different parsers based off extension
					if (keyFile.endsWith(".json")) { 
						// JSON file is easy
						try (FileInputStream in = new FileInputStream(keyFile)) {
							// The JSON key file is read by the library as a whole, so
							// ServiceAccountEmail is not used on this path.
							credentials = GoogleCredentials.fromStream(in);
						}
					} else { 
						/* 
						 * P12 is a little harder.  First we need to call into the KeyStore API and load the
						 * private key from the file, then we can create the ServiceAccountCredentials from it.
						 */
						if (keyFile.endsWith(".p12")) {
							KeyStore keyStore = SecurityUtils.getPkcs12KeyStore();
							// Loads the private key from the PKCS#12 store under the fixed alias,
							// using the store and key passwords given here.
							PrivateKey pk = SecurityUtils.loadPrivateKeyFromKeyStore(keyStore, new FileInputStream(keyFile), "notasecret", "privatekey", "notasecret");
							credentials = ServiceAccountCredentials.newBuilder()
									.setClientEmail(serviceAccountEmail)
									.setPrivateKey(pk)
									.build();
						}
					}
				}
			} catch (IOException | GeneralSecurityException e) {
				// When key content was supplied, the error leaves that content out of its message
				// and uses code 10609; otherwise code 10607 reports the key file path.
				if (!StringUtils.isNullOrEmpty(keyContent)) {
					throw ErrorFactory.createException(10609,
							new Object[]{"service account key content omitted for security", e.getMessage()});
				}
				throw ErrorFactory.createException(10607,
						new Object[]{keyFile, e.getMessage()});
			}
		} 
		else {
			// User client OAuth mode.
			credentials = UserCredentials.newBuilder()
					.setClientId(new String(props.getSecureValue("ClientID")))
					.setClientSecret(new String(props.getSecureValue("ClientSecret")))
					.setRefreshToken(new String(props.getSecureValue("RefreshToken")))
					.setTokenServerUri(URI.create(props.getString("TokenURI"))).build();
		}
	}
}
