/*
 * Describes one connection option as a name, value, problem message and used flag, filled from the
 * parser's last parsed pair or from an exception. problemsToJson gathers the non-null problem
 * messages into a JSON object keyed by normalized option name.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props;

import com.ddtek.portal.api.IssueAPI;
import org.json.JSONObject;

import java.util.Map;

public class Issue implements IssueAPI {

	private final String name;
	private final String value;
	private final String problem;
	private final boolean used;

	/**
	 * Records only whether the option was used; value and problem stay null.
	 */
	public Issue(ConnectionStringParser parser, boolean used) {
		this.name = parser.getKey();
		this.used = used;
		this.value = null;
		this.problem = null;
	}

	public Issue(ConnectionStringParser parser, Exception e) {
		this.name = parser.getKey();
		this.value = parser.getValue();
		this.problem = e.getMessage();
		this.used = true;
	}

	/**
	 * For failures not tied to one option, so name and value are null and toString prints them as
	 * "null".
	 */
	public Issue(Exception e)
	{
		this.name = null;
		this.value = null;
		this.problem = e.getMessage();
		this.used = true;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getProblem() {
		return problem;
	}

	@Override
	public boolean isUsed() {
		return used;
	}

	@Override
	public String toString() {
		return name + "=" + value + " " + problem;
	}

	public static JSONObject problemsToJson(Map<String, IssueAPI> invalidOptions)
	{
		JSONObject problems = new JSONObject();
		for (Map.Entry<String, IssueAPI> entry : invalidOptions.entrySet()) {
			if (entry.getValue().getProblem() != null) {
				// Keys lose their dots and are lowercased, so "Login.Timeout" becomes
				// "logintimeout"; keys that normalize alike keep the last one put.
				problems.put(entry.getKey().replace(".", "").toLowerCase(), entry.getValue().getProblem());
			}
		}
		return problems;
	}

}
