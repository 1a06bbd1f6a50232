/*
 * Reports precision and scale for column types: a fixed set of type codes gets hard-coded answers,
 * and every other code defers to TypeInfo. Code 6 reports precision 24. Codes 6, 7, 8 and 91
 * report no scale bounds (null). Code 14 pins the scale range to 0..0, and codes 92 to 95 allow
 * scale 0..9.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.AbstractDal;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.BaseType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.IntegerCache;

/**
 * Overrides precision and scale for specific type codes; other codes defer to TypeInfo.
 */
public class NumericPrecisionType extends TypeInfo {

	public NumericPrecisionType(BaseType<?> baseType, AbstractDal abstractDal) {
		super(baseType, abstractDal);
	}

	@Override
	public int getPrecision() {

		if (getTypeCode() == 6) {
			return 24;
		}

		return super.getPrecision();
	}

	/**
	 * Built once as static fields; the scale getters below return them as their bounds.
	 */
	private static final Integer zeroValue = IntegerCache.valueOf(0);

	private static final Integer nineValue = IntegerCache.valueOf(9);

	@Override
	public Integer getMinimumScale() {
		switch (getTypeCode()) {
		case 6:
		case 7:
		case 8:
		case 91:
			return null;

		case 14:
		case 92:
		case 93:
		case 94:
		case 95:
			return zeroValue;

		default:
			return super.getMinimumScale();
		}
	}

	@Override
	public Integer getMaximumScale() {
		switch (getTypeCode()) {
		case 6:
		case 7:
		case 8:
		case 91:
			return null;

		case 14:
			return zeroValue;

		case 92:
		case 93:
		case 94:
		case 95:
			return nineValue;

		default:
			return super.getMaximumScale();
		}
	}
}
