/*
 * Fetches the Jira field list from /rest/api/2/field through the API context, keeps only entries
 * flagged custom, and writes one JSON object that maps each custom field to a column type string
 * or to a nested object of attribute types. setApiContext must run before writeFieldSchema, which
 * uses the stored context to build the URL, run the request, log and read the response body. Keys
 * and types are derived in a single pass over the response, and the mapper writes the finished
 * object at the end.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.profiles.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.client.methods.HttpGet;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiContextAware;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.FieldSchemaProvider;

import java.io.Writer;
import java.util.logging.Level;

public class CustomFieldSchemaWriter implements ApiContextAware, FieldSchemaProvider
{
	/**
	 * Set by setApiContext and null until then, so writeFieldSchema called earlier fails with
	 * NullPointerException.
	 */
	private ApiContext apiContext;

	@Override
	public void setApiContext (ApiContext apiContext)
	{
		this.apiContext = apiContext;
	}

	@Override
	public void writeFieldSchema (Writer writer) throws Exception
	{
		final String uri = apiContext.buildUrl("/rest/api/2/field");
		final HttpGet httpRequest = new HttpGet(uri);
		final ApiResponse httpResponse = apiContext.execute(httpRequest);

		final ObjectMapper mapper = new ObjectMapper();
		final ObjectNode objectSchema = mapper.createObjectNode();
		// Template for option values; each use takes a deepCopy, so adding "child" for
		// option-with-child fields never alters the template or another field's entry.
		final ObjectNode optionObjectSchema = mapper.createObjectNode();

		optionObjectSchema.put("self", "VarChar(1023)");
		optionObjectSchema.put("value", "VarChar");
		optionObjectSchema.put("id", "BigInt");

		for (JsonNode field: httpResponse.getBody())
		{
			// A missing custom flag reads as false, so such entries are skipped too.
			if (!field.path("custom").asBoolean())
				continue;

			JsonNode fieldSchema = field.path("schema");

			// id and name are read with get, so an entry lacking either throws
			// NullPointerException; the schema parts use path, which turns a missing value into an
			// empty string.
			String id = field.get("id").asText();
			String name = field.get("name").asText();
			String type = fieldSchema.path("type").asText();
			String items = fieldSchema.path("items").asText();
			String custom = fieldSchema.path("custom").asText();

			// The diagnostic line is built only when FINE is enabled, and empty name, items and
			// custom parts are left out of it.
			if (apiContext.isLoggable(Level.FINE))
			{
				StringBuilder sb = new StringBuilder();
				sb.append("[id=").append(id).append(']');

				if (!name.isEmpty())
					sb.append("[name=").append(name).append(']');

				sb.append("[type=").append(type).append(']');

				if (!items.isEmpty())
					sb.append("[items=").append(items).append(']');

				if (!custom.isEmpty())
					sb.append("[custom=").append(custom).append(']');

				apiContext.log(Level.FINE, sb.toString());
			}

			// The key is the id, plus <name> when named, plus [] for arrays: id cf1 named Team, of
			// type array with items option, gives cf1<Team>[] mapped to a copy of the option
			// schema.
			String fieldLabel = id;

			if (!name.isEmpty())
				fieldLabel += '<' + name + '>';

			if (type.equals("array"))
			{
				// The element type replaces array so the branches below choose the mapping by item
				// type.
				type = items;
				fieldLabel += "[]";
			}

			// Sprint fields are keyed by id with a fixed <IssueSprints>[] suffix, ignoring the
			// name, and each attribute becomes an object holding a #type entry.
			if (custom.equals("com.pyxis.greenhopper.jira:gh-sprint"))
			{
				ObjectNode issueSprintsSchema = mapper.createObjectNode();
				objectSchema.set(id + "<IssueSprints>[]", issueSprintsSchema);
				putFieldAttributes(mapper, issueSprintsSchema, "id", "#type:BigInt");
				putFieldAttributes(mapper, issueSprintsSchema, "state", "#type:VarChar(32)");
				putFieldAttributes(mapper, issueSprintsSchema, "name", "#type:VarChar");
				putFieldAttributes(mapper, issueSprintsSchema, "startDate", "#type:Timestamp(3)");
				putFieldAttributes(mapper, issueSprintsSchema, "endDate", "#type:Timestamp(3)");
				putFieldAttributes(mapper, issueSprintsSchema, "completeDate", "#type:Timestamp(3)");
				putFieldAttributes(mapper, issueSprintsSchema, "originBoardId", "#type:BigInt");
				putFieldAttributes(mapper, issueSprintsSchema, "goal", "#type:VarChar(1023)");
			}
			else if (type.equals("string"))
			{
				if (custom.equals("com.atlassian.jira.plugin.system.customfieldtypes:url"))
					objectSchema.put(fieldLabel, "VarChar(1023)");
				else if (custom.equals("com.atlassian.jira.plugin.system.customfieldtypes:textarea"))
					objectSchema.put(fieldLabel, "LongVarChar");
				else if (custom.equals("com.atlassian.teams:rm-teams-custom-field-team"))
				{
					ObjectNode fieldAttributes = mapper.createObjectNode();
					fieldAttributes.put("id", "BigInt");
					fieldAttributes.put("title", "VarChar");
					fieldAttributes.put("isShared", "Boolean");

					objectSchema.set(fieldLabel, fieldAttributes);
				}
				else if (custom.equals("com.atlassian.jpo:jpo-custom-field-parent"))
				{
					ObjectNode fieldAttributes = mapper.createObjectNode();
					fieldAttributes.put("hasEpicLinkFieldDependency", "Boolean");
					fieldAttributes.put("showField", "Boolean");

					ObjectNode nonEditableReason = mapper.createObjectNode();
					nonEditableReason.put("reason", "VarChar");
					nonEditableReason.put("message", "VarChar(1023)");

					fieldAttributes.set("nonEditableReason", nonEditableReason);
					objectSchema.set(fieldLabel, fieldAttributes);
				}
				else
					objectSchema.put(fieldLabel, "VarChar");
			}
			else if (type.equals("datetime"))
				objectSchema.put(fieldLabel, "Timestamp(3)");
			else if (type.equals("number"))
			{
				if (custom.equals("com.atlassian.jira.plugin.system.customfieldtypes:float"))
					objectSchema.put(fieldLabel, "Double");
				else
					objectSchema.put(fieldLabel, "BigInt");
			}
			else if (type.equals("option"))
				objectSchema.set(fieldLabel, optionObjectSchema.deepCopy());
			else if (type.equals("option-with-child"))
			{
				// Parent and child get separate copies of the option template.
				ObjectNode fieldAttributes = optionObjectSchema.deepCopy();
				fieldAttributes.set("child", optionObjectSchema.deepCopy());
				objectSchema.set(fieldLabel, fieldAttributes);
			}
			else
				objectSchema.put(fieldLabel, "json");
		}

		mapper.writeValue(writer, objectSchema);
	}

	/**
	 * Adds field to schemaNode as an object whose entries come from key:value strings split at the
	 * first colon, so #type:Timestamp(3) becomes {"#type":"Timestamp(3)"}; an attribute without a
	 * colon makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	private static void putFieldAttributes (ObjectMapper mapper, ObjectNode schemaNode, String field, String... attributes)
	{
		ObjectNode fieldAttributes = mapper.createObjectNode();
		schemaNode.set(field, fieldAttributes);

		for (String attribute: attributes)
		{
			int i = attribute.indexOf(':');
			fieldAttributes.put(attribute.substring(0, i), attribute.substring(i + 1));
		}
	}
}
