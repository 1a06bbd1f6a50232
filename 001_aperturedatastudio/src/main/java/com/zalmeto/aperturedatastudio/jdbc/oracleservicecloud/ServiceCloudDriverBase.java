/*
 * Empty class that holds only a private revision string.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracleservicecloud;

public class ServiceCloudDriverBase {

	private static String footprint =
			"$Revision$";
}
