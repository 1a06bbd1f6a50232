/*
 * Normalizes the DefaultBinarySize and DefaultVarcharSize properties after they are read. Each
 * value is parsed as a decimal number with an optional X suffix. If it cannot be parsed, or falls
 * outside (0, 100], the template's default is used instead. The result is written back as a plain
 * number followed by 'x', and property errors are rethrown wrapped in an ApiException.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyException;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyPostProcessor;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class BinarySizeDefaults implements PropertyPostProcessor {
	
	/**
	 * Shared instance; the class keeps no per-instance state.
	 */
	public static final BinarySizeDefaults INSTANCE = new BinarySizeDefaults();
	
	/**
	 * Accepts digits with an optional fraction and an optional 'X', 'x' or '×' suffix, so "2.5x"
	 * and "8" match but "x2" does not.
	 */
	private static final Pattern SIZE_PATTERN = Pattern.compile("([0-9]+(?:\\.[0-9]*)?)[Xx×]?");
	
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	@Override
	public void apply(FactoryAPI factoryAPI, PropertyContext context, PropertySet properties) {
		try {
			applyDefaultSize(properties, "DefaultBinarySize");
			applyDefaultSize(properties, "DefaultVarcharSize");
		}
		catch (PropertyException e) {
			throw ApiException.wrap(e);
		}
	}
	
	private static void applyDefaultSize(PropertySet properties, String propertyName) throws PropertyException {
		String value = properties.getString(propertyName);
		// The fallback comes from the property set's template, not from the current value.
		String default_value = properties.getTemplate().getProperty(propertyName).getValue().toString();
		BigDecimal megabytes;
		if (SIZE_PATTERN.matcher(value).matches()) {
			megabytes = parseSize(value);
		}
		else {
			megabytes = null;
		}
		// fall back to the template's default when the size is missing or outside (0, 100]
		if (megabytes == null || megabytes.compareTo(BigDecimal.ZERO) <= 0 || megabytes.compareTo(HUNDRED) > 0) {
			megabytes = parseSize(default_value);
		}
		// For example, "8X" parses to 8 and is stored as "8x", while "0" or "150" is replaced by
		// the template default.
		properties.setString(propertyName, megabytes.toPlainString() + 'x');
	}
	
	private static BigDecimal parseSize(String value) {
		try {
			// Only digit and dot characters are kept before parsing, which drops the suffix; text
			// that BigDecimal still rejects gives null.
			return new BigDecimal(StringUtils.retainChars(value, "0123456789."));
		}
		catch (NumberFormatException ex) {
			return null;
		}
	}
}
