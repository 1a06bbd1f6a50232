/*
 * Flattens nested native documents into flat rows of column values for a paged result. Subclasses
 * load each native row through readNativeRow. read() applies row skipping and the row limit, and
 * readOneRow either takes the whole native row or walks the table's root path to reach one element
 * per output row. readInternal then fills the values array column by column through the recursive
 * readDataElement. A stack of Level2 entries, one per nesting depth, holds the element being
 * iterated and the current index in it. bumpCurrentRow steps these indexes like an odometer so
 * that each array or map item yields its own row, and getData turns the cached Values into column
 * objects on demand.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.ddtek.portal.api.LoggerAPI;
import org.apache.http.Header;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ArrayValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ListValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.MapNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Row;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.SetValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.StructValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TupleValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.UdtValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnRole;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.convert.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.TimeConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.TimestampType;

import java.text.ParseException;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

public abstract class RowDataReader extends PagedResultReader {
	/**
	 * One slot per nesting depth: the element iterated at that depth, the index of the item
	 * currently read from it, and whether a list step addressed a fixed item rather than
	 * iterating.
	 */
	static class Level2 {
		Value element;
		int index;
		boolean repeating;

		/**
		 * A repeating level counts as one item, so bumping it overflows at once and carries to the
		 * parent level. Elements whose type ordinal lies strictly between the Scalar and Complex
		 * codes report their size. Any other element counts as one, and an empty level counts as
		 * zero, so bumpCurrentRow skips it.
		 */
		int elementCount() {
			if (repeating)
				return 1;
			if (element == null)
				return 0;
			int ordinal = element.getType().ordinal();
			if (ordinal > DataType.Scalar && ordinal < DataType.Complex) {
				return element.size();
			}
			return 1;
		}

		/**
		 * The first element seen at an empty level starts at index 0. Later calls replace the
		 * element only when the names match, and they keep the index. A differently named element
		 * leaves both the element and its index untouched.
		 */
		void setElement(Value element) {
			if (this.element == null) {
				this.index = 0;
				this.element = element;
			} else if (Objects.equals(element.getName(), this.element.getName())) {
				this.element = element;
			}
		}

		void reset() {
			this.element = null;
			this.index = 0;
			this.repeating = false;
		}
	}

	protected final LoggerAPI logger;
	protected ColumnMetadata2[] columns;
	protected boolean repeatedMode;
	protected MetaPath tableMetaPath;
	/**
	 * One slot per query column plus one per alias. readInternal overwrites the column slots for
	 * every row, and getData reads them back.
	 */
	protected final Value[] values;
	// Placeholder values returned for missing elements in unwind mode, indexed by type code
	private static final Value[] emptyTypes;
	protected RowDataReader[] nestedReaders;
	protected final ResultSetBase resultSet;
	/**
	 * Native row currently being flattened. A null value makes the next readOneRow fetch a new
	 * native row.
	 */
	private Row dataRow;
	/**
	 * Depth at which the last navigation-mode read stopped. readInternal starts repeated-mode
	 * column reads one below it because readDataElement increments the depth on entry.
	 */
	private int lastLevel;
	/**
	 * Cache of the last container reached below depth 0: the element, the path offset where its
	 * step starts, its depth and the path bytes. A later column whose path shares that prefix
	 * resumes from it instead of walking again from the row root.
	 */
	private Value childElement;
	private int childPosition;
	private int childLevel;
	private byte[] childPath;
	/**
	 * Encoded path from the row root to the table's element. It is null for tables read directly
	 * from the native row.
	 */
	private byte[] rootPath;
	private final StringBuilder hierarchyBuffer;
	private final String rowIdColumnName;
	protected boolean skipRow;
	/**
	 * Sized to the deepest path among the table and its columns, plus one, so that index 0 holds
	 * the row itself.
	 */
	private Level2[] levels;
	/**
	 * Current depth while readDataElement recurses. It is raised on entry with a non-row element
	 * and lowered again in the finally block.
	 */
	private int level;
	/**
	 * Element found at the table's root path for the current row. It is cleared whenever
	 * bumpCurrentRow carries past a level, which forces navigation again.
	 */
	private Value currentElement;
	private final boolean unwindMode;

	public RowDataReader(final NestedSelect query, final RestSession context, final ResultSetBase resultSet) {
		super(query, context);
		this.levels = null;
		this.nestedReaders = null;
		this.hierarchyBuffer = new StringBuilder();
		this.logger = context.logBuilder;
		this.rowIdColumnName = context.getMetaMap().getNativeAdapter().getRowIdColumnName();
		this.resultSet = resultSet;
		final TableMeta table = query.getTableMetadata();
		// Example: a table path of depth 2 and a deepest column path of depth 3 give maxDepth 3.
		// The increment below raises it to 4 levels, with index 0 for the row.
		int maxDepth = 0;
		this.tableMetaPath = this.getTableMetaPath(table);
		this.unwindMode = (table.getOptions() == ColumnRole.UNWIND);
		if (this.tableMetaPath != null) {
			this.rootPath = this.tableMetaPath.getBytes();
			maxDepth = this.tableMetaPath.getDepth();
		} else {
			this.rootPath = null;
		}
		for (int fieldCount = this.getFieldCount(), i = 0; i < fieldCount; ++i) {
			final MetaPath metaPath = this.getColumnMetaPath(this.query.getColumn(i));
			if (maxDepth < metaPath.getDepth()) {
				maxDepth = metaPath.getDepth();
			}
		}
		++maxDepth;
		this.levels = new Level2[maxDepth];
		for (int j = 0; j < maxDepth; ++j) {
			this.levels[j] = new Level2();
		}
		this.values = new Value[this.getFieldCount() + ((null == query.aliases) ? 0 : query.aliases.length)];
		this.columns = new ColumnMetadata2[this.getFieldCount()];
		for (int i = 0; i < this.columns.length; ++i) {
			this.columns[i] = this.query.getColumn(i);
		}
	}

	/**
	 * Hook called at the start of every readInternal, before any column is read. It does nothing
	 * here.
	 */
	protected void initializePathCache() {
	}

	protected MetaPath getTableMetaPath(final TableMeta table) {
		return table.getMetaPath();
	}

	protected MetaPath getColumnMetaPath(final ColumnMetadata2 column) {
		return column.getMetaPath();
	}

	@Override
	public RowDataReader getReader(final int i) {
		return this.nestedReaders[i];
	}

	@Override
	public int getReaderCount() {
		return this.nestedReaders.length;
	}

	/**
	 * Tables without a root path read straight from the native row; nested tables read from the
	 * element their path selected.
	 */
	protected Value getTableDataElement() {
		return (this.tableMetaPath == null) ? this.dataRow : this.currentElement;
	}

	/**
	 * Expression columns are recomputed from the cached value on every call. A null value or a
	 * value of Null type yields SQL null. PhoenixException passes through unchanged, and any other
	 * failure is wrapped with code 9925.
	 */
	@Override
	public Object getData(final int fieldIndex) {
		Value value = this.values[fieldIndex];
		if (this.columns[fieldIndex].hasExpression()) {
			value = this.evaluateExpression(this.columns[fieldIndex], value);
		}
		if (value == null || value.getType() == DataType.Null) {
			return null;
		}
		try {
			return this.columns[fieldIndex].resolve(this.context, value);
		} catch (PhoenixException pe) {
			throw pe;
		} catch (Exception ex) {
			throw ExceptionFactory.newException(null, ex, 9925);
		}
	}

	protected Value evaluateExpression(final ColumnMetadata2 column, final Value determinedValue) {
		final String expression = ((NativeMetaField) column.getColumn()).getExpression();
		// rowsRead is raised in read() before callers or the row log ask for data, so the first
		// row reports 1.
		if (expression.equals("rownum()")) {
			return ValueFactory.INSTANCE.ofInteger(null, this.rowsRead);
		}
		// Builds an identifier by concatenating the serialised bytes of every non-null,
		// non-expression column value of the current row, in column order.
		if (expression.equals("rowid()")) {
			final ByteBuilder b = new ByteBuilder();
			for (int i = 0; i < this.columns.length; ++i) {
				if (!this.columns[i].hasExpression()) {
					final Value value = this.values[i];
					if (value != null && value.getType() != DataType.Null) {
						value.writeTo(b);
					}
				}
			}
			return ValueFactory.INSTANCE.ofText(b.toText());
		}
		// The substring drops the seven characters "header(" and the closing parenthesis, so
		// "header(X-Count)" looks up "X-Count".
		if (expression.matches("header\\([-a-zA-Z0-9]+\\)")) {
			return this.getHeaderValue(column, expression.substring(7, expression.length() - 1));
		}
		// Any other expression text is rejected with the expression itself as the message.
		throw new IllegalArgumentException(expression);
	}

	/**
	 * Header values are parsed according to the column's declared type and the formatting set on
	 * its native field. An empty value becomes empty text without parsing. Parse failures are
	 * reported through ValueConverter and give null, and other column types keep the raw text.
	 */
	private Value getHeaderValue(final ColumnMetadata2 column, final String headerName) {
		final Header header = this.getDataForResponseHeader(headerName);
		if (header == null) {
			return null;
		}
		final String value = header.getValue();
		if (header.getValue() == null) {
			return null;
		}
		if (header.getValue().isEmpty()) {
			return ValueFactory.INSTANCE.ofText("");
		}
		final String formatting = ((NativeMetaField) column.getColumn()).getFormatting();
		try {
			switch (column.getDataType()) {
			case Date: {
				return ValueFactory.INSTANCE.forceValue(null, DataType.Date, TimestampType.parseTimestamp(value, 91, formatting, false));
			}
			case Time:
			case TimeWithTimeZone: {
				return ValueFactory.INSTANCE.forceValue(null, DataType.Time, TimeConverter.parseTime(value, formatting, false));
			}
			case Timestamp:
			case TimestampWithTimeZone: {
				return ValueFactory.INSTANCE.forceValue(null, DataType.Timestamp, TimestampType.parseTimestamp(value, 93, formatting, false));
			}
			}
		} catch (ParseException e) {
			ValueConverter.reportError(column, DataType.VarChar, column.getDataType(), value, e.getClass().getSimpleName());
			return null;
		}
		return ValueFactory.INSTANCE.ofText(value);
	}

	@Override
	public Object getDataForAggregatedColumn(final int index, final ColumnTypeInfo typeInfo) {
		final Value value = this.values[index];
		if (value == null) {
			return null;
		}
		try {
			// The converter is chosen by the type's maximum scale, and the precision and scale are
			// taken from the SqlTypes view of the type info.
			return DataType.forScale(typeInfo.getMaxScale()).getConverter().convert(this.context, null, value, ((SqlTypes)typeInfo).precision, ((SqlTypes)typeInfo).scale);
		} catch (PhoenixException pe) {
			throw pe;
		} catch (Exception ex) {
			throw ExceptionFactory.newException(null, ex, 9925);
		}
	}

	/**
	 * Has no response headers here, so header() expressions evaluate to null unless a subclass
	 * overrides this.
	 */
	public Header getDataForResponseHeader(final String headerName) {
		return null;
	}

	/**
	 * Reopening only clears the closed flag and resets every level. The current row, element and
	 * child cache keep their values.
	 */
	public void reopen() {
		this._closed = false;
		this.clearLowerHierarchy(0);
	}

	private void clearLowerHierarchy(final int fromLevel) {
		for (int i = fromLevel; i < this.levels.length; ++i) {
			this.levels[i].reset();
		}
	}

	/**
	 * In unwind mode, a missing element is replaced by the placeholder for its expected type code,
	 * so the row is still produced. In any other mode it stays null.
	 */
	private Value getEmptyDataType(final int code) {
		if (!this.unwindMode)
			return null;
		return emptyTypes[code];
	}

	/**
	 * Mode 0 (navigation) records the stop depth and turns an empty array into null. Mode 1
	 * renders the value as JSON text, and mode 2 renders it as raw bytes through the session. If a
	 * rendered value is the element iterated at the current depth, that level and all deeper ones
	 * are reset because the whole container has been used by one column.
	 */
	private Value transformDataElement(final Value value, final int readMode) {
		Value resultValue = value;
		switch (readMode) {
		case 0: {
			this.lastLevel = this.level;
			if (value instanceof ArrayValue && ((ArrayValue) value).size() == 0) {
				resultValue = null;
				break;
			}
			break;
		}
		case 1: {
			final StringBuilder buffer = value.appendJson(new StringBuilder(), false);
			if (this.level < this.levels.length && value == this.levels[this.level].element) {
				this.clearLowerHierarchy(this.level);
			}
			resultValue = ValueFactory.INSTANCE.ofJson(value.getName(), buffer);
			break;
		}
		case 2: {
			final ByteBuilder buffer2 = this.context.createRaw(new ByteBuilder(), value, false);
			if (this.level < this.levels.length && value == this.levels[this.level].element) {
				this.clearLowerHierarchy(this.level);
			}
			resultValue = ValueFactory.INSTANCE.ofBinary(value.getName(), buffer2.toBinary());
			break;
		}
		}
		return resultValue;
	}

	/**
	 * The cache is updated only for depths inside the level stack other than 0, and only when the
	 * element changes. The first column to reach a container therefore fixes the cached offset.
	 */
	private void setChildElementForCurrentLevel(final byte[] pathBytes, final Value element, final int index) {
		if (this.level > 0 && this.level < this.levels.length && this.childElement != element) {
			this.childPosition = index;
			this.childLevel = this.level;
			this.childPath = pathBytes;
			this.childElement = element;
		}
	}

	private void resetChildElements() {
		this.childElement = null;
		this.childPosition = 0;
		this.childLevel = 0;
		this.childPath = null;
	}

	/**
	 * Walks the encoded path from the given byte offset one step per call and recurses into the
	 * child with the depth raised. A struct step holds a name followed by a type varint. A tuple
	 * step holds an item number and a varint that is skipped. A set step holds a type only. Map
	 * and list steps hold a selector and then a type. The value returned is the item at the end of
	 * the path, a rendered container, a placeholder, or null.
	 */
	protected Value readDataElement(final byte[] path, int index, Value localElement, final int readMode) {
		ArrayValue arrayValue = null;
		StructValue structType = null;
		Value resultObject = null;
		int valueType = -1;
		final int initialIdx = index;
		DataType initialType;
		// A null element means start from the native row at depth 0. Such a call does not raise
		// the depth, and the finally block does not lower it.
		if (localElement == null) {
			initialType = DataType.Row;
			localElement = this.dataRow;
			this.levels[0].setElement(localElement);
		} else {
			initialType = localElement.getType();
			++this.level;
			// Only navigation mode records elements deeper than the level stack; modes 1 and 2
			// leave those depths unrecorded.
			if (readMode == 0 || this.level < this.levels.length) {
				this.levels[this.level].setElement(localElement);
			}
		}
		try {
			int returnFlag = 0;
			if (initialType == DataType.UDT || initialType == DataType.Row) {
				structType = (StructValue) localElement;
				// With no path left, the struct itself is the result and is transformed according
				// to the read mode.
				if (path == null || index == path.length) {
					return this.transformDataElement(localElement, readMode);
				}
				final String arKey = new String(MetaPath.readElement(path, index), StringUtils.CHARSET);
				index += MetaPath.elementSize(path, index);
				valueType = MetaPath.readVarint(path, index);
				index += MetaPath.varintSize(path, index);
				resultObject = structType.getField(arKey);
				if (resultObject != null) {
					// When the path expects a container type other than Variant or Map, and the
					// field holds a different type that is not a '^' extraction, the field is
					// returned as it is. The exception is a UDT step that continues into a field
					// whose type is not complex; that gives null.
					final DataType actualType = DataType.values()[valueType];
					if (actualType.isComplex() && actualType != DataType.Variant && actualType != DataType.Map && actualType != resultObject.getType()
							&& !isSubfieldExtraction(actualType, path, index)) {
						if (index < path.length && actualType == DataType.UDT && !resultObject.getType().isComplex()) {
							return null;
						}
						return this.transformDataElement(resultObject, readMode);
					}
				}
				// On the row itself, a "~" key typed as Map selects a map copy of the whole row.
				if (resultObject == null && initialType == DataType.Row && valueType == DataType.MapCode && arKey.equals("~")) {
					resultObject = structType.copyAsMap();
					valueType = DataType.MapCode;
				}
			} else if (initialType == DataType.Tuple) {
				if (((TupleValue) localElement).size() == 0) {
					return null;
				}
				if (index == path.length) {
					return this.transformDataElement(localElement, readMode);
				}
				// The first varint picks the tuple item; valueType then comes from the item's
				// actual type rather than from the path.
				final int type = MetaPath.readVarint(path, index);
				index += MetaPath.varintSize(path, index);
				MetaPath.readVarint(path, index);
				index += MetaPath.varintSize(path, index);
				resultObject = ((ArrayValue) localElement).getItem(type);
				if (resultObject != null) {
					valueType = resultObject.getType().ordinal();
				}
			} else if (initialType == DataType.Set) {
				arrayValue = (ArrayValue) localElement;
				if (index == path.length) {
					return this.transformDataElement(localElement, readMode);
				}
				valueType = MetaPath.readVarint(path, index);
				index += MetaPath.varintSize(path, index);
				// A set is always read at the index held by the current level, so bumpCurrentRow
				// visits each item in turn.
				resultObject = arrayValue.getItem(this.levels[this.level].index);
			} else if (initialType == DataType.Map) {
				final MapNode mapNode = (MapNode) localElement;
				if (index == path.length) {
					return this.transformDataElement(localElement, readMode);
				}
				final int type = MetaPath.readVarint(path, index);
				index += MetaPath.varintSize(path, index);
				valueType = MetaPath.readVarint(path, index);
				index += MetaPath.varintSize(path, index);
				// The selector and type are consumed before the empty check. The entry read is the
				// one at the current level's index: selector 0 gives its key wrapped as a Value,
				// and any other selector gives its value.
				if (mapNode.size() == 0) {
					return null;
				}
				Map.Entry entry = mapNode.getEntry(this.levels[this.level].index);
				if (type == 0) {
					resultObject = ValueFactory.INSTANCE.fromObject(entry.getKey());
				} else {
					resultObject = (Value) entry.getValue();
				}
				if (resultObject == null) {
					// A missing map value resets the deeper levels so that they do not keep
					// elements from a previous entry.
					this.clearLowerHierarchy(this.level + 1);
				} else {
					valueType = resultObject.getType().ordinal();
				}
			} else if (initialType == DataType.List) {
				arrayValue = (ArrayValue) localElement;
				if (index == path.length) {
					return this.transformDataElement(localElement, readMode);
				}
				int type = MetaPath.readVarint(path, index);
				index += MetaPath.varintSize(path, index);
				valueType = MetaPath.readVarint(path, index);
				index += MetaPath.varintSize(path, index);
				// The position marker returns this level's current index and caches the list for
				// columns that follow.
				if (valueType == DataType.PositionCode) {
					this.setChildElementForCurrentLevel(path, localElement, initialIdx);
					return ValueFactory.INSTANCE.forceValue(null, DataType.Position, this.levels[this.level].index);
				}
				// Example: at depth 2 with indexes 0 and 3 on levels 1 and 2, the result is "["
				// followed by the JSON of the row id field, then ",0,3]".
				if (valueType == DataType.HierarchyCode) {
					this.hierarchyBuffer.setLength(0);
					this.hierarchyBuffer.append('[');
					this.dataRow.getField(this.rowIdColumnName).appendJson(this.hierarchyBuffer, false);
					for (int l = 1; l <= this.level; ++l) {
						this.hierarchyBuffer.append(',').append(this.levels[l].index);
					}
					this.hierarchyBuffer.append(']');
					return ValueFactory.INSTANCE.forceValue(null, DataType.Hierarchy, this.hierarchyBuffer.toString());
				}
				if (arrayValue.size() == 0) {
					return null;
				}
				// Selector 0 iterates the list at the level index. Selector n addresses item n-1,
				// marks the level repeating so that bumping moves past it, and gives null when n-1
				// is past the end.
				if (type == 0) {
					this.levels[this.level].repeating = false;
					resultObject = arrayValue.getItem(this.levels[this.level].index);
				} else {
					--type;
					returnFlag = 1;
					this.levels[this.level].repeating = true;
					if (type >= arrayValue.size()) {
						return null;
					}
					resultObject = arrayValue.getItem(type);
				}
			}
			// When the path expects a Map, a UDT is converted into a map. An empty complex value
			// becomes null, as it does for List and Set steps that iterate rather than address a
			// fixed item.
			if (resultObject != null) {
				if (valueType == DataType.MapCode) {
					if (resultObject.getType() == DataType.UDT) {
						resultObject = ((UdtValue) resultObject).copyAsMap();
					}
					if (resultObject.getType().isComplex() && resultObject.size() == 0) {
						resultObject = null;
					}
				} else if (returnFlag == 0 && (valueType == DataType.ListCode || valueType == DataType.SetCode)) {
					if (resultObject.getType() == DataType.UDT) {
						resultObject = ((UdtValue) resultObject).copyAsMap();
					}
					if (resultObject.getType().isComplex() && resultObject.size() == 0) {
						resultObject = null;
					}
				}
			}
			// a run of '^' markers refers back to an element on an enclosing level
			if (initialType.getCode() == 'c' && index < path.length) {
				// The varint bounds the marker run. Each following byte equal to '^' (94) moves
				// one level up. Example: at depth 2 with two markers, the result is the element
				// stored at level 1.
				final int z = MetaPath.readVarint(path, index);
				int aliasCount;
				for (aliasCount = 0; aliasCount <= z; ++aliasCount) {
					if (path[index + aliasCount + 1] != 94) {
						break;
					}
				}
				if (aliasCount > 0 && aliasCount <= this.level + 1) {
					resultObject = this.levels[this.level + 1 - aliasCount].element;
					valueType = resultObject.getType().ordinal();
				}
			}
			// In navigation mode the placeholder is used and the stop depth is recorded. The
			// container is cached in every mode so that later columns can resume from it.
			if (resultObject == null) {
				if (readMode == 0) {
					resultObject = this.getEmptyDataType(valueType);
					this.lastLevel = this.level;
				}
				this.setChildElementForCurrentLevel(path, localElement, initialIdx);
				return resultObject;
			}
			// Type codes at or above Complex end the walk here, and the item is returned
			// unchanged.
			if (valueType >= DataType.Complex) {
				this.setChildElementForCurrentLevel(path, localElement, initialIdx);
				return resultObject;
			}
			// For a Variant, the next varint gives the expected type. An item of matching type is
			// descended into past that varint, and a mismatch gives the placeholder or null.
			if (valueType == DataType.VariantCode) {
				valueType = MetaPath.readVarint(path, index);
				if (resultObject.getType().ordinal() >= DataType.Complex && valueType >= DataType.Complex) {
					this.setChildElementForCurrentLevel(path, localElement, initialIdx);
					return resultObject;
				}
				if (resultObject.getType().ordinal() >= DataType.Complex) {
					// For a list-of-simples table the item is wrapped in a one-item list, which is
					// also added to the native row as a field.
					if (this.isListOfSimples(this.query.getTableMetadata())) {
						final ListValue resultTmp = new ListValue(resultObject.getName());
						resultTmp.add(resultObject);
						this.dataRow.addField(resultTmp);
						this.setChildElementForCurrentLevel(path, localElement, initialIdx);
						return resultTmp;
					}
					// A List expectation followed by a selector of 1 returns the item itself
					// without descending.
					if (valueType == DataType.ListCode && index + MetaPath.varintSize(path, index) < path.length
							&& MetaPath.readVarint(path, index + MetaPath.varintSize(path, index)) == 1) {
						this.setChildElementForCurrentLevel(path, localElement, initialIdx);
						return resultObject;
					}
				}
				if (resultObject.getType().ordinal() == valueType) {
					return this.readDataElement(path, index + MetaPath.varintSize(path, index), resultObject, readMode);
				}
				return this.getEmptyDataType(valueType);
			} else {
				// An item whose type ordinal is at or above Complex is walked further in
				// navigation mode and rendered as JSON or raw bytes in the other modes; any other
				// item is always walked further.
				if (resultObject.getType().ordinal() >= DataType.Complex) {
					switch (readMode) {
					case 0: {
						resultObject = this.readDataElement(path, index, resultObject, readMode);
						break;
					}
					case 1: {
						final StringBuilder buffer = resultObject.appendJson(new StringBuilder(), false);
						resultObject = ValueFactory.INSTANCE.ofJson(resultObject.getName(), buffer);
						break;
					}
					case 2: {
						final ByteBuilder buffer2 = this.context.createRaw(new ByteBuilder(), resultObject, false);
						resultObject = ValueFactory.INSTANCE.ofBinary(null, buffer2.toBinary());
						break;
					}
					}
				} else {
					resultObject = this.readDataElement(path, index, resultObject, readMode);
				}
				return resultObject;
			}
		} finally {
			// Restores the depth for every non-row call, including early returns and exceptions,
			// so sibling columns start from the depth their caller set.
			if (initialType != DataType.Row) {
				--this.level;
			}
		}
	}

	/**
	 * True when the table's path ends in a List step and some column has a type code that is not
	 * Position and is at or above Complex, read two bytes past that step. Example: a table path of
	 * 5 bytes puts the list type at offset 4 and reads each column's type at offset 6.
	 */
	protected boolean isListOfSimples(final TableMeta t) {
		if (t == null || t.getMetaPath() == null) {
			return false;
		}
		final byte[] pBytes = t.getMetaPath().getBytes();
		final int topBytePos = pBytes.length - 1;
		final int type = MetaPath.readVarint(pBytes, topBytePos);
		if (type != DataType.ListCode) {
			return false;
		}
		ColumnMetadata2[] columns;
		for (int length = (columns = t.getColumns2()).length, i = 0; i < length; ++i) {
			final ColumnMetadata2 c = columns[i];
			final byte[] cBytes = c.getMetaPath().getBytes();
			if (topBytePos + 2 < cBytes.length) {
				final int nextType = MetaPath.readVarint(cBytes, topBytePos + 2);
				if (nextType != DataType.PositionCode && nextType >= DataType.Complex) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A UDT step whose next path element starts with '^' (94) refers back to an enclosing level
	 * instead of a field of the UDT.
	 */
	private static boolean isSubfieldExtraction(final DataType actualType, final byte[] path, final int startIndex) {
		return actualType == DataType.UDT && startIndex < path.length && MetaPath.readElement(path, startIndex)[0] == 94;
	}

	/**
	 * Advances the deepest level whose count is above zero. When its index reaches the count, that
	 * level and all deeper ones are reset, the current element is dropped, and the carry moves up
	 * to the parent. Example: a level over 3 items at index 1 moves to index 2 and returns true.
	 * At index 2 it overflows, and the carry goes up to the next level.
	 */
	private boolean bumpCurrentRow() {
		for (int i = this.levels.length - 1; i >= 0; --i) {
			final int count = this.levels[i].elementCount();
			if (count > 0) {
				if (count > ++this.levels[i].index) {
					return true;
				}
				this.currentElement = null;
				this.clearLowerHierarchy(i);
			}
		}
		return false;
	}

	@Override
	public final boolean read() {
		if (this._closed) {
			if (this.logger.isFinestLoggable()) {
				this.logger.startLogMessage();
				this.logger.addLogPair("status", "closed");
				this.logger.log(Level.FINEST, "read");
			}
			return false;
		}
		// Skipped rows are consumed through readOneRow but are not counted in rowsRead. The limit
		// check below counts only returned rows.
		while (this.rowsToSkip > 0) {
			if (!this.readOneRow()) {
				if (this.logger.isFinestLoggable()) {
					this.logger.startLogMessage();
					this.logger.addLogPair("status", "skipped");
					this.logger.log(Level.FINEST, "read");
				}
				return false;
			}
			--this.rowsToSkip;
		}
		if (this.rowsRead < this.rowLimit) {
			if (this.readOneRow()) {
				++this.rowsRead;
				if (this.logger.isFinestLoggable()) {
					this.logger.startLogMessage();
					this.logger.addLogPair("row", this.rowsRead);
					this.logger.addSection("row");
					for (int i = 0; i < this.columns.length; ++i) {
						final Value value = this.values[i];
						final String name = (value == null) ? "" : value.getName();
						// Logging resolves every column through getData, including expression
						// evaluation. Columns whose names start with DDTEK_AGGR are shown only as
						// a placeholder.
						final String v = (name == null || !name.startsWith("DDTEK_AGGR")) ? String.valueOf(this.getData(i)) : "{aggregated result not available for display}";
						this.logger.addLogPair(name, v);
					}
					this.logger.endSection();
					this.logger.log(Level.FINEST, "read");
				}
				return true;
			}
			if (this.logger.isFinestLoggable()) {
				this.logger.startLogMessage();
				this.logger.addLogPair("status", "not found");
				this.logger.log(Level.FINEST, "read");
			}
			return false;
		} else {
			// Reaching the row limit closes the reader, so any later call returns false at once.
			this._closed = true;
			if (this.logger.isFinestLoggable()) {
				this.logger.startLogMessage();
				this.logger.addLogPair("status", "closing");
				this.logger.log(Level.FINEST, "read");
			}
			return false;
		}
	}

	/**
	 * Works in three modes. Repeated mode navigates the root path inside the current native row
	 * and never fetches a new native row here. Nested mode walks the root path across native rows,
	 * fetching a new one when the levels are exhausted. Top-level mode turns each native row into
	 * one output row.
	 */
	private boolean readOneRow() {
		if (this._closed) {
			return false;
		}
		if (this.repeatedMode) {
			// Keeps navigating and bumping until an element is found. When the levels are
			// exhausted, the reader closes.
			while (this.currentElement == null) {
				this.currentElement = this.readDataElement(this.rootPath, 0, null, 0);
				if (this.currentElement == null && !this.bumpCurrentRow()) {
					this._closed = true;
					return false;
				}
			}
			this.readInternal();
			// The levels are advanced after the values are read, so the next call starts at the
			// following item. If nothing is left, the reader closes.
			if (!this.bumpCurrentRow()) {
				this._closed = true;
			}
			return true;
		}
		if (this.rootPath != null) {
			if (this.dataRow == null && !this.readNativeRow()) {
				this._closed = true;
				return false;
			}
			// A skipped native row is discarded but still reported as a row read.
			if (this.skipRow) {
				this.dataRow = null;
				return true;
			}
			while (this.currentElement == null) {
				this.currentElement = this.readDataElement(this.rootPath, 0, null, 0);
				// Only an element whose type reports isComplex ends the loop. Anything else is
				// dropped, and the next position or native row is tried.
				if (this.currentElement != null && this.currentElement.getType().isComplex()) {
					continue;
				}
				this.currentElement = null;
				if (this.bumpCurrentRow()) {
					continue;
				}
				this.dataRow = null;
				if (!this.readNativeRow()) {
					this._closed = true;
					return false;
				}
			}
			this.readInternal();
			++this.currentPage;
			// When the levels of this native row are used up, the row is dropped so that the next
			// call fetches a new one.
			if (!this.bumpCurrentRow()) {
				this.dataRow = null;
			}
			return true;
		}
		if (!this.readNativeRow()) {
			this._closed = true;
			return false;
		}
		if (this.skipRow) {
			this.dataRow = null;
			return true;
		}
		return this.readInternal();
	}

	/**
	 * Fills one value per column for the current position. Echoed columns come from values held by
	 * the result set or from defaults. Other columns walk their own path, either from the row
	 * root, from the cached child container, or in repeated mode from the current element.
	 */
	private boolean readInternal() {
		this.initializePathCache();
		this.resetChildElements();
		final int len = this.getFieldCount();
		Map<ColumnMetadata2, Object> echoedValues = null;
		if (this.resultSet != null) {
			final int position = this.getCurrentPageCommandPosition();
			final Map<ColumnMetadata2, Object> values;
			if ((values = this.resultSet.getValuesAt(position)) != null && !values.isEmpty()) {
				echoedValues = values;
			}
		}
		// Saved so that a column resuming from the child cache does not leave the depth shifted
		// for the next column or row.
		final int initialIdx = this.level;
		boolean returnToInitIdx = false;
		for (int i = 0; i < len; ++i) {
			final ColumnMetadata2 field = this.query.getColumn(i);
			// Containers reached by a column are rendered as raw bytes for raw-data columns and as
			// JSON otherwise. Navigation mode 0 is not used for column reads.
			final int readMode = field.isRawData() ? 2 : 1;
			final MetaPath metaPath = this.getColumnMetaPath(field);
			Value localElement = null;
			Value parentElement = null;
			int parentIndex = 0;
			if (field.getColumn().isEchoed()) {
				localElement = this.materializeValueFromQuery(field, echoedValues);
			} else if (this.childLevel > 0 && !this.repeatedMode && metaPath.matchesPrefix(this.childPath, this.childPosition)) {
				// continue reading from the element cached by a previous column with the same path prefix
				parentElement = this.childElement;
				parentIndex = this.childPosition;
				// Set one below the cached depth because readDataElement raises the depth on entry
				// with a non-null element.
				this.level = this.childLevel - 1;
				returnToInitIdx = true;
			} else {
				this.level = initialIdx;
			}
			// An echoed column with neither a supplied value nor a default is read from the data
			// like any other column.
			if (localElement == null) {
				if (this.repeatedMode) {
					if (field.isPrimaryKeyReference()) {
						this.level = 0;
						localElement = this.readDataElement(metaPath.getBytes(), 0, null, readMode);
					} else if (this.currentElement != null) {
						this.level = this.lastLevel - 1;
						int startIndex = 0;
						// Paths longer than the root path are read from the offset just after it,
						// because the current element already stands at the root path. Shorter
						// paths are read from offset 0.
						if (this.rootPath != null && metaPath.getBytes().length > this.rootPath.length) {
							startIndex = this.rootPath.length;
						}
						localElement = this.readDataElement(metaPath.getBytes(), startIndex, this.currentElement, readMode);
						this.level = 0;
					}
				} else {
					localElement = this.readDataElement(metaPath.getBytes(), parentIndex, parentElement, readMode);
				}
			}
			try {
				this.values[i] = localElement;
			} catch (ArrayStoreException ex) {
				throw ExceptionFactory.newException(null, ex, 9947,
						new Object[] { (localElement == null) ? "" : localElement.getType().name(), field.getDataType().name(),
								field.getOwningTable().getName() + '.' + field.getName() });
			}
		}
		if (returnToInitIdx) {
			this.level = initialIdx;
		}
		return true;
	}

	/**
	 * A value supplied for the column is forced to the column's type. Otherwise a non-null default
	 * becomes a VarChar value, and if there is neither, the result is null.
	 */
	protected Value materializeValueFromQuery(final ColumnMetadata2 field, final Map<ColumnMetadata2, Object> echoedValues) {
		if (echoedValues != null) {
			final Object value = echoedValues.get(field);
			if (value != null) {
				return ValueFactory.INSTANCE.forceValue(field.getColumn().getName(), field.getDataType(), value);
			}
		}
		final String defValue = this.getFieldDefaultValue(field.getColumn());
		if (defValue != null) {
			return ValueFactory.INSTANCE.ofVarChar(field.getColumn().getName(), defValue);
		}
		return null;
	}

	protected String getFieldDefaultValue(final MetaField column) {
		return column.getDefaultValue();
	}

	/**
	 * The new row is shared recursively with every nested reader, so all of them flatten the same
	 * document.
	 */
	protected Row newDataRow() {
		this.setDataRowInNestedReaders(new Row());
		return this.dataRow;
	}

	private void setDataRowInNestedReaders(final Row dataRow) {
		this.dataRow = dataRow;
		if (this.nestedReaders != null) {
			for (final RowDataReader reader : this.nestedReaders) {
				reader.setDataRowInNestedReaders(dataRow);
			}
		}
	}

	/**
	 * Position passed to the result set to look up echoed values; the default of -1 is used unless
	 * a subclass overrides this.
	 */
	protected int getCurrentPageCommandPosition() {
		return -1;
	}

	/**
	 * Must load the next native row into dataRow and return false at the end of the data;
	 * readOneRow then closes the reader.
	 */
	protected abstract boolean readNativeRow();

	static {
		// Placeholders indexed by type code: code 0 has none, and every other code maps to an
		// empty container named "NULL" of the class shown.
		emptyTypes = new Value[] { null, new UdtValue("NULL"), new UdtValue("NULL"), new TupleValue("NULL"),
				new SetValue("NULL"), new ListValue("NULL"), new MapNode("NULL") };
	}
}
