/*
 * Static registry of collations keyed 0 to 3. Ids 0, 1 and 3 map to shared
 * AbstractStringComparator constants. Id 2 maps to a comparator that is created once at class load
 * and made case-insensitive there. The case-sensitive and case-insensitive accessors return
 * collations zero and one.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.AbstractStringComparator;

import java.util.HashMap;
import java.util.Map;

public class Collations {

	// === Collation Instances by Id === ===
	private static final Map<Integer, Collation> collationsById;

	/**
	 * Static fields and blocks initialize in textual order, so this comparator exists before the
	 * static block below changes its case sensitivity; moving it below the block would leave it
	 * null there.
	 */
	private static final Collation defaultCollation = createDefaultCollation();
	private static final int defaultCollationId = 2;
	static {
		defaultCollation.setCaseSensitive(false);

		Map<Integer, Collation> collById = new HashMap<Integer, Collation>();
		collById.put(0, AbstractStringComparator.COLLATION_ZERO);
		collById.put(1, AbstractStringComparator.COLLATION_ONE);
		collById.put(2, defaultCollation);
		collById.put(3, AbstractStringComparator.COLLATION_THREE);
		collationsById = collById;
	}

	public static Collation getCollationZero() {
		return AbstractStringComparator.COLLATION_ZERO;
	}

	public static Collation getCollationOne() {
		return AbstractStringComparator.COLLATION_ONE;
	}

	public static Collation getCollationThree() {
		return AbstractStringComparator.COLLATION_THREE;
	}

	/** The case-sensitive collation (collation zero). */
	public static Collation getCaseSensitive() {
		return getCollationZero();
	}

	/** The case-insensitive collation (collation one). */
	public static Collation getCaseInsensitive() {
		return getCollationOne();
	}

	public static Collation getDefaultCollation() {
		return defaultCollation;
	}

	// === Creation === ===
	public static AbstractStringComparator createDefaultCollation() {
		// Each call builds a new comparator; only the one made at class load is the registered
		// default.
		return AbstractStringComparator.create();
	}
}
