package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

/**
 * What to do when an action rule matches a response.
 */
public enum ActionType {
	ERROR, WARNING, RETRY, IGNORE
}
