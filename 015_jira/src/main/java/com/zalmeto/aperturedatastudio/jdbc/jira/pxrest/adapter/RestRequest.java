/*
 * Models a REST call on top of QueryRequest: an HTTP method, an optional raw body, optional extra
 * headers and per-column attribute values. Callers fill it through setHeader, setJsonBody,
 * addParameters and putAttribute. buildHttpRequest then creates the HttpClient request from the
 * base class's string form and the body. applyHeaders must be called separately to copy the stored
 * headers onto that request. The static decodeQuery helpers un-escape query strings, with special
 * handling for values wrapped in %00 markers, and copies share the body array but get their own
 * header and attribute containers.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.RawValue;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.HandlerConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.HexDigits;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.PreparedStatement;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RestRequest extends QueryRequest {

	private HttpMethod method;
	private byte[] body;
	private HeaderGroup headerGroup;
	/**
	 * Keyed by column; stays null until the first putAttribute or putAll.
	 */
	private Map<ColumnMetadata, Object> attributes;

	/**
	 * Copy constructor; headers and attributes are copied, the body is shared.
	 * @param other
	 */
	public RestRequest(RestRequest other) {
		super(other);
		this.method = other.method;
		this.body = other.body;
		if (other.headerGroup == null) {
			this.headerGroup = null;
		} else {
			this.headerGroup = new HeaderGroup();
			headerGroup.setHeaders(other.headerGroup.getAllHeaders());
		}
		if (other.attributes == null) {
			this.attributes = null;
		} else {
			// Shallow copy: the map is new, but its keys and values are the same objects.
			this.attributes = new HashMap<ColumnMetadata, Object>(other.attributes);
		}
	}

	public RestRequest(HttpMethod method, HandlerConfig config) {
		super(config);
		this.method = method;
		this.body = null;
		this.headerGroup = null;
	}

	public RestRequest(HttpMethod method, URI resourceUri) {
		super(resourceUri);
		this.method = method;
		this.body = null;
	}

	public RestRequest copy() {
		return new RestRequest(this);
	}

	public void setBodyText(CharSequence body) {
		this.body = body == null ? null : StringUtils.toBytes(body);
	}

	public void setBodyBytes(byte[] body) {
		this.body = body;
	}

	public boolean hasBody() {
		return (body != null);
	}

	public HttpMethod getMethod() {
		return method;
	}

	/**
	 * Headers stored by setHeader are not added here; call applyHeaders on the result.
	 */
	public HttpRequestBase buildHttpRequest() {
		if (body == null) {
			return method.createRequest(super.toString(), null);
		}
		return method.createRequest(super.toString(), new ByteArrayEntity(body));
	}

	@Override
	public String toString() {
		// A GET without a body prints just the URI. Otherwise the method prefixes the URI unless
		// it is GET, and the body follows on a new line, e.g. "POST <uri>" then the JSON text.
		if (method == HttpMethod.GET && body == null) {
			return super.toString();
		}
		StringBuilder sb = new StringBuilder();
		if (method != HttpMethod.GET) {
			sb.append(method.toString()).append(' ');
		}
		sb.append(super.toString());
		if (body != null) {
			sb.append('\n').append(new String(body, StringUtils.CHARSET));
		}
		return sb.toString();
	}

	/**
	 * Headers and attributes take no part in equality, and bodies are compared by content.
	 */
	public boolean equals(Object other) {
		if (super.equals(other) && other instanceof RestRequest) {
			RestRequest o = (RestRequest) other;
			return method == o.method && Arrays.equals(body, o.body);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// XOR of the base hash, the method hash and the body's content hash. This stays consistent
		// with equals because equal bodies have equal Arrays.hashCode values.
		int hash = super.hashCode() ^ method.hashCode();
		if (body != null) {
			hash ^= Arrays.hashCode(body);
		}
		return hash;
	}	
	
	/**
	 * Decodes a query string, un-escaping any URL-encoded values. 
	 * <P>'+' is decoded to a space and every valid %XX escape is decoded.
	 * An escaped null byte ("%00") marks a value that is decoded as a whole
	 * segment, unless the output already contains a '?'.</P>
	 */
	public static String decodeQuery(CharSequence qry) {
		StringBuilder out = new StringBuilder();

		char c = ' ';
		boolean needToChange = false;
		int i = 0;
		int len = qry.length();
		while (i < len) {
			c = qry.charAt(i);
			switch (c) {
			case '+':
				c = ' ';
				needToChange = true;
				break;
			case '%':
				if (i + 2 < len) {
					int char1 = HexDigits.hexValue(qry.charAt(i + 1));
					int char2 = HexDigits.hexValue(qry.charAt(i + 2));

					// A %00 marker; i now points at its second digit. If a later marker closes a
					// value, that value is appended through decodeSegment and both markers are
					// dropped. For example, "x=%00a%2Fb%00&y" becomes "x=a%2Fb&y", with i advanced
					// by the value length plus 4 so it lands on '&'. Without a closing marker a
					// NUL character is appended.
					if (char1 == 0 && char2 == 0) {
						i += 2;
						needToChange = true;

						// Don't bother handling '?' if the string already has one.
						if (out.indexOf("?") > -1) {
							i++;
							continue;
						}

						String nullTerminatedValue = null;
						if (i + 3 < len) {
							nullTerminatedValue = truncateAtNullMarker(qry.subSequence(i + 1, len).toString());
						}
						if (nullTerminatedValue != null) {
							i = i + nullTerminatedValue.length() + 4;
							out.append(decodeSegment(nullTerminatedValue));
							continue;
						}
						c = (char) 0; // This means a null byte has been included.
					} else if (char1 >= 0 && char2 >= 0) {
						c = (char) (char1 * 16 + char2);
						i += 2;
						needToChange = true;
					}

				}
				break;

			}

			out.append(c);
			i++;
		}

		// Returns the input as given when nothing was decoded.
		return (needToChange ? out : qry).toString();
	}

	/**
	 * Decodes a value; if it contains '/' or '?' it is decoded as a whole URI.
	 * If escaped slashes or question marks ('%2F' or '%3F', in either case)
	 * are present, the value is left escaped.
	 */
	private static String decodeSegment(String value) {
		try {
			if (value == null) {
				return value;
			} else if (value.indexOf('/') > -1 || value.indexOf('?') > -1) {	// contains path or query delimiters
				return HandlerConfig.decodeUri(value);
			} else if ((value.indexOf('%') > -1) && 
					!value.contains("%2F") && !value.contains("%2f") && 
					!value.contains("%3F") && !value.contains("%3f")) {		// %2F or %3F would confuse decoder - keep escaped
				// URLDecoder also turns '+' into a space. The Java platform always supports UTF-8,
				// so the catch below is not reached in practice.
				return URLDecoder.decode(value, "UTF-8");
			}
			return value;
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Returns the text before the first %00 marker that is directly followed by '/' or '?', or
	 * else before the last marker, or null if there is no marker. For example, "a%00/b%00" gives
	 * "a" and "a%2Fb%00&y" gives "a%2Fb".
	 */
	private static String truncateAtNullMarker(String urlEncoded) {
		final String nullMarker = "%00";
		int startIndex = nullMarker.length();

		if (urlEncoded == null ||
				urlEncoded.length() < startIndex ||
				!urlEncoded.contains(nullMarker)) {
			return null;
		}

		startIndex = urlEncoded.indexOf(nullMarker) + startIndex;

		while (startIndex < urlEncoded.length()) {
			final int i = urlEncoded.indexOf(nullMarker, startIndex);
			if (i == -1 || urlEncoded.charAt(startIndex) == '/' || urlEncoded.charAt(startIndex) == '?') {
				break;
			}
			startIndex = i + nullMarker.length();
		}

		return urlEncoded.substring(0, startIndex - nullMarker.length());
	}

	/**
	 * Returns the previous value for the column, or null.
	 */
	public Object putAttribute(ColumnMetadata column, Object value) {
		if (attributes == null) {
			attributes = new HashMap<ColumnMetadata, Object>();
		}
		return attributes.put(column, value);
	}

	public Object getAttribute(ColumnMetadata column) {
		return attributes == null ? null : attributes.get(column);
	}

	public Map<ColumnMetadata, Object> getAttributes() {
		return attributes;
	}

	/**
	 * Creates the map from other on first use; later calls overwrite existing keys.
	 */
	public void putAll(Map<ColumnMetadata, Object> other) {
		if (attributes == null) {
			attributes = new HashMap<ColumnMetadata, Object>(other);
		} else {
			attributes.putAll(other);
		}
	}

	/**
	 * HeaderGroup.updateHeader replaces the first header with the same name, ignoring case, or
	 * else adds it.
	 */
	public void setHeader(String key, String value) {
		if (headerGroup == null) {
			headerGroup = new HeaderGroup();
		}
		headerGroup.updateHeader(new BasicHeader(key, value));
	}

	/**
	 * setHeader on the HTTP request overrides any header of the same name already set there.
	 */
	public void applyHeaders(HttpRequestBase httpRequest) {
		if (headerGroup == null) {
			return;
		}
		for (Header header : headerGroup.getAllHeaders()) {
			httpRequest.setHeader(header);
		}
	}

	/**
	 * Only POST requests are changed; for any other method the call does nothing. New keys are
	 * merged into any existing body, which is parsed as a JSON object, and they overwrite fields
	 * with the same name. Strings are quoted and escaped, while other values are written verbatim
	 * through String.valueOf, so null becomes JSON null. For example, a=x"y and n=5 add "a":"x\"y"
	 * and "n":5.
	 */
	public void setJsonBody(Map<String, Object> children) {
		if ((HttpMethod.POST == getMethod())) {
			ObjectNode bodyNode = null;
			if (null == body) {
				bodyNode = StringUtils.MAPPER.createObjectNode();
			} else {
				try {
					bodyNode = (ObjectNode) StringUtils.MAPPER.readTree(body);
				} catch (IOException e) {
					throw ApiException.wrap(e);
				}
			}
			for (Map.Entry<String, Object> entry: children.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				StringBuilder valueJsonBuilder = new StringBuilder();
				if (value instanceof String) {
					valueJsonBuilder.append('"').append(JsonStringEncoder.getInstance().quoteAsString(value.toString())).append('"');
				} else {
					valueJsonBuilder.append(String.valueOf(value));
				}
				bodyNode.putRawValue(key, new RawValue(valueJsonBuilder.toString()));
			}
			setBodyBytes(PreparedStatement.serialize(bodyNode));			
		}
	}

	/**
	 * One leading '?' is stripped from each key, so "?limit" becomes "limit"; null values are
	 * passed on as null.
	 */
	public void addParameters(Map<String, Object> children) {
		String key;
		for (Map.Entry<String, Object> entry: children.entrySet()) {
			key = entry.getKey();
			if (key.startsWith("?")) {
				key = key.substring(1);
			}
			Object value = entry.getValue();
			addParameter(key, value == null ? null : value.toString());
		}
	}


	@Override
	public HandlerConfig duplicate() {
		return copy();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
