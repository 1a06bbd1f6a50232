package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request URL: a base and its query parameters, which can be read and replaced by name.
 * Parameter names and values are URL-encoded when the URL is written; commas are kept.
 */
public class UrlBuilder implements PageRequest {
	private final String base;
	private final Map<String, String> parameters = new LinkedHashMap<>();

	/**
	 * @param url a base URL, possibly with a query string whose parameters become settable
	 */
	public UrlBuilder(CharSequence url) {
		String s = url.toString();
		int q = s.indexOf('?');
		base = q == -1 ? s : s.substring(0, q);
		if (q != -1) {
			for (String pair : s.substring(q + 1).split("&")) {
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					parameters.put(decode(eq == -1 ? pair : pair.substring(0, eq)), eq == -1 ? "" : decode(pair.substring(eq + 1)));
				}
			}
		}
	}

	public UrlBuilder(UrlBuilder other) {
		base = other.base;
		parameters.putAll(other.parameters);
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * Sets a parameter; a null value removes it.
	 */
	public void setParameter(String name, String value) {
		if (value == null) {
			parameters.remove(name);
		} else {
			parameters.put(name, value);
		}
	}

	@Override
	public URI toUri() {
		return URI.create(toString());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(base);
		char sep = '?';
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			sb.append(sep).append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			sep = '&';
		}
		return sb.toString();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("%2C", ",");
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}
}
