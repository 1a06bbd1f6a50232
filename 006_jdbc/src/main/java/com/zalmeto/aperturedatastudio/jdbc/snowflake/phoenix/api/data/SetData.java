/*
 * Set-typed list value that prints its items inside angle brackets and serializes them as a
 * one-byte tag, the item count, then each item's own encoding.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

/** value data implementation */
public class SetData extends ListValue {

	public SetData(String name) {
		super(name);
	}

	@Override
	public ColumnType getValueType() {
		return ColumnType.Set;
	}

	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();

		res.append(this._name).append(":Set:<");
		boolean first = true;
		for (DataValue item : this.getItems()) {
			if (first) {
				first = false;
			} else {
				res.append(',');
			}
			res.append(String.valueOf(item));
		}
		res.append('>');

		return res.toString();
	}

	@Override
	public void writeTo(ByteBuilder w) {
		// Null items are written with the shared null encoding, so the number of entries written
		// still matches the count.
		w.appendByte((byte) 83);
		w.appendInt(this.size());
		for (DataValue item : this.getItems()) {
			if (item == null) {
				NullData.writeNull(w);
			} else {
				item.writeTo(w);
			}
		}
	}
}
