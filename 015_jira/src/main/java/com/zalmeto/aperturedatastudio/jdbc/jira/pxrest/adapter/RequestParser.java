/*
 * A text node must itself be an auth expression, meaning it starts with HEADER or PARAM. An array
 * is read in order: header lines and an object body accumulate until a GET or POST line closes
 * them into one request, while auth expressions are collected separately. Any other node throws
 * ApiException 9823.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an auth setting, given either as one text expression or as an array of lines, into an
 * AuthDefinition.
 */
public class RequestParser {

	protected enum LineKind {
		REQUEST_HEADER,
		REQUEST_BODY,
		REQUEST_URL,
		AUTH_EXPRESSION
	}

	public AuthDefinition parseNode(JsonNode root) {
		if (root == null) {
			throw new IllegalArgumentException("Input cannot be null");
		}
		if (root.isTextual()) {
			return parseExpression(root.asText());
		}
		if (root.isArray()) {
			return parseArray((ArrayNode) root);
		}
		throw ApiException.create(9823, new Object[] { root });
	}
	
	public AuthDefinition parseExpression(String authString) {
		if (authString == null || !isAuthExpression(authString)) {
			throw ApiException.create(9823, new Object[] { authString });
		}
		return new AuthDefinition(authString);
	}
	
	public AuthDefinition parseArray(ArrayNode authNodes) {
		if (authNodes == null || authNodes.size() == 0) {
			throw ApiException.create(9823, new Object[] { authNodes });
		}
		List<AuthDefinition.AuthRequest> requests = new ArrayList<>();
		List<String> authExpressions = new ArrayList<>();
		JsonNode requestBody = null;
		List<String> requestHeaders = new ArrayList<>();
		for (JsonNode node : authNodes) {
			switch(classify(node)) {
				case AUTH_EXPRESSION:
					authExpressions.add(node.asText());
					break;
				case REQUEST_BODY:
					requestBody = node;
					break;
				case REQUEST_URL:
					// Headers and the body seen since the previous URL line belong to this
					// request. For example, ["a=1", {…}, "POST /token", "HEADER x"] gives one
					// request carrying a=1 and the body, plus one expression.
					requests.add(new AuthDefinition.AuthRequest(node.asText(), requestHeaders, requestBody));
					requestBody = null;
					requestHeaders.clear();
					break;
				case REQUEST_HEADER:
					requestHeaders.add(node.asText());
					break;
			}
		}
		// Header and body lines after the last URL line are not used in the result.
		return new AuthDefinition(requests, authExpressions);
	}
	
	/**
	 * Order matters: auth prefixes are tested first, so "HEADER a=b" counts as an expression, not
	 * a header line. Nulls, nested arrays, numbers and unmatched text throw.
	 */
	protected LineKind classify(JsonNode node) {
		if (node != null) {
			if (!node.isArray()) {
				if (node.isObject()) { // request body
					return LineKind.REQUEST_BODY;
				}
				if (node.isTextual()) {
					// The trimmed text is used only to classify the line; the stored value is the
					// untrimmed node text.
					String text = node.asText().trim();
					if (isAuthExpression(text)) {
						return LineKind.AUTH_EXPRESSION;
					}
					if (text.startsWith("GET")) {
						return LineKind.REQUEST_URL;
					}
					if (text.startsWith("POST")) {
						return LineKind.REQUEST_URL;
					}
					if (text.contains("=")) {
						return LineKind.REQUEST_HEADER;
					}
				}
			}
		}
		throw ApiException.create(9823, new Object[] { node });
	}

	protected boolean isAuthExpression(String text) {
		// The prefix test is case-sensitive, and parseExpression applies it to the string without
		// trimming.
		return text.startsWith("HEADER") || text.startsWith("PARAM");
	}	

}
