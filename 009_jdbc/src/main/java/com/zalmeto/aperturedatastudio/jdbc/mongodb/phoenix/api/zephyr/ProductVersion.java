package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;

import java.util.Arrays;

public class ProductVersion {

	private String productName;
	private String versionText;
	private String build;
	private String driverName;

	public ProductVersion()
	{
	}

	public ProductVersion(ZephyrDriver driver)
	{
		this.productName = null;
		setVersion(driver.getVersion());
		this.build = null;
		this.driverName = driver.getDriver();
	}

	private String cachedText = null;
	private final int[] parts = { 0, 0, 0, 0 };

	public void setParts(int[] newParts)
	{
		Arrays.fill(this.parts, 0);
		// newParts may be shorter than four, leaving the rest zero; more than four entries makes
		// arraycopy throw.
		System.arraycopy(newParts, 0, parts, 0, newParts.length);
		cachedText = null;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setVersion(String version)
	{
		Arrays.fill(this.parts, 0);
		this.versionText = version;
		String part;
		for (int index = 0; index < this.parts.length; index++)
		{
			// Reading stops at the first missing token, so parts beyond the version's dot count
			// stay zero.
			part = StringUtils.getToken((CharSequence) version, index, '.');
			if (part == null)
			{
				break;
			}
			this.parts[index] = parseNumber(part);
		}
		cachedText = null;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getProductName() {
		return productName;
	}

	public String getVersion() {
		return versionText;
	}

	public String getBuild() {
		return build;
	}

	public String getDriverName() {
		return driverName;
	}

	public int[] getParts()
	{
		return this.parts;
	}

	private static int parseNumber(CharSequence value)
	{
		if (value == null) return 0;
		char c;
		int total = 0;
		for (int index = 0; index < value.length(); index++)
		{
			c = value.charAt(index);
			// Any non-digit makes the whole token count as 0, so "5b" becomes 0.
			if (c < '0' || c > '9') return 0;
			total = (total * 10) + (c - '0');
		}
		return total;
	}

	@Override
	public String toString()
	{
		if (this.cachedText != null) return this.cachedText;

		if (this.parts == null) return this.versionText;

		// Trailing zero parts are dropped, but parts[0] is always printed, so all zeros gives "0".
		int v = 4;
		while (v > 0 && this.parts[v - 1] == 0)
		{
			v--;
		}
		final StringBuilder str = new StringBuilder().append(this.parts[0]);
		for (int x = 1; x < v; x++)
		{
			str.append('.').append(this.parts[x]);
		}
		this.cachedText = str.toString();
		return this.cachedText;
	}
}
