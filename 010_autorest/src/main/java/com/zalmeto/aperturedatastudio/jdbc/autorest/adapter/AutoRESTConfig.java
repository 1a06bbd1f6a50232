package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.DriverProperties;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestConfig;

/**
 * AutoREST configuration type.  Supplies the bundled REST configuration
 * path and its expected checksum.
 */
public class AutoRESTConfig extends RestConfig
{
	@Override
	public String getConfigPath()
	{
		// Fixed location of the bundled REST configuration; AutoRESTSession uses this class only
		// when DriverProperties.isConfigEnabled() is true.
		return "/com/zalmeto/aperturedatastudio/jdbc/autorest/user.rest";
	}

	@Override
	public byte[] getExpectedChecksum()
	{
		return DriverProperties.getChecksum();
	}
}
