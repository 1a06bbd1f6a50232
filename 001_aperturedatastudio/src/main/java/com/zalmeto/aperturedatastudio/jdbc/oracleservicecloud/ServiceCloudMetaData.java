package com.zalmeto.aperturedatastudio.jdbc.oracleservicecloud;

import com.zalmeto.aperturedatastudio.jdbc.rightnowcloud.CloudConnection;
import com.zalmeto.aperturedatastudio.jdbc.rightnowcloud.CloudDatabaseMetaData;

import java.sql.SQLException;

/**
 * The metadata object for the driver.
 * Since some of the information is product and version specific, we must create a 
 * driver specific metadata class.
 */

public class ServiceCloudMetaData extends CloudDatabaseMetaData {

	private static String footprint =
			"$Revision$";

	/**
	 * The values set below replace whatever the base constructor left in these fields.
	 */
	public ServiceCloudMetaData(CloudConnection connection) throws SQLException {
		super(connection);

		// Set the version string and major/minor version numbers
		this.productVersion = "1.4.0.0";
		this.majorVersion = 1;
		this.minorVersion = 4;

		// Product name reported for the server.
		this.productName = "Oracle Service Cloud";
	}
}
