package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner;

import com.fasterxml.jackson.databind.node.JsonNodeType;
import org.apache.http.NameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ParameterUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaElement;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.ComplexColumn;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.MetaColumn;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.ProfileNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestTable;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A profile node's shape and type come either from scanned values through the classify and record
 * methods, or from existing column metadata through the RestTable constructor.
 */
public class ScanNode implements ProfileNode {

	/**
	 * Minimum default NUMERIC precision.
	 */
	private static final int DEFAULT_NUMERIC_PRECISION = 10;

	/**
	 * Minimum default NUMERIC scale.
	 */
	private static final int DEFAULT_NUMERIC_SCALE = 10;

	/**
	 * Minimum default TIME(precision).
	 */
	private static final int DEFAULT_TIME_PRECISION = 7;

	/**
	 * Used for capturing invalid value types to determine a reason why a column value is invalid.
	 */
	private enum ValueKind {

		/**
		 * JSON object.
		 */
		OBJECT,

		/**
		 * ARRAY.
		 */
		ARRAY,

		/**
		 * NULL.
		 */
		NULL,

		/**
		 * BOOLEAN.
		 */
		BOOLEAN,

		/**
		 * Unquoted.
		 */
		UNQUOTED,

		/**
		 * True.
		 */
		TRUE,

		/**
		 * False.
		 */
		FALSE,

		/**
		 * Binary.
		 */
		BINARY,

		/**
		 * Empty.
		 */
		EMPTY,

		/**
		 * Too big.
		 */
		TOOBIG,

		/**
		 * Duplicate.
		 */
		DUPLICATE,

		/**
		 * Spliced.
		 */
		SPLICED,

		/**
		 * Decimal.
		 */
		DECIMAL,

		/**
		 * Date.
		 */
		DATE,

		/**
		 * Time.
		 */
		TIME,

		/**
		 * Timestamp.
		 */
		TIMESTAMP,

		/**
		 * Paging param.
		 */
		PAGINGPARAM,

		/**
		 * Other.
		 */
		OTHER

	}

	/**
	 * These are matched case-insensitively against both values and node names in recordDistinct,
	 * and against the array element's property names in hasPagingKeyword.
	 */
	private static final String[] PAGING_KEYWORDS = {
		"limit",
		"offset",
		"next",
		"count",
		"page",
		"nextpage",
		"token",
		"total",
		"startat",
		"endat",
		"pagenumber",
		"cursor"
	};

	/**
	 * These are matched like the paging keywords, but a match marks the node OTHER.
	 */
	private static final String[] OTHER_KEYWORDS = {
		"meta", "metadata", "type", "description", "information", "date", "time", "timezone"
	};

	/**
	 * Name of the property this node represents.
	 */
	private final String name;

	/**
	 * Value of the property (shown in virtual column creation context).
	 */
	private final String value;

	/**
	 * Scan settings.
	 */
	private final ScanSettings scanSettings;

	/**
	 * Parent node.
	 */
	private final ScanNode parent;

	/**
	 * Fixed type (for virtual columns).
	 */
	private DataType type = DataType.Null;

	/**
	 * Sample value (for virtual columns).
	 */
	private String sampleValue;

	/**
	 * Virtual flag.
	 */
	private boolean virtual = false;

	/**
	 * Chunked flag.
	 */
	private boolean chunked;

	/**
	 * This is reported by isQuoted and set only by addLeafField.
	 */
	private boolean quoted = false;

	/* Statistics. */

	/**
	 * Tally of NULL occurrences of this node.
	 */
	private int nullCount;

	/**
	 * Tally of EMPTY occurrences of this node.
	 */
	private int emptyCount;

	/**
	 * Tally of ARRAYs as this node's value.
	 */
	private int arrayCount;

	/**
	 * Tally of OBJECTs as this node's value.
	 */
	private int objectCount;

	/**
	 * Tally of BOOLEANs as this node's value.
	 */
	private int boolCount;

	/**
	 * Tally of DATE type values as this node's value.
	 */
	private int dateCount;

	/** Tally of TIME type values as this node's value. */
	private int timeCount;
	/** Max precision of TIME type values as this node's value. */
	private int timePrecision;
	/** Tally of TIME type values with time zone as this node's value. */
	private int timeZoneCount;
	/** Tally of TIMESTAMP type values as this node's value. */
	private int timestampCount;
	/** Max precision of TIMESTAMP type values as this node's value. */
	private int timestampPrecision;
	/** Tally of TIMESTAMP type values with time zone as this node's value. */
	private int timestampZoneCount;

	/** Tally of GUID type values as this node's value. */
	private int guidCount;

	/** Tally of BINARY type values as this node's value. */
	private int binaryCount;
	/** Min length of BINARY type values as this node's value. */
	private int minBinaryLength = Integer.MAX_VALUE;
	/** Max length of BINARY type values as this node's value. */
	private int maxBinaryLength;

	/** Tally of STRING values as this node's value. */
	private int stringCount;
	/** Min length of STRING values as this node's value. */
	private int minStringLength = Integer.MAX_VALUE;
	/** Max length of STRING values as this node's value. */
	private int maxStringLength;

	/** Tally of INT values as this node's value. */
	private int intCount;
	/** Tally of LONG values as this node's value. */
	private int longCount;
	/** Tally of DOUBLE values as this node's value. */
	private int doubleCount;
	/** Tally of NUMBER values as this node's value (formatted with '.'). */
	private int numberCount;
	/** Max (significant) precision of numeric values. */
	private int precision;
	/** Max decimal places of numeric values. */
	private int scale;

	/* Nested. */

	/** Array element node. */
	private ScanNode arrayElement;
	/** Min array size. */
	private int minArrayLength = Integer.MAX_VALUE;
	/** Max array size. */
	private int maxArrayLength;

	/* Map. */

	/** Map key node. */
	private ScanNode keyNode;
	/** Map value node. */
	private ScanNode valueNode;

	/* Object. */

	/** Children (null when scalar or array). */
	private Map<String, ScanNode> children;

	/**
	 * Maintained to reduce unnecessary memory consumption and processing for values where no duplicates are possible.
	 */
	private boolean noDups = true;

	/** @see #isValid() */
	private ValueKind failure = null;

	/**
	 * When null, then it is not necessary to deal additional rows' values in first row.
	 * <p>
	 * When non-null, this is the list of values found in offered rows, until duplicate is detected, so duplicates are not saved therefore further uniqueness test is not required if a duplicate is encountered when adding
	 * further rows.
	 */
	private Set<String> distinctValues = null;

	/**
	 * Creates a root node.
	 *
	 * @param name
	 *        the property name.
	 * @param scanSettings
	 *        the scan settings.
	 */
	ScanNode(final String name, final ScanSettings scanSettings) {
		// The value is null here, so getValue falls back to the name.
		this.parent = null;
		this.scanSettings = scanSettings;
		this.name = name == null ? "" : name;
		this.value = null;
	}

	/**
	 * Creates a node for the value of a named property under an object parent.
	 *
	 * @param name
	 *        the property name.
	 * @param parent
	 *        the parent object node.
	 */
	ScanNode(final String name, final ScanNode parent) {
		this.parent = parent;
		this.scanSettings = parent.scanSettings;
		this.name = name == null ? "" : name;
		// A child's value defaults to its name.
		this.value = this.name;
	}

	/**
	 * Creates a node for the value of a named property under an object parent.
	 *
	 * @param name
	 *        the property name.
	 * @param value
	 *        the property value.
	 * @param parent
	 *        the parent object node.
	 */
	ScanNode(final String name, final String value, final ScanNode parent) {
		this.parent = parent;
		this.scanSettings = parent.scanSettings;
		this.name = name == null ? "" : name;
		// A null value falls back to the name.
		this.value = value == null ? this.name : value;
	}

	/**
	 * Creates an object node for a REST resource.
	 *
	 * @param table
	 *        the REST resource.
	 * @param scanSettings
	 *        the scan settings.
	 */
	ScanNode(final RestTable table, final ScanSettings scanSettings) {
		this.parent = null;
		this.scanSettings = scanSettings;
		this.name = "";
		this.value = null;

		// The children map exists only when the table reports fields, so getColumns must be empty
		// whenever getFieldCount is 0.
		if (table.getFieldCount() > 0) {
			this.children = new LinkedHashMap<>(); // Avoid creation for scalar
		}

		for (final MetaElement child : table.getColumns()) {
			final ScanNode grandChild;
			if (child.isColumn()) {
				grandChild = new ScanNode((MetaColumn) child, this);
			} else {
				grandChild = new ScanNode((ComplexColumn) child, this);
			}

			this.children.put(grandChild.name, grandChild);
		}
	}

	/**
	 * Creates a node from a nested column.
	 *
	 * @param nested
	 *        the nested structure.
	 * @param parent
	 *        the parent node.
	 */
	private ScanNode(final ComplexColumn nested, final ScanNode parent) {
		this.parent = parent;
		this.scanSettings = parent.scanSettings;
		this.name = nested.isAnonymous() ? "" : nested.getName();
		this.value = null;

		switch (nested.kind) {
		case LIST:
			this.type = DataType.List;
			// A minimum of Integer.MAX_VALUE means the column recorded no range, so its single
			// array length is used for both bounds. Either way the node then reports isArray.
			if (nested.getMinArrayLength() == Integer.MAX_VALUE) {
				this.minArrayLength = nested.getArrayLength();
				this.maxArrayLength = nested.getArrayLength();
			} else {
				this.minArrayLength = nested.getMinArrayLength();
				this.maxArrayLength = nested.getMaxArrayLength();
			}

			this.arrayCount = nested.getArrayCount();
			this.arrayElement = buildChild(nested.getChild(0));
			break;
		case MAP:
			this.type = DataType.Map;
			this.keyNode = buildChild(nested.getChild(0));
			this.valueNode = buildChild(nested.getChild(1));
			this.children = new LinkedHashMap<>();
			// The child under the value element's name is a separate instance from valueNode; the
			// two are not shared.
			this.children.put(nested.getChild(1).getName(), buildChild(nested.getChild(1)));
			break;
		case UDT:
			this.type = DataType.UDT;
			this.children = new LinkedHashMap<>();
			this.objectCount = nested.getObjectCount();
			for (final MetaElement child : nested.getFields()) {
				this.children.put(child.getName(), buildChild(child));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Creates a node from a scalar column.
	 *
	 * @param column
	 *        the public profile.
	 * @param parent
	 *        the parent node.
	 */
	private ScanNode(final MetaColumn column, final ScanNode parent) {
		this.parent = parent;
		this.scanSettings = parent.scanSettings;
		this.name = column.isAnonymous() ? "" : column.getName();
		this.value = null;

		this.type = column.getColumnType().getDataType();

		tallyColumn(column);
	}

	/**
	 * Adds the column's type to the tallies of this node.
	 *
	 * @param col
	 *        the column.
	 */
	private void tallyColumn(final MetaColumn col) {
		// Variable-length types record a maximum scaled down by the settings divisor and a minimum
		// of 0; fixed Char and Binary use the exact length for both. For example, VarChar(1000)
		// with a divisor of 4 gives a maximum of 250. Precision and scale are assigned, not maxed,
		// because this runs once per constructed node.
		switch (col.getColumnType().getDataType()) { // TODO: Revisit ALL adjacent cases - use fall thru indentation instead?
		case Null:
			this.nullCount++;
			break;
		case Boolean:
			this.boolCount++;
			break;
		case Integer:
			this.intCount++;
			break;
		case SmallInt:
			this.intCount++;
			break;
		case TinyInt:
			this.intCount++;
			break;
		case BigInt:
			this.longCount++;
			break;
		case Double:
			this.doubleCount++;
			this.precision = col.getPrecision();
			this.scale = col.getScale();
			break;
		case Float:
			this.doubleCount++;
			this.precision = col.getPrecision();
			this.scale = col.getScale();
			break;
		case Real:
			this.doubleCount++;
			this.precision = col.getPrecision();
			this.scale = col.getScale();
			break;
		case Numeric:
			this.numberCount++;
			this.precision = col.getPrecision();
			this.scale = col.getScale();
			break;
		case Decimal:
			this.numberCount++;
			this.precision = col.getPrecision();
			this.scale = col.getScale();
			break;
		case VarCharIgnoreCase:
			this.stringCount++;
			this.minStringLength = 0;
			this.maxStringLength = (int) (col.getLength() / this.scanSettings.stringLengthDivisor);
			break;
		case Char:
			this.stringCount++;
			this.minStringLength = col.getLength();
			this.maxStringLength = col.getLength();
			break;
		case VarChar:
			this.stringCount++;
			this.minStringLength = 0;
			this.maxStringLength = (int) (col.getLength() / this.scanSettings.stringLengthDivisor);
			break;
		case NVarChar:
			this.stringCount++;
			this.minStringLength = 0;
			this.maxStringLength = (int) (col.getLength() / this.scanSettings.stringLengthDivisor);
			break;
		case LongVarChar:
			this.stringCount++;
			this.minStringLength = 0;
			this.maxStringLength = (int) (col.getLength() / this.scanSettings.stringLengthDivisor);
			break;
		case Clob:
			this.stringCount++;
			this.minStringLength = 0;
			this.maxStringLength = (int) (col.getLength() / this.scanSettings.stringLengthDivisor);
			break;
		case GUID:
			this.guidCount++;
			break;
		case Bit:
			this.binaryCount++;
			this.minBinaryLength = 0;
			this.maxBinaryLength = (int) (col.getLength() / this.scanSettings.binaryLengthDivisor);
			break;
		case Binary:
			this.binaryCount++;
			this.minBinaryLength = col.getLength();
			this.maxBinaryLength = col.getLength();
			break;
		case VarBinary:
			this.binaryCount++;
			this.minBinaryLength = 0;
			this.maxBinaryLength = (int) (col.getLength() / this.scanSettings.binaryLengthDivisor);
			break;
		case LongVarBinary:
			this.binaryCount++;
			this.minBinaryLength = 0;
			this.maxBinaryLength = (int) (col.getLength() / this.scanSettings.binaryLengthDivisor);
			break;
		case Blob:
			this.binaryCount++;
			this.minBinaryLength = 0;
			this.maxBinaryLength = (int) (col.getLength() / this.scanSettings.binaryLengthDivisor);
			break;
		case Date:
			this.dateCount++;
			break;
		case Time:
			this.timeCount++;
			this.timePrecision = col.getScale();
			break;
		case TimeWithTimeZone:
			this.timeCount++;
			this.timeZoneCount++;
			this.timePrecision = col.getScale();
			break;
		case Timestamp:
			this.timestampCount++;
			this.timestampPrecision = col.getScale();
			break;
		case TimestampWithTimeZone:
			this.timestampCount++;
			this.timestampPrecision = col.getScale();
			this.timestampZoneCount++;
			break;
		default:
			break;
		}
	}

	/**
	 * Build nested structures.
	 *
	 * @param element
	 *        the nested element.
	 * @return the ScanNode.
	 */
	private ScanNode buildChild(final MetaElement element) {
		if (element.isColumn()) {
			return new ScanNode((MetaColumn) element, this);
		} else {
			return new ScanNode((ComplexColumn) element, this);
		}
	}

	/**
	 * Use for creating STRUCT.
	 *
	 * @param subName
	 *        term.
	 * @return the node.
	 */
	ScanNode addChild(final String subName) {
		final ScanNode child = new ScanNode(subName, this);
		if (this.children == null) {
			this.children = new LinkedHashMap<>();
		}

		this.children.put(subName, child);
		return child;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getValue() {
		return this.value == null ? this.name : this.value;
	}

	/**
	 * Get String count, used for null-unwrapper heuristic.
	 *
	 * @return the count.
	 */
	public int getStringCount() {
		return this.stringCount;
	}

	/**
	 * Get scanSettings.
	 *
	 * @return the settings.
	 */
	public ScanSettings getScanSettings() {
		return this.scanSettings;
	}

	/**
	 * Track an additional OBJECT value.
	 */
	void recordObject() {
		this.objectCount++;
		// Object, array, null and boolean values all make the node invalid.
		markInvalid(ValueKind.OBJECT);
	}

	/**
	 * Track an additional ARRAY value.
	 *
	 * @param count
	 *        the number of elements.
	 */
	void recordArray(final int count) {
		this.arrayCount++;
		// An empty array still moves the minimum to 0 and so makes this node an array.
		this.minArrayLength = Math.min(this.minArrayLength, count);
		this.maxArrayLength = Math.max(this.maxArrayLength, count);
		markInvalid(ValueKind.ARRAY);
	}

	/**
	 * Track an additional NULL value.
	 */
	void recordNull() {
		this.nullCount++;
		markInvalid(ValueKind.NULL);
	}

	/**
	 * Has null values?
	 *
	 * @return the flag.
	 */
	public boolean hasNull() {
		return this.nullCount > 0;
	}

	/**
	 * Track an additional BOOLEAN value.
	 */
	void recordBoolean() {
		this.boolCount++;
		markInvalid(ValueKind.BOOLEAN);
	}

	/**
	 * @param createIfEmpty
	 *        if true and null, lazily create.
	 * @return the array element, can be null.
	 */
	public ScanNode getArrayElement(final boolean createIfEmpty) {
		// The element is created lazily, so passing false can return null.
		if (this.arrayElement == null && createIfEmpty) {
			this.arrayElement = new ScanNode("", this);
		}

		return this.arrayElement;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();

		try {
			// Integer.MIN_VALUE keeps every nested indent negative, so the whole tree is written
			// on one line. Any failure during writing is appended between '|' marks instead of
			// being thrown.
			writeTo(sb, Integer.MIN_VALUE);
		} catch (final Exception e) {
			sb.append('|').append(e.toString()).append('|');
		}

		if (this.failure != null) {
			// The first recorded failure is shown as a "!KIND" suffix.
			sb.append('!').append(this.failure.name());
		}

		return sb.toString();
	}

	/**
	 * Get pretty string.
	 *
	 * @return the resulting string.
	 */
	public String toPrettyString() {
		final StringBuilder sb = new StringBuilder();
		writeTo(sb, 0);
		return sb.toString();
	}

	private String getPath() {
		if (this.parent != null) {
			// Names are joined with '/' from the root, and the root name is usually "", so a path
			// reads like "/a/b".
			return this.parent.getPath() + '/' + this.name;
		}

		return this.name;
	}

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * indent marker
	 */
	private static final String INDENT_MARKER = "\u2e33 ";

	/**
	 * Writes the shape of this node; a negative indent writes everything on one line.
	 *
	 * @param sb
	 *        the string builder.
	 * @param indent
	 *        the indent.
	 */
	private void writeTo(final StringBuilder sb, final int indent) {
		sb.append('\'').append(getPath()).append('\'');

		if (isArray()) {
			sb.append('[');
			if (this.arrayElement != null) {
				if (indent >= 0) {
					sb.append(LINE_SEPARATOR);
				}

				sb.append(CoreUtils.repeat(indent + 1, INDENT_MARKER));
				this.arrayElement.writeTo(sb, indent + 1);

				if (indent >= 0) {
					sb.append(LINE_SEPARATOR);
					sb.append(CoreUtils.repeat(indent, INDENT_MARKER));
				}
			}
			sb.append(']');
		} else if (isMap()) {
			sb.append('<');
			if (indent >= 0) {
				sb.append(LINE_SEPARATOR);
				sb.append(CoreUtils.repeat(indent + 1, INDENT_MARKER));
			}

			if (this.keyNode == null) {
				sb.append("null");
			} else {
				this.keyNode.writeTo(sb, indent + 2);
			}

			sb.append(',');

			if (indent >= 0) {
				sb.append(LINE_SEPARATOR);
				sb.append(CoreUtils.repeat(indent + 1, INDENT_MARKER));
			}

			if (this.valueNode == null) {
				sb.append("null");
			} else {
				this.valueNode.writeTo(sb, indent + 2);
			}

			if (indent >= 0) {
				sb.append(LINE_SEPARATOR);
				sb.append(CoreUtils.repeat(indent, INDENT_MARKER));
			}

			sb.append('>');
		} else if (isObject()) {
			sb.append('{');

			if (this.children != null) {
				if (indent >= 0) {
					sb.append(LINE_SEPARATOR);
				}

				boolean firstTime = true;
				for (final Map.Entry<String, ScanNode> entry : this.children.entrySet()) {
					if (firstTime) {
						firstTime = false;
					} else {
						sb.append(',');
						if (indent >= 0) {
							sb.append(LINE_SEPARATOR);
						}
					}

					sb.append(CoreUtils.repeat(indent + 1, INDENT_MARKER));
					sb.append('"' + entry.getKey() + "\":");
					entry.getValue().writeTo(sb, indent + 1);
				}

				if (indent >= 0) {
					sb.append(LINE_SEPARATOR);
					sb.append(CoreUtils.repeat(indent, INDENT_MARKER));
				}
			}

			sb.append('}');
		} else {
			sb.append('(').append(inferType()).append(':').append(getLength()).append('.').append(getScale()).append(')');
		}
	}

	/**
	 * @return the keyNode
	 */
	@Override
	public ScanNode getKeyNode() {
		return this.keyNode;
	}

	/**
	 * @return the valueNode
	 */
	@Override
	public ScanNode getValueNode() {
		return this.valueNode;
	}

	/**
	 * @return the minArrayLength
	 */
	@Override
	public int getMinArrayLength() {
		return this.minArrayLength;
	}

	/**
	 * @return the maxArrayLength
	 */
	@Override
	public int getMaxArrayLength() {
		return this.maxArrayLength;
	}

	/**
	 * Get array count.
	 *
	 * @return the count.
	 */
	public int getArrayCount() {
		return this.arrayCount;
	}

	/**
	 * Get object count.
	 *
	 * @return the count.
	 */
	public int getObjectCount() {
		return this.objectCount;
	}

	/**
	 * @param sampleValue
	 *        the sampleValue to set.
	 */
	void setSampleValue(final String sampleValue) {
		this.sampleValue = sampleValue;
	}

	/**
	 * @return the sampleValue.
	 */
	public String getSampleValue() {
		return this.sampleValue;
	}

	/**
	 * @param virtual
	 *        the virtual to set.
	 */
	void setVirtual(final boolean virtual) {
		this.virtual = virtual;
	}

	/**
	 * @return the virtual.
	 */
	public boolean isVirtual() {
		return this.virtual;
	}

	/**
	 * @return the chunked.
	 */
	public boolean isChunked() {
		// The chunked flag lives only on the root. Marking any node marks the whole tree.
		if (this.parent == null) {
			return this.chunked;
		}

		return this.parent.isChunked();
	}

	/**
	 * Flags as chunked.
	 */
	public void markChunked() {
		if (this.parent == null) {
			this.chunked = true;
		} else {
			this.parent.markChunked();
		}
	}

	/**
	 * Apply precision to the scale, TIME(precision) and TIMESTAMP(precision).
	 *
	 * @param precision
	 *        the precision to apply.
	 */
	void applyPrecision(final int precision) {
		// One precision value is applied to the numeric scale and to both the time and timestamp
		// precisions.
		this.scale = precision;
		this.timePrecision = precision;
		this.timestampPrecision = precision;
	}

	void setType(final DataType type) {
		this.type = type;
	}

	public DataType resolveType() {
		this.type = inferType();
		return this.type;
	}

	private DataType inferFromSample() {
		TypeInfo typeInfo = TypeDetector.detectDate(this.sampleValue);
		if (typeInfo != null) {
			return typeInfo.dataType;
		}

		typeInfo = TypeDetector.detectTime(this.sampleValue);
		if (typeInfo != null) {
			// Detected time and timestamp precisions are raised to at least
			// DEFAULT_TIME_PRECISION, so a sample with 3 fractional digits still yields 7.
			this.timePrecision = Math.max(DEFAULT_TIME_PRECISION, typeInfo.scale);
			return typeInfo.dataType;
		}

		typeInfo = TypeDetector.detectTimestamp(this.sampleValue, this.scanSettings);
		if (typeInfo != null) {
			this.timestampPrecision = Math.max(DEFAULT_TIME_PRECISION, typeInfo.scale);
			return typeInfo.dataType;
		}

		typeInfo = TypeDetector.detectGuid(this.sampleValue);
		if (typeInfo != null) {
			return typeInfo.dataType;
		}

		return DataType.VarChar;
	}

	protected DataType inferNumericType() {
		TypeInfo typeInfo = TypeDetector.detectNumber(this.sampleValue);

		if (typeInfo != null) {
			// Precision is at least DEFAULT_NUMERIC_PRECISION, and only Double raises the scale to
			// at least DEFAULT_NUMERIC_SCALE. A sample that is not a number leaves Numeric with
			// the current precision and scale.
			this.precision = Math.max(DEFAULT_NUMERIC_PRECISION, typeInfo.precision);

			if (typeInfo.dataType == DataType.Double) {
				this.scale = Math.max(DEFAULT_NUMERIC_SCALE, typeInfo.scale);
			}

			return typeInfo.dataType;
		}
		else {
			return DataType.Numeric;
		}
	}

	private DataType inferType() {
		// Inference starts from the stored type and widens from there. Because resolveType stores
		// its result, later calls start from the resolved type rather than from Null.
		DataType columnType = this.type;

		if (isArray()) {
			return DataType.List;
		} else if (isMap()) {
			return DataType.Map;
		} else if (isObject()) {
			return DataType.UDT;
		}

		// Empty values count toward the total but never add a type, so many empties raise the
		// threshold for every other kind. Array and object tallies are not part of the total.
		final int columnCount =
				this.nullCount + this.emptyCount + this.boolCount + this.dateCount + this.timeCount + this.timestampCount + this.guidCount + this.binaryCount + this.stringCount + this.intCount
						+ this.longCount + this.doubleCount + this.numberCount;

		// A virtual column with no scanned values gets its type from the declared type or from its
		// sample value. Boolean is kept as it is, Numeric is refined from the sample, and anything
		// else is detected from the sample.
		if (columnCount == 0 && isVirtual()) {
			// No scan data, relying on manual specification or inference from a sample value.
			if (columnType == DataType.Boolean) {
				// No need to infer
				return columnType;
			} else if (columnType == DataType.Numeric) {
				// Infer the numeric type from the sample value
				return inferNumericType();
			} else {
				// Infer type from simple example
				columnType = inferFromSample();
				return columnType;
			}
		}

		// A kind must be strictly above this count to take part in widening. With 200 values and
		// typeThresholdPercent 5 the threshold is 10, so 11 booleans widen the type and 10 do not.
		// The int cast truncates, and a 0 percent setting lets any non-zero count through.
		final int threshold = (int) (columnCount * this.scanSettings.typeThresholdPercent / 100.0);
		if (this.boolCount > threshold) {
			columnType = DataType.widen(columnType, DataType.Boolean);
		}

		if (this.dateCount > threshold) {
			columnType = DataType.widen(columnType, DataType.Date);
		}

		if (this.timeCount > threshold) {
			columnType = DataType.widen(columnType, this.timeZoneCount > 0 && this.scanSettings.supportsTimeZones ? DataType.TimeWithTimeZone : DataType.Time);
		}

		if (this.timestampCount > threshold) {
			columnType = DataType.widen(columnType, this.timestampZoneCount > 0 && this.scanSettings.supportsTimeZones ? DataType.TimestampWithTimeZone : DataType.Timestamp);
		}

		if (this.guidCount > threshold) {
			columnType = DataType.widen(columnType, DataType.GUID);
		}

		if (this.binaryCount > threshold) {
			if (this.maxBinaryLength >= this.scanSettings.longBinaryLength) {
				columnType = DataType.widen(columnType, DataType.LongVarBinary);
			} else {
				if (isFixedLength(this.minBinaryLength, this.maxBinaryLength, this.binaryCount)) { // TODO: Binary/Bit
					columnType = DataType.widen(columnType, DataType.Binary);
				} else {
					columnType = DataType.widen(columnType, DataType.VarBinary);
				}
			}
		}

		if (this.stringCount > threshold) {
			if (this.maxStringLength >= this.scanSettings.longStringLength) {
				columnType = DataType.widen(columnType, DataType.LongVarChar);
			} else {
				if (isFixedLength(this.minStringLength, this.maxStringLength, this.stringCount)) {
					columnType = DataType.widen(columnType, DataType.Char);
				} else {
					columnType = DataType.widen(columnType, DataType.VarChar);
				}
			}
		}

		if (this.intCount > threshold) {
			columnType = DataType.widen(columnType, DataType.Integer);
		}

		if (this.longCount > threshold) {
			columnType = DataType.widen(columnType, DataType.BigInt);
		}

		if (this.doubleCount > threshold) {
			columnType = DataType.widen(columnType, DataType.Double);
		}

		if (this.numberCount > threshold) {
			columnType = DataType.widen(columnType, DataType.Decimal);
		}

		// If no kind passed the threshold and there was no starting type, the column falls back to
		// VarChar.
		if (columnType == DataType.Null) {
			columnType = DataType.VarChar;
		}

		return columnType;
	}

	private boolean isFixedLength(final int minLength, final int maxLength, final int columnCount) {
		// TODO: Not implemented yet - a way to discern CHAR(precision) from VARCHAR(length).
		return false;
	}

	/**
	 * Get length for application on the underlying type.
	 *
	 * @return the length.
	 */
	public int getLength() {
		final DataType dt = inferType();

		switch (dt) {
		case Bit:
			return 1;
		case Binary:
		case Blob:
		case LongVarBinary:
		case VarBinary:
			// Maximum lengths start at 0 when nothing is recorded, so the floor of 1 prevents a
			// zero-width column.
			return Math.max(1, this.maxBinaryLength);
		case Char:
		case Clob:
		case LongVarChar:
		case NVarChar:
		case VarChar:
		case VarCharIgnoreCase:
			return Math.max(1, this.maxStringLength);
		case Date:
			return 10;
		case Decimal:
		case Numeric:
			return this.precision;
		case GUID:
			return 16;
		case Time:
			// Once a fractional precision is present, the width grows by precision plus one.
			// Precision 3 gives 12 for Time and 23 for Timestamp.
			return this.timePrecision == 0 ? 8 : this.timePrecision + 9;
		case TimeWithTimeZone:
			return this.timePrecision == 0 ? 14 : this.timePrecision + 15;
		case Timestamp:
			return this.timestampPrecision == 0 ? 19 : this.timestampPrecision + 20;
		case TimestampWithTimeZone:
			return this.timestampPrecision == 0 ? 25 : this.timestampPrecision + 26;
		default:
			return 0;
		}
	}

	/**
	 * Get scale for application on the underlying type.
	 *
	 * @return the scale.
	 */
	public int getScale() {
		final DataType dt = inferType();

		switch (dt) {
		case Decimal:
		case Numeric:
			return this.scale;
		case Time:
		case TimeWithTimeZone:
			return this.timePrecision;
		case Timestamp:
		case TimestampWithTimeZone:
			return this.timestampPrecision;
		default:
			return 0;
		}
	}

	/**
	 * Has array shape?
	 *
	 * @return the flag.
	 */
	@Override
	public boolean isArray() {
		// Array shape is shown only by minArrayLength moving off its Integer.MAX_VALUE sentinel.
		// An empty array (count 0) still counts, and merging any array into a node makes that node
		// an array.
		return this.minArrayLength != Integer.MAX_VALUE;
	}

	/**
	 * Has map shape?
	 *
	 * @return the flag.
	 */
	@Override
	public boolean isMap() {
		if (!isArray() && this.keyNode != null) {
			// A map when the keys show exactly one kind of non-string value
			final int keyQuotedStyles =
					(this.keyNode.nullCount > 0 ? 2 : 0) + (this.keyNode.emptyCount > 0 ? 2 : 0) + (this.keyNode.boolCount > 0 ? 2 : 0) + (this.keyNode.stringCount > 0 ? 2 : 0)
							+ (this.keyNode.intCount > 0 || this.keyNode.longCount > 0 || this.keyNode.doubleCount > 0 || this.keyNode.numberCount > 0 ? 1 : 0) + (this.keyNode.dateCount > 0 ? 1 : 0)
							+ (this.keyNode.timeCount > 0 ? 1 : 0) + (this.keyNode.timestampCount > 0 ? 1 : 0) + (this.keyNode.guidCount > 0 ? 1 : 0);

			// String-like kinds (null, empty, boolean, plain string) weigh 2 and the others weigh
			// 1, so a total of 1 means the keys showed exactly one of those other kinds and
			// nothing string-like. Keys "1" and "2" give 1 and form a map; keys "a" and "1" give 3
			// and do not.
			return keyQuotedStyles == 1;
		} else {
			return false;
		}
	}

	/**
	 * Has object shape?
	 *
	 * @return the flag.
	 */
	@Override
	public boolean isObject() {
		// Array and map shapes take precedence over object. Children that are all virtual leaves
		// do not make a node an object.
		if (isArray() || isMap()) {
			return false;
		}

		if (this.objectCount > 0) {
			return true;
		}

		if (this.children != null) {
			for (final Map.Entry<String, ScanNode> e : this.children.entrySet()) {
				if (!e.getValue().isVirtual()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Has scalar shape?
	 *
	 * @return the flag.
	 */
	public boolean isScalar() {
		return !isArray() && !isMap() && !isObject();
	}

	void addKey(final String key) {
		// Records a map key and ensures a child node for it

		if (this.keyNode == null) {
			this.keyNode = new ScanNode("", this);
		}

		// Keys are classified as quoted text, and these key tallies decide isMap.
		this.keyNode.classifyQuoted(key);

		if (this.children == null) {
			this.children = new LinkedHashMap<>();
		}

		// A key that matches an existing "~" pattern child reuses that child and does not get a
		// child of its own.
		if (findChild(key) == null) {
			final ScanNode newChild = new ScanNode(key, this);
			this.children.put(key, newChild);
		}
	}

	ScanNode findChild(final String key) {
		if (this.children == null) {
			return null;
		}

		final ScanNode keyMatch = this.children.get(key);

		if (keyMatch != null) {
			return keyMatch;
		}

		// Children named "~regex" match keys by pattern
		for (final ScanNode child : this.children.values()) {
			// An exact key match is tried before this loop. Patterns are then tried in insertion
			// order and the first one wins. Pattern.matches needs the whole key to match, so
			// "~id\d+" matches "id12" but not "xid12".
			if (child.getName().startsWith("~") && Pattern.matches(child.getName().substring(1), key)) {
				return child;
			}
		}

		return null;
	}

	void mergeMapEntry(final String key, final ScanNode valueNodes) {
		if (this.children == null) {
			this.children = new LinkedHashMap<>();
		}

		// A child must already exist for the key, as addKey creates one; if findChild returns
		// null, this line throws a NullPointerException.
		findChild(key).mergeFrom(valueNodes);

		// The shared value node takes the name of the first key merged, and it then collects the
		// values of every entry.
		if (this.valueNode == null) {
			this.valueNode = new ScanNode(key, this);
		}

		this.valueNode.mergeFrom(valueNodes);
	}

	void mergeFrom(final ScanNode that) {
		this.nullCount += that.nullCount;
		this.emptyCount += that.emptyCount;
		this.boolCount += that.boolCount;

		this.dateCount += that.dateCount;

		this.timeCount += that.timeCount;
		this.timePrecision = Math.max(this.timePrecision, that.timePrecision);
		this.timeZoneCount += that.timeZoneCount;

		this.timestampCount += that.timestampCount;
		this.timestampPrecision = Math.max(this.timestampPrecision, that.timestampPrecision);
		this.timestampZoneCount += that.timestampZoneCount;

		this.guidCount += that.guidCount;

		this.binaryCount += that.binaryCount;
		this.minBinaryLength = Math.min(this.minBinaryLength, that.minBinaryLength);
		this.maxBinaryLength = Math.max(this.maxBinaryLength, that.maxBinaryLength);

		this.stringCount += that.stringCount;
		this.minStringLength = Math.min(this.minStringLength, that.minStringLength);
		this.maxStringLength = Math.max(this.maxStringLength, that.maxStringLength);

		this.intCount += that.intCount;
		this.longCount += that.longCount;
		this.doubleCount += that.doubleCount;
		this.numberCount += that.numberCount;
		this.precision = Math.max(this.precision, that.precision);
		this.scale = Math.max(this.scale, that.scale);

		// Integer.MAX_VALUE has no effect on min, so merging a node that never saw an array keeps
		// this node's range as it is.
		this.minArrayLength = Math.min(this.minArrayLength, that.minArrayLength);
		this.maxArrayLength = Math.max(this.maxArrayLength, that.maxArrayLength);
		this.arrayCount += that.arrayCount;

		this.objectCount += that.objectCount;

		// The merged node stays duplicate-free only if both sides were. The first failure recorded
		// here takes precedence over the incoming one.
		this.noDups &= that.noDups;
		if (this.failure == null) {
			this.failure = that.failure;
		}

		if (that.arrayElement != null) {
			if (this.arrayElement == null) {
				this.arrayElement = new ScanNode("", this);
			}

			this.arrayElement.mergeFrom(that.arrayElement);
		}

		if (that.keyNode != null) {
			if (this.keyNode == null) {
				this.keyNode = new ScanNode(that.keyNode.name, this);
			}

			this.keyNode.mergeFrom(that.keyNode);
		}

		if (that.valueNode != null) {
			if (this.valueNode == null) {
				this.valueNode = new ScanNode(that.valueNode.name, this);
			}

			this.valueNode.mergeFrom(that.valueNode);
		}

		// Duplicates across the merge are found by the union shrinking. For example, 3 values here
		// and 2 there give a sum of 5; a union of 4 means one value was shared, so the node is
		// marked DUPLICATE.
		if (this.noDups && that.distinctValues != null) {
			if (this.distinctValues == null) {
				// The set is adopted, not copied, so values added to it later through this node
				// also show up in the set of the merged node.
				this.distinctValues = that.distinctValues;
			} else {
				final int sum = this.distinctValues.size() + that.distinctValues.size();
				this.distinctValues.addAll(that.distinctValues);
				if (this.distinctValues.size() < sum) {
					markInvalid(ValueKind.DUPLICATE);
				}
			}
		}

		if (that.children != null) {
			if (this.children == null) {
				this.children = new LinkedHashMap<>();
			}

			for (final Map.Entry<String, ScanNode> entry : that.children.entrySet()) {
				ScanNode selfChild = findChild(entry.getKey());

				if (selfChild == null) {
					selfChild = new ScanNode(entry.getKey(), this);
					this.children.put(entry.getKey(), selfChild);
				}

				selfChild.mergeFrom(entry.getValue());
			}
		}
	}

	/**
	 * Unlike isSingleton, an object counts here only when it has exactly one child.
	 */
	public boolean hasNested() {
		return (isArray() && (this.arrayElement != null)) || isMap() || (isObject() && (this.children != null) && (this.children.size() == 1));
	}

	public boolean isSingleton() {
		// An object counts here with any children map, even an empty one.
		return (isArray() && (this.arrayElement != null)) || isMap() || (isObject() && this.children != null);
	}

	public ScanNode getSingleChild() {
		if (isArray() && (this.arrayElement != null)) {
			return this.arrayElement;
		} else if (isMap()) {
			return this.valueNode;
		} else if (isObject() && (this.children != null) && (this.children.size() == 1)) {
			return this.children.values().iterator().next();
		}

		return null;
	}

	public Collection<ScanNode> getChildren() {
		if (isArray() && (this.arrayElement != null)) {
			// An array yields its element followed by the element's virtual children. A map yields
			// only its shared value node.
			final List<ScanNode> children = new LinkedList<>();
			children.add(this.arrayElement);
			if (this.arrayElement.children != null) {
				for (final ScanNode grandChild : this.arrayElement.children.values()) {
					if (grandChild.isVirtual()) {
						children.add(grandChild);
					}
				}
			}

			return children;
		} else if (isMap()) {
			final List<ScanNode> children = new LinkedList<>();
			children.add(this.valueNode);
			return children;
		} else if (isObject() && (this.children != null) && (this.children.size() > 0)) {
			// This is the live view of the children map, not a copy.
			return this.children.values();
		}

		// Returns null, not an empty collection, when there is nothing to list.
		return null;
	}

	// PROFILE::

	void addField(final String fieldName, final String fieldValue, final String sampleValue, final JsonNodeType jsonType, final boolean unquoted) {
		// Fields on an array go to its element, which is created on first use.
		if (isArray()) {
			getArrayElement(true).addField(fieldName, fieldValue, sampleValue, jsonType, unquoted);
			return;
		}

		if (this.children == null) {
			this.children = new LinkedHashMap<>();
		}

		final Matcher m = ParameterUtils.PARAMETER_PATTERN.matcher(fieldName);
		// A name containing parameters expands into one indexed leaf per parsed pair.
		if (m.find()) {
			addParsedFields(fieldName, sampleValue, unquoted);
		} else {
			final String cleanName = ParameterUtils.replaceParameters(fieldName, "$1");

			addLeafField(cleanName, fieldValue, sampleValue, jsonType, unquoted);
		}
	}

	// PROFILE:
	protected void addParsedFields(final String fieldName, final String sampleValue, final boolean unquoted) {
		final List<NameValuePair> parsed = ParameterUtils.parseParameters(fieldName, sampleValue);

		for (int i = 0; i < parsed.size(); i++) {
			final NameValuePair parsedEntry = parsed.get(i);

			// The index is the 1-based position in the parsed list. Two pairs named "id" become
			// leaves "id1" and "id2" with values "id[1]" and "id[2]".
			final String indexedName = parsedEntry.getName() + (i + 1);
			final String uniqueField = parsedEntry.getName() + "[" + (i + 1) + "]";

			addLeafField(indexedName, uniqueField, parsedEntry.getValue(), JsonNodeType.STRING, unquoted);
		}
	}

	// PROFILE:
	protected void addLeafField(final String fieldName, final String fieldValue, final String sampleValue, final JsonNodeType jsonType, final boolean unquoted) {
		ScanNode leaf = this.children.get(fieldName);

		// Type and virtual flag are set only when the leaf is created. Later calls replace only
		// the sample and the quoted flag, so the last call wins for those.
		if (leaf == null) {
			leaf = new ScanNode(fieldName, fieldValue, this);
			this.children.put(fieldName, leaf);

			// The JSON type gives the declared type that inferType uses for virtual leaves that
			// have no scanned values.
			switch (jsonType) {
			case BOOLEAN:
				leaf.setType(DataType.Boolean);
				break;
			case NUMBER:
				leaf.setType(DataType.Numeric);
				break;
			default:
				leaf.setType(DataType.VarChar);
				break;
			}

			leaf.setVirtual(true);
		}

		leaf.setSampleValue(sampleValue);
		leaf.quoted = !unquoted;
	}

	// SCAN::
	void classifyUnquoted(final CharSequence value) {
		// The literals are matched case-sensitively. "True" or "NULL" goes on to number detection
		// and ends up as UNQUOTED.
		if (value.length() == 4) {
			if (value.charAt(0) == 't' && value.charAt(1) == 'r' && value.charAt(2) == 'u' && value.charAt(3) == 'e') {
				this.boolCount++;
				markInvalid(ValueKind.TRUE);
				return;
			} else if (value.charAt(0) == 'n' && value.charAt(1) == 'u' && value.charAt(2) == 'l' && value.charAt(3) == 'l') {
				this.nullCount++;
				markInvalid(ValueKind.NULL);
				return;
			}
		} else if (value.length() == 5) {
			if (value.charAt(0) == 'f' && value.charAt(1) == 'a' && value.charAt(2) == 'l' && value.charAt(3) == 's' && value.charAt(4) == 'e') {
				this.boolCount++;
				markInvalid(ValueKind.FALSE);
				return;
			}
		}

		// Any other bare token must be a number. A non-number only marks the node UNQUOTED and
		// adds to no tally, so it does not count toward the type threshold.
		final TypeInfo valueType = TypeDetector.detectNumber(value);
		if (valueType == null) {
			markInvalid(ValueKind.UNQUOTED);
			return;
		}

		this.precision = Math.max(this.precision, valueType.precision);

		// Integer and long values leave the node valid and stay eligible as distinct values.
		// Decimals below mark the node invalid.
		if (valueType.dataType == DataType.Integer) {
			this.intCount++;
			recordDistinct(value);
			return;
		} else if (valueType.dataType == DataType.BigInt) {
			this.longCount++;
			recordDistinct(value);
			return;
		} else {
			this.scale = Math.max(this.scale, valueType.scale);

			if (valueType.dataType == DataType.Double) {
				this.doubleCount++;
			} else {
				this.numberCount++;
			}

			markInvalid(ValueKind.DECIMAL);
			recordDistinct(value);
			return;
		}
	}

	// PROFILE::
	void classifyQuoted(final CharSequence value) {
		// TODO: Get ISO date too: application/json and html share .. and XMLSchemaType

		if (value.length() == 0) {
			// Empty strings are tallied apart from strings and leave the length range unchanged.
			this.emptyCount++;
			markInvalid(ValueKind.EMPTY);
			return;
		}

		// The length range covers every non-empty quoted value, including those classified below
		// as boolean, date, time, number and so on, not only those counted as strings.
		this.minStringLength = Math.min(this.minStringLength, value.length());
		this.maxStringLength = Math.max(this.maxStringLength, value.length());

		// The order of checks matters. A value is tallied under the first detector that accepts
		// it: boolean, date, time, timestamp, then GUID and binary only when detectBinaryTypes is
		// set, then number, and otherwise string.
		if (TypeDetector.detectBoolean(value) != null) {
			this.boolCount++;
			markInvalid(ValueKind.BOOLEAN);
			return;
		}

		final TypeInfo dateType = TypeDetector.detectDate(value);
		if (dateType != null) {
			this.dateCount++;
			recordDistinct(value);
			markInvalid(ValueKind.DATE);
			return;
		}

		final TypeInfo timeType = TypeDetector.detectTime(value);
		if (timeType != null) {
			this.timeCount++;
			this.timePrecision = Math.max(this.timePrecision, timeType.scale);

			if (timeType.dataType == DataType.TimeWithTimeZone) {
				this.timeZoneCount++;
			}

			recordDistinct(value);
			markInvalid(ValueKind.TIME);
			return;
		}

		final TypeInfo stampType = TypeDetector.detectTimestamp(value, this.scanSettings);
		if (stampType != null) {
			this.timestampCount++;
			this.timestampPrecision = Math.max(this.timestampPrecision, stampType.scale);

			if (stampType.dataType == DataType.TimestampWithTimeZone) {
				this.timestampZoneCount++;
			}

			recordDistinct(value);
			markInvalid(ValueKind.TIMESTAMP);
			return;
		}

		if (this.scanSettings.detectBinaryTypes) {
			final TypeInfo guidType = TypeDetector.detectGuid(value);
			if (guidType != null) {
				// GUIDs do not make the node invalid, so they stay eligible as distinct values.
				this.guidCount++;
				recordDistinct(value);
				return;
			}

			final TypeInfo typeInfo = TypeDetector.detectBinary(value);
			if (typeInfo != null) {
				// A detected binary value is used only when its scale is at least 2 or it is 64 or
				// more characters long. Otherwise it falls through to number or string handling.
				if (typeInfo.scale >= 2 || value.length() >= 64) { // base16? base16-only base64?
					this.binaryCount++;
					this.minBinaryLength = Math.min(this.minBinaryLength, typeInfo.precision);
					this.maxBinaryLength = Math.max(this.maxBinaryLength, typeInfo.precision);
					markInvalid(ValueKind.BINARY);
					return;
				}
			}
		}

		// This runs before the number check, so both quoted numbers and plain strings are tracked
		// as distinct values. Quoted decimals then mark the node invalid.
		recordDistinct(value);

		final TypeInfo numberType = TypeDetector.detectNumber(value);
		if (numberType == null) {
			// TODO: Unicode when no ASCII sample? ISO date, IP Address, hex address, colour etc?
			this.stringCount++;
			return;
		}

		this.precision = Math.max(this.precision, numberType.precision);

		if (numberType.dataType == DataType.Integer) {
			this.intCount++;
			return;
		} else if (numberType.dataType == DataType.BigInt) {
			this.longCount++;
			return;
		} else {
			this.scale = Math.max(this.scale, numberType.scale);

			if (numberType.dataType == DataType.Double) {
				this.doubleCount++;
			} else {
				this.numberCount++;
			}

			markInvalid(ValueKind.DECIMAL);
			return;
		}
	}

	// PROFILE::
	public StringBuilder toStatsString() {
		final StringBuilder stats = new StringBuilder();

		appendCount(stats, "null", this.nullCount);
		appendCount(stats, "empty", this.emptyCount);
		appendCount(stats, "bool", this.boolCount);

		appendCount(stats, "date", this.dateCount);

		appendCount(stats, "time", this.timeCount);
		appendCount(stats, "#time", this.timePrecision);
		appendCount(stats, "@time", this.timeZoneCount);

		appendCount(stats, "stamp", this.timestampCount);
		appendCount(stats, "#stamp", this.timestampPrecision);
		appendCount(stats, "@stamp", this.timestampZoneCount);

		appendCount(stats, "guid", this.guidCount);

		appendCount(stats, "binary", this.binaryCount);
		appendCount(stats, "-binary", this.minBinaryLength);
		appendCount(stats, "+binary", this.maxBinaryLength);

		appendCount(stats, "string", this.stringCount);
		appendCount(stats, "-string", this.minStringLength);
		appendCount(stats, "+string", this.maxStringLength);

		appendCount(stats, "int", this.intCount);
		appendCount(stats, "long", this.longCount);
		appendCount(stats, "double", this.doubleCount);
		appendCount(stats, "number", this.numberCount);
		appendCount(stats, "precision", this.precision);
		appendCount(stats, "scale", this.scale);

		appendCount(stats, "dups", this.noDups ? 0 : 1);

		return stats;
	}

	private StringBuilder appendCount(final StringBuilder sb, final String prefix, final int count) {
		if (count != 0) {
			if (sb.length() > 0) {
				sb.append(',');
			}

			sb.append(prefix).append('=');

			// Minimum-length fields keep their Integer.MAX_VALUE start when no value was seen, and
			// they print as '*'.
			if (count == Integer.MAX_VALUE) {
				sb.append('*');
			} else {
				sb.append(count);
			}
		}

		return sb;
	}

	/**
	 * @return true when no invalid value kind has been recorded.
	 */
	@Override
	public boolean isValid() {
		return this.failure == null;
	}

	/**
	 * Only the first failure is kept. Once it is set, duplicate tracking is switched off for good,
	 * because noDups is cleared and the distinct set is dropped.
	 */
	private void markInvalid(final ValueKind kind) {
		if (this.failure == null) {
			this.noDups = false;
			this.distinctValues = null;

			this.failure = kind;
		}
	}

	// PROFILE::
	private void recordDistinct(final CharSequence value) {
		// After any failure, values are no longer tracked. This also covers callers that mark a
		// node invalid just before calling here.
		if (this.failure != null) {
			return;
		}

		if (value.length() == 0) {
			// Not producing a void column value that should become NULL on source load.
			markInvalid(ValueKind.EMPTY);
			return;
		}

		// Values longer than 36 characters mark the node TOOBIG. Values starting with "http" may
		// be up to 128 characters, so a 40-character URL is still tracked.
		int maxLength = 36;
		if (value.toString().startsWith("http")) {
			maxLength = 128;
		}

		if (value.length() > maxLength) {
			markInvalid(ValueKind.TOOBIG);
			return;
		}

		final String str = value.toString();

		if (this.distinctValues != null) {
			if (this.distinctValues.contains(str)) {
				markInvalid(ValueKind.DUPLICATE);
				return;
			}
		}

		for (final String kw : PAGING_KEYWORDS) {
			// The node's own name is compared as well as the value, so a node named "page" turns
			// invalid on its first trackable value, whatever that value is.
			if (str.equalsIgnoreCase(kw) || this.name.equalsIgnoreCase(kw)) {
				markInvalid(ValueKind.PAGINGPARAM);
				return;
			}
		}

		for (final String kw : OTHER_KEYWORDS) {
			if (str.equalsIgnoreCase(kw) || this.name.equalsIgnoreCase(kw)) {
				markInvalid(ValueKind.OTHER);
				return;
			}
		}

		if (this.distinctValues == null) {
			this.distinctValues = new HashSet<>();
		}

		// The set stops growing once it holds 101 values. A later repeat of a value that was never
		// stored is not seen as a duplicate.
		if (this.distinctValues.size() <= 100) {
			this.distinctValues.add(str);
		}
	}

	/**
	 * @return the flag.
	 */
	@Override
	public boolean isQuoted() {
		return this.quoted;
	}

	/**
	 * @return whether a property of the array element is named like a paging keyword.
	 */
	public boolean hasPagingKeyword() {
		// The array element is dereferenced without a check, so call this only on a node that has
		// one.
		if (this.arrayElement.children != null) {
			for (final String key : this.arrayElement.children.keySet()) {
				// now check keyword
				for (final String kw : PAGING_KEYWORDS) {
					if (key.equalsIgnoreCase(kw)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A list or a map, as opposed to an object or scalar.
	 */
	public boolean isCollection() {
		return isArray() || isMap();
	}

	/**
	 * A leaf made from a request parameter rather than from the response.
	 */
	public boolean isParameter() {
		return this.virtual;
	}

	/**
	 * The request parameter a parameter leaf is sent as, else null.
	 */
	public String getQuery() {
		return this.virtual ? getValue() : null;
	}

	/**
	 * A parameter leaf with no sampled value only goes into requests and filters nothing.
	 */
	public boolean isQueryOnly() {
		return this.sampleValue == null;
	}

	/**
	 * Every value seen was distinct, non-empty and short enough to identify a row, over at least two
	 * values.
	 */
	public boolean isKey() {
		return isValid() && this.distinctValues != null && this.distinctValues.size() > 1;
	}

	/**
	 * Never null, and seen in every object of its parent.
	 */
	public boolean isAlwaysPresent() {
		final int seen = this.nullCount + this.emptyCount + this.boolCount + this.dateCount + this.timeCount + this.timestampCount + this.guidCount + this.binaryCount + this.stringCount
				+ this.intCount + this.longCount + this.doubleCount + this.numberCount + this.arrayCount + this.objectCount;
		return this.nullCount == 0 && (this.parent == null || seen >= this.parent.objectCount);
	}

	/**
	 * The longest text value sampled.
	 */
	public int getSizeHint() {
		return this.maxStringLength;
	}
}
