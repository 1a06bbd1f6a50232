/*
 * Lists nine API kinds as plain enum constants, with no fields or behavior.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

public enum ApiType
{
	RESTY,
	ODATA2,
	ODATA4,
	DSO,
	SODA,
	GRAPHQL,
	OPENAPI,
	WSDL,
	JIRA
}
