/*
 * Holds one HTTP endpoint call: a name, method, body, label, query parameters, a response path and
 * a URI built from a URL string. That string may mark path parameters in braces. The constructor
 * calls parseUri, which finds the end of the scheme and authority. appendPathSegments then builds
 * two strings at once: a percent-encoded URI with each brace segment replaced by its value, and a
 * path template with that segment replaced by {key}. The key/value pairs collected along the way
 * fill pathParams. deriveName later turns the template, or the URI, into an underscore-separated
 * name.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import org.apache.http.NameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.HexDigits;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class EndpointRequest
{
	/**
	 * Keys for unnamed brace segments with no preceding segment are path_1, path_2 and so on.
	 */
	private static final String PATH_PREFIX = "path_";
	/**
	 * Matches names ending in .json, .xml or .csv in any case. deriveName strips that extension.
	 */
	private static Pattern FILE_EXTENSION_PATTERN = Pattern.compile(".*\\.(json|xml|csv)",
			Pattern.CASE_INSENSITIVE);

	private String name;
	private URI uri;
	private HttpMethod method;
	private String body;
	private String label;
	/**
	 * Set only when parseUri found at least one path parameter, otherwise null.
	 */
	private String pathTemplate;
	private Map<String, String> pathParams;
	private NameValuePair[] queryParams;
	private String responsePath;

	public EndpointRequest(String name, String url) throws URISyntaxException
	{
		this(name, url, HttpMethod.GET, null);
	}

	public EndpointRequest(String name, String url, HttpMethod method, String responsePath)
			throws URISyntaxException
	{
		this.name = name;
		this.method = method;
		this.responsePath = responsePath;
		pathParams = new HashMap<>();
		// A null url leaves uri and pathTemplate null.
		parseUri(url, pathParams);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public URI getUri()
	{
		return uri;
	}

	public void setUri(URI uri)
	{
		this.uri = uri;
	}

	public HttpMethod getMethod()
	{
		return method;
	}

	public void setMethod(HttpMethod method)
	{
		this.method = method;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	/** The path of the rows in the response (e.g. "data/items"), or null to find them. */
	public String getResponsePath()
	{
		return responsePath;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public Map<String, String> getPathParams()
	{
		return pathParams == null ? Collections.emptyMap() : pathParams;
	}

	public String getPathTemplate()
	{
		return this.pathTemplate == null ? uri.toString() : this.pathTemplate;
	}

	protected void parseUri(String url, Map<String, String> paramMap) throws URISyntaxException
	{
		if (url == null)
			return;
		if (paramMap == null)
			return;

		// Windows drive letter paths are turned into file URIs
		if (url.matches("^[a-zA-Z]:.*"))
			url = new File(url).toURI().toASCIIString();

		final int urlLen = url.length();
		// s lands on the second slash of "://", stays on the colon for other schemes, and is 0
		// when there is no colon.
		int s = findSchemeEnd(url, urlLen);
		int end = 0;
		StringBuilder sb = new StringBuilder(); // encoded URI
		StringBuilder sb2 = new StringBuilder(); // path with parameter placeholders

		if ((end = url.indexOf('/', s + 1)) == -1)
			end = urlLen;

		int qs = url.indexOf('?');
		if (qs == -1)
			qs = urlLen;

		sb.append(url.substring(0, end));
		sb2.append(url.substring(0, end));

		s = appendPathSegments(url, sb, sb2, paramMap, end, qs);

		// With parameters present, the text after the path is appended unencoded to both builders.
		if (!paramMap.isEmpty()) {
			if (s < urlLen) {
				sb.append(url.substring(s));
				sb2.append(url.substring(s));
			}

			try {
				uri = new URI(sb.toString());
				pathTemplate = sb2.toString();
			}
			catch (URISyntaxException e1) {
				throw ApiException.createWithCause((LogBuilder) null, e1, 9811, new Object[] { sb.toString() });
			}
		}
		else {
			try {
				uri = new URI(url);
			}
			catch (URISyntaxException e1) {
				// retry with query string and fragment URL-encoded
				String path = url;
				int qms = url.indexOf('?');
				// '#' is searched only from the first '?' onward.
				int qmp = url.indexOf('#', qms == -1 ? 0 : qms);
				String qs2 = "";
				String qp = "";
				// With neither '?' nor '#', the original exception is rethrown.
				if (qms == -1 && qmp == -1)
					throw e1;
				if (qms != -1) {
					path = url.substring(0, qms);
					qs2 = '?' + urlEncode(url.substring(qms + 1, qmp > -1 ? qmp : url.length()));
				}
				if (qmp != -1) {
					if (qms == -1)
						path = url.substring(0, qmp);
					qp = '#' + urlEncode(url.substring(qmp + 1));
				}
				uri = new URI(path + qs2 + qp);
			}
		}
	}

	private static String urlEncode(String str)
	{
		try {
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (UnsupportedEncodingException e1) {
			return str;
		}
	}

	private int findSchemeEnd(String url, final int urlLen) throws URISyntaxException
	{
		int s = url.indexOf(':');
		if (s == -1) {
			s = 0;
		}
		else {
			// A colon as the last character is rejected.
			if (urlLen < s + 2)
				throw new URISyntaxException("Invalid URI", url);
			if (url.charAt(s + 1) == '/' && url.charAt(s + 2) == '/')
				s += 2;
		}
		return s;
	}

	/**
	 * Appends the path segments to both builders. Segments of the form
	 * <code>{value}</code> or <code>{name:value}</code> are collected as path
	 * parameters.
	 * 
	 * @return position where the path ends
	 */
	private int appendPathSegments(String url, StringBuilder sb, StringBuilder sb2,
			Map<String, String> paramMap, int s, final int qs)
	{
		String lastSegment = null;
		int anonIdx = 1;

		// The loop stops at the slash just before the query, so a trailing empty segment is not
		// visited here.
		while (s < qs - 1) {
			int e;
			if ((e = url.indexOf('/', s + 1)) == -1 || e > qs)
				e = qs;
			String part = url.substring(s + 1, e);
			sb.append('/');
			sb2.append('/');
			// Only a segment whose only '{' comes first and whose first '}' comes last is a
			// parameter. "{id}" and "{issue:ABC-1}" qualify, "x{id}" does not.
			if (part.lastIndexOf('{') == 0 && part.indexOf('}') == part.length() - 1) {
				String k;
				String v;
				int nm = part.indexOf(':');
				if (nm == -1) {
					// An unnamed value takes the raw preceding segment as its key, so
					// "/issue/{ABC-1}" gives issue=ABC-1. anonIdx advances in either case.
					k = lastSegment == null ? PATH_PREFIX + anonIdx : lastSegment;
					anonIdx++;
					v = part.substring(1, part.length() - 1);
				}
				else {
					k = part.substring(1, nm);
					v = part.substring(nm + 1, part.length() - 1);
				}
				// A repeated key overwrites the earlier value.
				paramMap.put(k, v);
				appendEncoded(sb, v);
				sb2.append('{').append(k).append('}');
			}
			else {
				appendEncoded(sb, part);
				sb2.append(part);
			}

			s = e;
			lastSegment = part;
		}
		return s;
	}

	/**
	 * Lists the ASCII characters appendEncoded keeps as they are: letters, digits, "-._~", the
	 * sub-delimiters, ':', '@' and '/'.
	 */
	private static final boolean[] ALLOWED_CHARS = new boolean[128];

	static
	{
		Arrays.fill(ALLOWED_CHARS, false);
		for (int i = '0'; i <= '9'; i++)
			ALLOWED_CHARS[i] = true;
		for (int i = 'A'; i <= 'Z'; i++)
			ALLOWED_CHARS[i] = ALLOWED_CHARS[i + 'a' - 'A'] = true;
		ALLOWED_CHARS['.'] = true;
		ALLOWED_CHARS['-'] = true;
		ALLOWED_CHARS['_'] = true;
		ALLOWED_CHARS['~'] = true;
		ALLOWED_CHARS['!'] = true;
		ALLOWED_CHARS['$'] = true;
		ALLOWED_CHARS['&'] = true;
		ALLOWED_CHARS['\''] = true;
		ALLOWED_CHARS['('] = true;
		ALLOWED_CHARS[')'] = true;
		ALLOWED_CHARS['*'] = true;
		ALLOWED_CHARS['+'] = true;
		ALLOWED_CHARS[','] = true;
		ALLOWED_CHARS[';'] = true;
		ALLOWED_CHARS['='] = true;
		ALLOWED_CHARS[':'] = true;
		ALLOWED_CHARS['@'] = true;
		ALLOWED_CHARS['/'] = true;
	}

	private void appendEncoded(StringBuilder sb, CharSequence ch)
	{
		// Bytes are signed, so every non-ASCII byte is negative and gets encoded. The masks still
		// give the right hex digits, and a space (32) becomes '%' followed by 2 and 0.
		for (int b : ch.toString().getBytes(StringUtils.DEFAULT_CHARSET))
			if (b < 0 || b >= ALLOWED_CHARS.length || !ALLOWED_CHARS[b])
				sb.append('%').append(HexDigits.HEX_DIGITS[(b >> 4) & 0xF])
						.append(HexDigits.HEX_DIGITS[b & 0xF]);
			else
				sb.append((char) b);
	}

	public void setQueryParams(NameValuePair[] queryParams)
	{
		this.queryParams = queryParams;
	}

	public NameValuePair[] getQueryParams()
	{
		return queryParams;
	}

	public String deriveName()
	{
		String name = null;
		URI uri = null;
		try {
			uri = (pathTemplate == null) ? this.uri
					: new URI(pathTemplate.replaceAll("/\\{[^}]+\\}", ""));
		}
		catch (URISyntaxException e) {
			throw ApiException.wrap(e);
		}
		// With no scheme, or file or res, the file name is used, dropping the extension when its
		// dot lies after the second character and is not last. "data/issues.json" gives "issues".
		if (uri.getScheme() == null || uri.getScheme().equals("file")
				|| uri.getScheme().equals("res")) {
			File nameFile = new File(uri.getSchemeSpecificPart());
			name = nameFile.getName();
			int idx = name.lastIndexOf('.');
			int sep = name.lastIndexOf('/');
			if (idx > 1 && idx < name.length() - 1 && (sep == -1 || idx > sep))
				name = name.substring(sep + 1, idx);
		}
		else {
			// Otherwise "/rest/api/2/search" becomes "rest_api_2_search". A path with no letter,
			// such as "/2", becomes "URL_2".
			name = StringUtils.trim(uri.getPath(), '/');
			name = name.replace('/', '_');
			name = name.replace("{", "");
			if (!containsLetter(name))
				name = "URL_" + name;
		}

		if (FILE_EXTENSION_PATTERN.matcher(name).matches())
			name = name.substring(0, name.lastIndexOf('.'));
		// Any dots left become underscores.
		return name.replace('.', '_');
	}

	private static boolean containsLetter(String name)
	{
		for (int i = 0; i < name.length(); i++)
			if (Character.isLetter(name.charAt(i)))
				return true;
		return false;
	}

}
