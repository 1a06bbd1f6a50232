/*
 * Time-of-day leaf that wraps an IntSeconds, exposes it through DataItem.getData for comparisons,
 * and writes it either as quoted text or as a tagged binary record.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.IntSeconds;

/** value data implementation */
public class TimeValue extends DataValue implements DataItem {

	private IntSeconds timeValue;

	TimeValue(String name, IntSeconds time) {
		super(name);
		this.timeValue = time;
	}

	@Override
	public ColumnType getValueType() {
		return ColumnType.Time;
	}

	public IntSeconds getTimeValue() {
		return this.timeValue;
	}

	@Override
	public StringBuilder appendValue(StringBuilder sb, boolean appendName) {
		if (appendName) {
			appendName(sb);
		}

		sb.append('"').append(this.timeValue.formatFraction()).append('"');

		return sb;
	}

	@Override
	public String toString() {
		return this._name + ":Time:" + this.timeValue;
	}

	/**
	 * Static so a bare IntSeconds can be written without wrapping it; the layout is a one-byte
	 * tag, whole seconds as an int, then nanoseconds as an int.
	 */
	public static final void writeTime(ByteBuilder w, IntSeconds time) {
		w.appendByte((byte) 116);
		int sec = time.getSeconds();
		w.appendInt(sec);
		w.appendInt(time.getNanos());
	}

	@Override
	public void writeTo(ByteBuilder w) {
		writeTime(w, this.timeValue);
	}

	@Override
	public Object getData() {
		return this.getTimeValue();
	}

}
