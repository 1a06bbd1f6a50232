/*
 * Generic leaf that pairs any data object with the ColumnType chosen at creation, so getValueType
 * reports that stored type rather than a fixed one.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Base64Codec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;

/** value data implementation */
public class TypedValue<T> extends DataValue implements DataItem<T> {

	private ColumnType valueType;
	private T data;

	TypedValue(String name, ColumnType dt, T value) {
		super(name);
		this.data = value;
		this.valueType = dt;
	}

	@Override
	public ColumnType getValueType() {
		return this.valueType;
	}

	@Override
	public T getData() {
		return this.data;
	}

	/**
	 * Output follows the type's char code: 'c' types are written as quoted text, 'x' types must
	 * hold a ByteArrayValue and are written as quoted Base64, and other types use toString without
	 * quotes. Null data prints null.
	 */
	@Override
	public StringBuilder appendValue(StringBuilder sb, boolean appendName) {
		if (appendName) {
			appendName(sb);
		}

		if (this.data == null) {
			sb.append("null");
			return sb;
		}

		switch (this.valueType.getCharCode()) {
		case 'c':
			appendQuoted(sb, this.data.toString());
			break;
		case 'x':
			byte[] buffer = ((ByteArrayValue) this.data).getBytes();
			sb.append('"').append(Base64Codec.encode(buffer)).append('"');
			break;
		default:
			sb.append(this.data.toString());
		}

		return sb;
	}

	@Override
	public String toString() {
		// The data is framed between « and », so empty or space-padded values stay visible.
		return this._name + ':' + this.valueType.name() + ":\u00AB" + this.data + '\u00BB';
	}

	@Override
	public void writeTo(ByteBuilder w) {
		throw new UnsupportedOperationException("serialize");
	}
}
