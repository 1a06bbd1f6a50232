/*
 * Represents one record as a container of named fields with new, dirty and deleted flags, and
 * applies changes to it by walking a MetaPath of entries against one ResultBatch row. setPath,
 * setPathCreate and removePath each handle one path entry per call. They create missing containers
 * through ValueFactory, swap a UDT child for a struct copy when the path expects a Map, and then
 * hand the rest of the path to the child. mergeField walks the same kind of path over an old value
 * and a value being built, and returns null when the leaf is unchanged. For List containers the
 * current write position is kept in the last result column of the batch row, and mergeField and
 * findChild share it.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.BaseMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath.MetaEntry;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DateTimeHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.TimeValueConverter;

public class Row extends MapValue {

	public Row() {
		super(null);
	}

	@Override
	public ColumnType getValueType() {
		return ColumnType.Row;
	}

	/** New: 1; Dirty: 2; Deleted: 4 */
	private int flags;

	/**
	 * Passing false clears bit 1 through the inverted mask and leaves the dirty and deleted bits
	 * as they were.
	 */
	public void setNew(boolean value) {
		if (value)
			this.flags |= 1;
		else
			this.flags &= ~1;
	}

	public boolean isNew() {
		return (this.flags & 1) != 0;
	}

	public void setDirty(boolean value) {
		if (value)
			this.flags |= 2;
		else
			this.flags &= ~2;
	}

	public boolean isDirty() {
		return (this.flags & 2) != 0;
	}

	public void setDeleted(boolean value) {
		if (value)
			this.flags |= 4;
		else
			this.flags &= ~4;
	}

	public boolean isDeleted() {
		return (this.flags & 4) != 0;
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();

		res.append(this._name).append(":Row:{");
		boolean first = true;
		for (DataValue v : this.fields.values()) {
			if (first) {
				first = false;
			} else {
				res.append(',');
			}
			res.append(v == null ? "null" : v.toString());
		}
		res.append('}');

		return res.toString();
	}

	@Override
	public void writeTo(ByteBuilder w) {
		w.appendByte((byte) 82);
		w.appendInt(this.fields.size());
		for (DataValue v : this.fields.values()) {
			w.appendInt(v._name.length());
			w.appendText(v._name);
			v.writeTo(w);
		}
	}

	@Override
	public boolean removePath(MetaEntry[] path, int pathIndex, ResultBatch result, int rowIndex) {
		boolean removed = false;
		Row container = this;

		MetaPath.MetaEntry info = path[pathIndex];
		DataValue child = container.getField(info.stringValue);
		int nextIndex = pathIndex + 1;
		if (nextIndex != path.length) {
			if (child != null) {
				// A UDT stored where the path expects a Map is first replaced in this row by a
				// struct copy, so that the removal runs on the copy.
				if (child.getValueType() == ColumnType.UDT && info.type == ColumnType.Map) {
					child = ((UdtValue) child).toStructCopy();
					container.updateField(child);
				}

				removed = child.removePath(path, nextIndex, result, rowIndex);
				// A list left with no items after the removal is dropped from the row rather than
				// kept empty.
				if (child.getValueType() == ColumnType.List) {
					ListData lv = ((ListData) child);
					if (lv.items.isEmpty()) {
						container.fields.remove(lv._name);
					}
				}
			}
		} else {
			// For a Map leaf, the key to remove comes from the batch row at column pathIndex + 1,
			// not from the path; a missing map gives false.
			if (info.type == ColumnType.Map) {
				MapData map = (MapData) child;
				removed = map != null && map.removeValue(result.rows[rowIndex][nextIndex]);
			} else {
				// Any other leaf is removed under the child's own name, and the result is false
				// when no such field exists.
				removed = child != null && container.fields.remove(child._name) != null;
			}
		}

		return removed;
	}

	@Override
	public boolean setPath(MetaEntry[] path, int pathIndex, ResultBatch result, int rowIndex, int colIndex) {
		boolean created = true;
		Row container = this;

		MetaPath.MetaEntry info = path[pathIndex];

		int nextIndex = pathIndex + 1;
		if (nextIndex != path.length) {
			DataValue child = container.getField(info.stringValue);
			if (child == null) {
				child = ValueFactory.INSTANCE.createContainer(info);
				container.putField(child);
			} else if (child.getValueType() == ColumnType.UDT && info.type == ColumnType.Map) {
				child = ((UdtValue) child).toStructCopy();
				container.updateField(child);
			}
			created = child.setPath(path, nextIndex, result, rowIndex, colIndex);
		} else {
			// The leaf replaces any field of the same name, and its name and type come from the
			// result column.
			DataValue child = createField(result.rows[rowIndex][colIndex], result.columns[colIndex]);
			container.updateField(child);
		}

		return created;
	}

	@Override
	public boolean setPathCreate(MetaEntry[] path, int pathIndex, ResultBatch result, int rowIndex, int colIndex) {
		boolean created = true;
		Row container = this;

		MetaPath.MetaEntry info = path[pathIndex];

		int nextIndex = pathIndex + 1;
		if (nextIndex != path.length) {
			DataValue child = container.getField(info.stringValue);
			if (child == null) {
				child = ValueFactory.INSTANCE.createContainer(info);
				container.putField(child);
			} else if (child.getValueType() == ColumnType.UDT && info.type == ColumnType.Map) {
				child = ((UdtValue) child).toStructCopy();
				container.updateField(child);
			}
			created = child.setPathCreate(path, nextIndex, result, rowIndex, colIndex);
		} else {
			DataValue child = createField(result.rows[rowIndex][colIndex], result.columns[colIndex]);
			container.updateField(child);
		}

		return created;
	}

	/**
	 * Compares the old value in row with the batch cell and builds the changed path into newRow. A
	 * null return means the leaf is unchanged, and it unwinds every level so nothing is added. For
	 * example, old item 5 against cell 5 of the same class gives null, while cell 6 gives a new
	 * field that each level wraps into its container.
	 */
	public DataValue mergeField(DataValue row, DataValue newRow, MetaPath.MetaEntry[] path, int pathIndex, ResultBatch result, int rowIndex, int colIndex) {
		DataValue v;
		MetaPath.MetaEntry info = path[pathIndex];
		int nextIndex = pathIndex + 1;
		if (nextIndex != path.length) {
			DataValue result_v;
			DataValue new_v;
			// A fresh container is made when there is no target or the target is named for a
			// different entry; a target with an empty name is reused.
			if (newRow == null || (!StringUtils.isEmpty(newRow.getName()) && !newRow.getName().equals(info.stringValue))) {
				new_v = ValueFactory.INSTANCE.createContainer(info);
				result_v = null;
			} else {
				new_v = newRow;
				result_v = findChild(newRow, path, result, rowIndex, nextIndex);
			}

			if (row != null) {
				// When the old value is a List and the target has no matching child, the old list
				// itself becomes the container to write into, and the old item at the write
				// position becomes the merge target.
				boolean nonScalar = row.getValueType() == ColumnType.List;
				if (result_v == null && nonScalar) {
					new_v = (ListData) row;
				}
				row = findChild(row, path, result, rowIndex, nextIndex);
				if (result_v == null && nonScalar) {
					result_v = row;
				}
			}

			DataValue merged = mergeField(row, result_v, path, nextIndex, result, rowIndex, colIndex);
			if (merged == null) {
				return null;
			}

			switch (new_v.getValueType()) {
			case UDT:
				UdtValue uv = (UdtValue) new_v;
				uv.putIfNotNull(merged);
				break;
			case Map:
				MapData mv = (MapData) new_v;
				mv.put(path[nextIndex].stringValue, merged);
				break;
			case List:
				ListData lv = (ListData) new_v;
				// the last result column keeps the current list write position
				Integer w_pos = (Integer) result.rows[rowIndex][result.resultColumns.length - 1];
				// With no stored position the write goes after the last item, so a 3-item list
				// writes at 3; the position that setAt returns is stored back in the same cell for
				// the next merge.
				if (w_pos == null) {
					w_pos = lv.items.size();
				}
				w_pos = lv.setAt(merged, w_pos);
				result.rows[rowIndex][result.resultColumns.length - 1] = w_pos;
				break;
			}
			v = new_v;
		} else {
			Object value = result.rows[rowIndex][colIndex];

			// When both sides are null there is nothing to merge at this leaf.
			if (value == null && row == null) {
				return null;
			}

			if (row instanceof DataItem) {
				DataItem item = (DataItem) row;
				Object old = item.getData();

				if (value == null && old == null) {
					return null;
				} else if (value != null && old != null) {
					// Values of the same class are compared directly with StringUtils.isEqual.
					if (old.getClass().equals(value.getClass())) {
						if (StringUtils.isEqual(old, value)) {
							return null;
						}

					} else {
						ColumnType ctype = result.columns[colIndex].getDataType();

						// For temporal columns, both sides are parsed with the column formatting
						// before comparing, so a string and an already-parsed value can still
						// match; other types are compared by their text forms.
						if (ctype == ColumnType.Date || ctype == ColumnType.Time || ctype == ColumnType.Timestamp || ctype == ColumnType.TimeWithTimeZone || ctype == ColumnType.TimestampWithTimeZone) {
							old = convertValue(result.columns[colIndex], old);
							value = convertValue(result.columns[colIndex], value);
							if (StringUtils.isEqual(old, value))
								return null;
						} else if (StringUtils.sameText(old.toString(), value.toString())) {
							return null;
						}
					}
				}
			}

			// Reached when the value differs, or when the old side is null or is not a DataItem.
			v = createField(value, result.columns[colIndex]);
		}

		return v;
	}

	/**
	 * Parses only String values, using the column formatting; TimeWithTimeZone is parsed as Time
	 * and TimestampWithTimeZone as Timestamp. When parsing throws or the type is not temporal, the
	 * value is returned unchanged.
	 */
	private Object convertValue(Column n, Object v) {
		if (v instanceof String) {
			String fmt = ((NativeColumn) n.getDefinition()).getFormatting();
			DataValue value = null;
			try {
				switch (n.getDataType()) {
				case TimeWithTimeZone:
				case Time:
					value = ValueFactory.INSTANCE.createTyped(null, ColumnType.Time, TimeValueConverter.parseTime(v.toString(), fmt, false));
					break;
				case Date:
					value = ValueFactory.INSTANCE.createTyped(null, ColumnType.Date, DateTimeHandler.parseTimestamp(v.toString(), java.sql.Types.DATE, fmt, false));
					break;
				case TimestampWithTimeZone:
				case Timestamp:
					value = ValueFactory.INSTANCE.createTyped(null, ColumnType.Timestamp, DateTimeHandler.parseTimestamp(v.toString(), java.sql.Types.TIMESTAMP, fmt, false));
					break;
				}
			} catch (Exception e) {
			}
			if (value != null) {
				DataItem<?> data = (DataItem<?>) value;
				v = data.getData();
			}
		}
		return v;
	}

	/**
	 * Builds a leaf named after the column definition, or after the column itself when the
	 * definition name is artificial. UDT columns are cast to BinaryValue and VarChar columns to
	 * String without a check, so the cell must already hold that type.
	 */
	private DataValue createField(Object value, Column column) {
		DataValue v;
		String name = column.getDefinition().getName();
		if (BaseMetadata.isArtificialName(name)) {
			name = column.getName();
		}
		if (column.isUdt()) {
			v = ValueFactory.INSTANCE.createBinary(name, (BinaryValue) value);
		} else if (column.isVarChar()) {
			v = ValueFactory.INSTANCE.createRaw(name, (String) value);
		} else {
			v = ValueFactory.INSTANCE.createTyped(name, column.getDataType(), value);
		}
		return v;
	}

	/**
	 * Finds the child for path[pathIndex] by name inside a UDT or Map. For a List it uses the
	 * stored write position and returns null when that position equals the list size, which marks
	 * an append slot. Other value types give null.
	 */
	private DataValue findChild(DataValue value, MetaEntry[] path, ResultBatch result, int rowIndex, int pathIndex) {
		DataValue child;

		switch (value.getValueType()) {
		case UDT:
			UdtValue v0 = (UdtValue) value;
			child = v0.getField(path[pathIndex].stringValue);
			break;
		case Map:
			MapData v1 = (MapData) value;
			child = v1.getValue(path[pathIndex].stringValue);
			break;
		case List:
			ListData lv = ((ListData) value);
			Integer w_pos = (Integer) result.rows[rowIndex][result.resultColumns.length - 1];
			if (w_pos == null) {
				w_pos = lv.items.size();
			}
			if (lv.size() == w_pos) {
				child = null;
			} else {
				child = lv.getItem(w_pos);
			}
			break;
		default:
			child = null;
		}

		return child;

	}
}
