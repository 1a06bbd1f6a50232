package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataAttribute;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataObject;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.AbstractSoapValueCodec;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.SoapAccessLevel;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Class that represents a field belonging to a RightNow SOAP object. It processes the following
 * field metadata attributes that are extracted independently for each field:
 * <pre>{@code
 *  usageOnCreate - insert access level
 *  usageOnDestroy - delete access level
 *  usageOnGet - read access level
 *  usageOnUpdate - update access level
 *  custom - custom field flag
 *  metaDataClasses
 *  metaDataAtributes
 *  qualified
 * }</pre>
 */
public class RightNowFieldMetadata extends MetaDataAttribute {
	/** Static revision flag */
	private static String revision = "$Revision$";

	/**
	 * SQL reserved words that must be quoted when they appear as a field name.
	 */
	private static final Set<String> reservedWords = new HashSet<>();

	static {
		// Filled once when the class loads. Entries must stay upper case, because getQuotedName
		// upper-cases the name part before the lookup.
		for(String word : new String[] {"ACTION", "ADD", "ALL", "ALTER", "ALWAYS",
										"AND", "AS", "AUTOINCREMENT", "BETWEEN", "CASE",
										"CHECK", "COLLATE", "COLUMN", "COMMIT",
										"CONSTRAINT", "CREATE", "CREATEDBY", "CROSS", "CURRENT",
										"CURRENT_DATE", "CURRENT_TIME",
										"CURRENT_TIMESTAMP", "DEFAULT", "DEFERRABLE", "DELETE",
										"DISTINCT", "DO", "DROP", "ELSE", "ESCAPE", "EXCEPT",
										"EXCLUDE", "EXISTS", "FILTER", "FIRST", "FOLLOWING",
										"FOREIGN", "FROM", "FULL", "GENERATED",
										"GLOB", "GROUP", "GROUPS", "HAVING", "IF", "IN", "INDEX",
										"INDEXED", "INNER", "INSERT", "INTERSECT", "INTO",
										"IS", "ISNULL", "JOIN", "LAST",
										"LEFT", "LIKE", "LIMIT", "NATURAL", "NO", "NOT", "NOTHING",
										"NOTNULL", "NULL", "NULLS", "ON", "OPERATIONAL", "OR", "ORDER",
										"OTHERS", "OUTER", "OVER", "PARTITION", "PRECEDING",
										"PRIMARY", "RANGE", "RECURSIVE", "REFERENCES",
										"REGEXP", "REINDEX", "RENAME", "REPORT", "RIGHT",
										"ROWS", "SELECT", "SET", "TABLE", "TEMPORARY",
										"THEN", "TIES", "TO", "TRANSACTION",
										"UNBOUNDED", "UNION", "UNIQUE", "UPDATE", "UPDATEDBY",
										"USE", "USING", "VALUES", "WHEN", "WHERE",
										"WINDOW", "WITH", "WITHOUT"
									   })
			reservedWords.add(word);
	}

	/** Internal value type resolver. */
	private AbstractSoapValueCodec valueFormatter;

	/** The data type of the field. */
	private int dataType;

	/** The usage of the field when creating an instance via insert statement. */
	private SoapAccessLevel usageOnCreate;

	/** The usage of the field when creating an instance via delete statement. */
	private SoapAccessLevel usageOnDestroy;

	/** The usage of the field when creating an instance via select statement. */
	private SoapAccessLevel usageOnGet;

	/** The usage of the field when creating an instance via update statement. */
	private SoapAccessLevel usageOnUpdate;

	/** The custom field flag. */
	private boolean custom;

	/**
	 * The metadata class names read from the comma separated metaDataClasses attribute.
	 */
	private LinkedList<String> metaDataClasses;

	/**
	 * The metadata attribute names read from the comma separated metaDataAtributes attribute.
	 */
	private LinkedList<String> metaDataAttributes;

	/** The qualified field flag. */
	private boolean qualified;

	/**
	 * Instantiates a new right now field metadata.
	 *
	 * @param parent the parent
	 * @param position the position
	 */
	protected RightNowFieldMetadata(@SuppressWarnings("preservefinal") MetaDataObject parent, int position) {
		super(parent, position);
	}

	/**
	 * Gets the data type.
	 *
	 * @return the data type
	 */
	@Override
	public int getDataType() {
		return dataType;
	}

	/**
	 * @param reader reader that parses the metadata document.
	 */
	@Override
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException {
		String textValue;

		// A missing usage attribute means ALLOWED. The same default applies to all four usages
		// below.
		textValue = reader.getAttributeValue("http://datadirect.com/cloud/native/rightnow", "usageOnCreate");
		usageOnCreate = (textValue == null) ? SoapAccessLevel.ALLOWED : SoapAccessLevel.fromString(textValue);

		textValue = reader.getAttributeValue("http://datadirect.com/cloud/native/rightnow", "usageOnDestroy");
		usageOnDestroy = (textValue == null) ? SoapAccessLevel.ALLOWED : SoapAccessLevel.fromString(textValue);

		textValue = reader.getAttributeValue("http://datadirect.com/cloud/native/rightnow", "usageOnGet");
		usageOnGet = (textValue == null) ? SoapAccessLevel.ALLOWED : SoapAccessLevel.fromString(textValue);

		textValue = reader.getAttributeValue("http://datadirect.com/cloud/native/rightnow", "usageOnUpdate");
		usageOnUpdate = (textValue == null) ? SoapAccessLevel.ALLOWED : SoapAccessLevel.fromString(textValue);

		// Both boolean flags default to false when the attribute is absent.
		custom = readBooleanAttribute(reader, "http://datadirect.com/cloud/native/rightnow", "custom", false);

		metaDataClasses = new LinkedList<>();
		// The list is rebuilt on every read, so a second read replaces earlier values. The text is
		// split on commas without trimming: "A,B" gives [A, B], "A, B" gives [A, " B"], and
		// trailing empty parts are dropped.
		textValue = reader.getAttributeValue("http://datadirect.com/cloud/native/rightnow", "metaDataClasses");
		if(textValue != null)
			metaDataClasses.addAll(Arrays.asList(textValue.split(",")));

		metaDataAttributes = new LinkedList<>();
		// The attribute name must keep the spelling metaDataAtributes to match the document.
		textValue = reader.getAttributeValue("http://datadirect.com/cloud/native/rightnow", "metaDataAtributes");
		if(textValue != null)
			metaDataAttributes.addAll(Arrays.asList(textValue.split(",")));

		qualified = readBooleanAttribute(reader, "http://datadirect.com/cloud/native/rightnow", "qualified", false);

		// Base attributes are read before the type is resolved, since dataType and the codec come
		// from the base type name and spec.
		super.readAttributes(reader);
		dataType = RightNowTypes.toDataType(getTypeName());
		valueFormatter = RightNowTypes.createCodec(getTypeSpec());
	}

	/**
	 * Gets the object's value formatter.
	 *
	 * @return the value formatter
	 */
	public AbstractSoapValueCodec getValueFormatter() {
		return valueFormatter;
	}

	/**
	 * Returns the usage of the field when creating an instance via insert statement.
	 *
	 * @return the add usage of the field
	 */
	public SoapAccessLevel getUsageOnCreate()  {
		return usageOnCreate;
	}

	/**
	 * Returns the usage of the field when creating an instance via delete statement.
	 *
	 * @return the erase usage of the field
	 */
	public SoapAccessLevel getUsageOnDestroy() {
		return usageOnDestroy;
	}

	/**
	 * Returns the usage of the field when creating an instance via select statement.
	 *
	 * @return the read usage of the field
	 */
	public SoapAccessLevel getUsageOnGet() {
		return usageOnGet;
	}

	/**
	 * Returns the usage of the field when creating an instance via update statement.
	 *
	 * @return the write usage of the field
	 */
	public SoapAccessLevel getUsageOnUpdate() {
		return usageOnUpdate;
	}

	/**
	 * Returns the custom field flag.
	 *
	 * @return the custom state of the field
	 */
	public boolean isCustom() {
		return custom;
	}


	/**
	 * Appends the SQL specific text representation of the provided value to the supplied
	 * string builder. The value must have an object type associated with
	 * this field.
	 *
	 * @param sql the sql
	 * @param value the value
	 * @throws SchemaException if the supplied value cannot be converted into SQL
	 * representation for some reason.
	 */
	public void appendValue(StringBuilder sql, Object value) throws SchemaException {
		// A null value is written as the SQL literal null and never reaches the codec.
		if(value == null)
			sql.append("null");
		else
			valueFormatter.appendValue(sql, value);
	}

	/**
	 * Returns a flag indicating whether this is a primary key field.
	 *
	 * @return true if it is a key, false otherwise.
	 */
	public boolean isPrimaryKey() {
		// Matches only the dotted key of the primary object. For example, primary object "Obj"
		// makes "Obj.ID" the key, and a bare "ID" does not match here.
		String objectName = ((RightNowObjectMetadata)getParent()).getPrimaryObject();
		return getName().equals(objectName + "." + "ID");
	}

	/**
	 * Returns a flag indicating whether this is a primary key field of a class
	 * that consists of multiple classes.
	 *
	 * @return true if it is a key, false otherwise.
	 */
	public boolean isObjectIdField() {
		// True only for a field named exactly "ID" on an object built from more than one metadata
		// class.
		return ((RightNowObjectMetadata)getParent()).hasMultipleClasses() && isIdField();
	}

	/**
	 * Checks if is id field.
	 *
	 * @return true, if is id field
	 */
	public boolean isIdField() {
		return getName().equals("ID");
	}

	/**
	 * Checks whether the last of the metadata classes is a named type.
	 *
	 * @return true, if the last metadata class is a named type
	 */
	public boolean endsWithMetaDataClass() {
		// Requires a non-empty class list, because LinkedList.getLast throws
		// NoSuchElementException when no metaDataClasses attribute was read.
		return RightNowTypes.isNamedType(metaDataClasses.getLast());
	}

	/**
	 * Gets the meta data classes.
	 *
	 * @return the meta data classes
	 */
	public LinkedList<String> getMetaDataClasses() {
		// Returns the internal list, so changes made by callers alter this field's metadata.
		return metaDataClasses;
	}

	/**
	 * Gets the meta data attributes.
	 *
	 * @return the meta data attributes
	 */
	public LinkedList<String> getMetaDataAttributes() {
		return metaDataAttributes;
	}

	/**
	 * Checks if is qualified.
	 *
	 * @return true, if is qualified
	 */
	public boolean isQualified() {
		return qualified;
	}

	/**
	 * Checks if this field is the system field.
	 *
	 * @return true, if is system field
	 */
	public boolean isSystemField() {
		// Names are compared exactly and case-sensitively.
		if (getName().equals("LookupName") || getName().equals("CreatedTime") || getName().equals("UpdatedTime") ||
				getName().equals("CreatedByAccount.ID") || getName().equals("UpdatedByAccount.ID")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the field name with its last part quoted in backticks when that part
	 * is a reserved word.
	 * @return String quotedName
	 */
	public String getQuotedName() {
		// Only the last dotted part is checked and quoted, case-insensitively. "Ref.Order" becomes
		// "Ref.`Order`", "order" becomes "`order`", and "Ref.Name" is returned unchanged.
		String names[] = name.split("\\.");
		String newName = names[names.length - 1];

		if (reservedWords.contains(newName.toUpperCase())) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < names.length - 1; i++) {
				sb.append(names[i]).append(".");
			}
			sb.append("`").append(newName).append("`");
			return sb.toString();
		} else {
			return name;
		}
	}
}
