package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;

/**
 * String and JSON path helpers. JSON paths name fields separated by '/' or '.'; a numeric part
 * indexes an array.
 */
public class StringUtils {
	public static final Charset CHARSET = StandardCharsets.UTF_8;
	public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * @return the node at the path below the given node, or null if any part is missing
	 */
	public static JsonNode findNode(JsonNode node, String path) {
		if (node == null || path == null) {
			return null;
		}
		for (String part : path.split("[/.]")) {
			if (part.isEmpty()) {
				continue;
			}
			node = node.isArray() && isDigits(part) ? node.get(Integer.parseInt(part)) : node.get(part);
			if (node == null) {
				return null;
			}
		}
		return node;
	}

	public static JsonNode nodeAt(JsonNode node, String path) {
		return findNode(node, path);
	}

	/**
	 * Resolves a path from the node on top of the stack; a leading '/' starts from the bottom
	 * (the document root).
	 */
	public static JsonNode resolvePath(Stack<JsonNode> nodes, String path) {
		if (nodes.isEmpty()) {
			return null;
		}
		return findNode(path.startsWith("/") ? nodes.firstElement() : nodes.peek(), path);
	}

	/**
	 * @return the text of the node at the path, or null if it is missing or JSON null
	 */
	public static String getJsonValue(JsonNode node, String path) {
		return textOf(findNode(node, path), null);
	}

	/**
	 * @return the text of a value node, the JSON text of a container, or the default for null
	 */
	public static String textOf(JsonNode node, String defaultValue) {
		if (node == null || node.isNull()) {
			return defaultValue;
		}
		return node.isValueNode() ? node.asText() : node.toString();
	}

	/**
	 * Finds "name": value or name=value in plain text and returns the value, unquoted.
	 */
	public static String findValue(String text, String name) {
		if (text == null || name == null) {
			return null;
		}
		int at = text.indexOf('"' + name + '"');
		int start;
		if (at != -1) {
			start = text.indexOf(':', at + name.length() + 2) + 1;
		} else {
			at = text.indexOf(name + '=');
			while (at > 0 && (Character.isLetterOrDigit(text.charAt(at - 1)) || text.charAt(at - 1) == '_')) {
				at = text.indexOf(name + '=', at + 1);
			}
			if (at == -1) {
				return null;
			}
			start = at + name.length() + 1;
		}
		while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
			start++;
		}
		if (start < text.length() && text.charAt(start) == '"') {
			int end = text.indexOf('"', start + 1);
			return text.substring(start + 1, end == -1 ? text.length() : end);
		}
		int end = start;
		while (end < text.length() && ",}&\r\n".indexOf(text.charAt(end)) == -1) {
			end++;
		}
		return text.substring(start, end).trim();
	}

	public static String[] split(CharSequence text, char separator) {
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator) {
				parts.add(text.subSequence(start, i).toString());
				start = i + 1;
			}
		}
		parts.add(text.subSequence(start, text.length()).toString());
		return parts.toArray(new String[0]);
	}

	/**
	 * @return the index-th (0-based) part of the text split at the separator, or null
	 */
	public static String getToken(CharSequence text, int index, char separator) {
		String[] parts = split(text, separator);
		return index < parts.length ? parts[index] : null;
	}

	public static String splitPart(CharSequence text, int index, char separator) {
		return getToken(text, index, separator);
	}

	/**
	 * @return the position of the item in the separated list, or -1
	 */
	public static int indexOfItem(String list, String item, char separator) {
		if (list == null) {
			return -1;
		}
		String[] parts = split(list, separator);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().equals(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the leading integer of the text, or 0 when it has none
	 */
	public static int toInt(String s) {
		if (s == null) {
			return 0;
		}
		s = s.trim();
		int end = s.startsWith("-") ? 1 : 0;
		while (end < s.length() && Character.isDigit(s.charAt(end))) {
			end++;
		}
		try {
			return Integer.parseInt(s.substring(0, end));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return !s.isEmpty();
	}
}
