/*
 * Parses a connection string once, in the constructor, into canonical option values that
 * subclasses read through typed getters with defaults. The subclass supplies keyMap, which maps
 * each accepted spelling to a canonical key, and an error factory used for every failure.
 * PropertyTokenizer walks the text token by token, and the text of each token that is not
 * sensitive is rebuilt as the remainder.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException2;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyParseException;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyTokenizer;
import java.util.HashMap;
import java.util.Map;

public abstract class ConnectionOptionsBase {
	
	static String footprint = "$Revision$";

	/**
	 * Maps an accepted key to its canonical key. addKey maps a key to itself, addMapping adds an
	 * alias, and parsing fails on any key not found here.
	 */
	protected final HashMap<String,String> keyMap;

	private final String connectionString;
	private final HashMap<String, String> values;
	private final StringBuilder remainder = new StringBuilder();
	protected final ApiException error;

	/*
	 * Parses the connection string: keys are translated through keyMap, their values stored,
	 * and the text of every token that is not sensitive is kept as the remainder.
	 */
	protected ConnectionOptionsBase(HashMap<String,String> keyMap, String connectionString, ApiException error) throws ApiException2 {
		this.error=error;
		// A null string is parsed as empty, so the loop does not run and every getter returns its
		// default.
		if(connectionString == null) {
			connectionString = "";
		}
		this.keyMap=keyMap;
		this.connectionString = connectionString;
		values = new HashMap<String, String>();
		PropertyTokenizer tokenizer = new PropertyTokenizer(this.connectionString);
		int pos = tokenizer.getStart(); // get initial it pointer
		final int length = tokenizer.getLength();
		while (pos  < length) {
			boolean hide = false;
			int tokenLen = 0;
			try {
				// scanToken returns the length of the token starting at pos, and the key and value
				// it found are then read from the tokenizer.
				tokenLen = tokenizer.scanToken(pos);
			} catch (PropertyParseException e) {
				// A syntax error becomes error 9501 carrying the failing position.
				throw error.createException(e, 9501, new Object[]{Integer.valueOf(e.getPosition())});
			}
			String key = tokenizer.getKey();
			// Tokens with an empty key store nothing but are still copied to the remainder.
			if(key.length() != 0) {
				String translatedKey=keyMap.get(key);
				if(translatedKey==null)
					throw error.invalidOption(key);
				if(isRejected(translatedKey))
					throw error.invalidOption(key);
				hide=isSensitive(translatedKey);
				String value = tokenizer.getValue();
				// An empty value leaves any earlier value in place. Otherwise the last value wins,
				// so two aliases of one canonical key overwrite each other.
				if(value.length() != 0) {
					setValue(translatedKey, value);
				}
			}
			pos += tokenLen;
			if (!hide) {
				// pos has already moved past the token, so this copies exactly that token's text.
				remainder.append(connectionString.substring(pos-tokenLen, pos));
			}
		}
	}

	public String getRemainder() {
		return remainder.toString();
	}

	protected static void addKey(HashMap<String, String> keys, String key) {
		keys.put(key, key);
	}

	protected static void addMapping(HashMap<String, String> keys, String key1, String key2) {
		keys.put(key1,key2);
	}

	protected String getValueOrDefault(String searchKey, String defaultValue) {
		final String result = values.get(searchKey);
		if (result == null) return defaultValue;
		return result;
	}

	protected int getInt(String searchKey, int defaultValue) throws ApiException2 {
		final String strResult = values.get(searchKey);
		if (strResult == null) return defaultValue;

		try {
			return Integer.parseInt(strResult);
		} catch (NumberFormatException nfe) {
			throw (error.invalidOptionValue(searchKey));
		}
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so other text gives false
	 * rather than an error.
	 */
	protected Boolean getBoolean(String searchKey, Boolean defaultValue) {
		final String strResult = values.get(searchKey);
		if (strResult == null) return defaultValue;
		return Boolean.parseBoolean(strResult);
	}

	protected abstract void validate() throws ApiException2;

	void setValue(final String key, final String value) {
		if (values.get(key) != null) values.remove(key);
		values.put(key, value);
	}

	/**
	 * This is called from the base constructor, so an override runs before subclass field
	 * initialisers and should depend only on its argument.
	 */
	boolean isRejected(final String key) {
		return false;
	}

	protected boolean isSensitive(final String key) {
		return false;
	}

	public final String toOptionString() {
		StringBuilder builder = new StringBuilder();
		// Entries follow HashMap order, not input order.
		for(final Map.Entry<String,String> entry : values.entrySet()) {
			builder.append( (builder.length()==0 ? "" : ",") +
				entry.getKey() + "=" + (entry.getValue() == null ? "null" : '"' + entry.getValue() + '"'));
		}
		return builder.toString();
	}
}
