package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.profiles.jira;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.Paging;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.TextUtil;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.ServiceAdapter;

import java.util.LinkedHashSet;
import java.util.Set;

public class SelectFieldsBuilder
{
	/**
	 * Builds the "fields" query parameter from the columns of the select operation.
	 *
	 * The list of fields is populated from the selected columns of the select operation. Redundant fields are eliminated.
	 * If a column is not directly associated to a service field, but used as a parsed complex field attribute,
	 * the parent field is queried.
	 *
	 * Returns the "fields" query parameter or <i>null</i> if the service does not support it or no field is selected.
	 *
	 * @param statement The active statement.
	 * @return The "fields" query parameter.
	 */
	public static NameValuePair buildFieldsParam (SelectQuery statement)
	{
		ServiceAdapter adapter = (ServiceAdapter) statement.getContext().getAdapter();
		Paging paging = adapter.getPaging();
		// Without paging or a fields parameter name, no field list is sent and null is returned.
		String fieldsParam = (paging == null ? null : paging.getFieldsParamName());

		if (fieldsParam == null)
			return null;

		// This keeps the first-seen order while dropping duplicates, since several columns can map
		// to the same top-level field.
		Set<String> fields = new LinkedHashSet<>();

		for (int i = 0; i < statement.getColumnCount(); i++)
		{
			Column column = statement.getColumn(i);
			String field = column.getPath().join('/');
			// Only the top-level field is requested, with any leading "field/" skipped. For
			// example, "field/status/name" gives "status" and "key" gives "key".
			fields.add(TextUtil.getSegment((CharSequence) field, (field.startsWith("field/") ? 1 : 0), '/'));
		}

		StringBuilder sb = new StringBuilder();

		for (String field: fields)
		{
			if (sb.length() > 0)
				sb.append(',');

			sb.append(field);
		}

		if (sb.length() == 0)
			return null;

		return new BasicNameValuePair(fieldsParam, sb.toString());
	}
}
