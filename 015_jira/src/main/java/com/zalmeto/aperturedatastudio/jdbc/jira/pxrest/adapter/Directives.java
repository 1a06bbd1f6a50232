/*
 * Holds directive keyword strings as interface constants. Each is '#' followed by a lowercase
 * word, except the two parameter keys, which use mixed case. An implementing class such as
 * ColumnSpecParser uses them unqualified. ColumnSpecParser lowers only the spec's characters when
 * comparing, so a keyword must be lowercase to match there.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

public interface Directives
{
	String hostnameKey = "#hostname";
	String versionKey = "#version";
	String syntaxKey = "#syntax";
	String optionsKey = "#options";
	String routinesKey = "#routines";
	String httpKey = "#http";
	String codeKey = "#code";
	String actionKey = "#action";
	String operationKey = "#operation";
	String matchKey = "#match";
	String messageKey = "#message";
	String authenticationKey = "#authentication";
	String reauthenticationKey = "#reauthentication";
	String fixedDelayKey = "#fixeddelay";
	String descriptionKey = "#description";
	String renameKey = "#rename";
	String pathKey = "#path";
	String postKey = "#post";
	String sendOnlyUpdatedKey = "#sendonlyupdated";
	String chunkedKey = "#chunked";
	String headersKey = "#headers";
	String insertKey = "#insert";
	String updateKey = "#update";
	String deleteKey = "#delete";
	String omitWhenEmptyKey = "#omitwhenempty";
	String typeKey = "#type";
	String virtualKey = "#virtual";
	String defaultKey = "#default";
	String mandatoryKey = "#mandatory";
	String uniqueKey = "#unique";
	String headerKey = "#header";
	String extractKey = "#extract";
	/**
	 * These four are the column flags parseSpec reads after the first comma. formatSpec writes
	 * #key or #notnull.
	 */
	String keyKey = "#key";
	String notNullKey = "#notnull";
	String nonNullKey = "#nonnull";
	String readOnlyKey = "#readonly";
	String remarkKey = "#remark";
	String postParameterKey = "#postParameter";
	String queryParameterKey = "#queryParameter";
}
