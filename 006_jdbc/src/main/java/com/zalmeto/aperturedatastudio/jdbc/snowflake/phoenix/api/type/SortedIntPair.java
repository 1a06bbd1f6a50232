/*
 * Unordered int pair stored with low <= high, so (a, b) and (b, a) are equal and hash alike; it
 * prints as (low-high).
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

// Pair of ints stored in ascending order
class SortedIntPair {
	private int low;
	private int high;

	SortedIntPair(int a, int b) {
		if (a < b) {
			this.low = a;
			this.high = b;
		} else {
			this.low = b;
			this.high = a;
		}
	}

	@Override
	public String toString() {
		return String.format("(%d-%d)", low, high);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SortedIntPair)) return false;
		SortedIntPair that = (SortedIntPair) o;
		return that.low == this.low && that.high == this.high;
	}

	@Override
	public int hashCode() {
		// Bit-reversing high keeps equal halves from cancelling out, where low ^ high alone would
		// hash every (n, n) to 0.
		return low ^ Integer.reverse(high);
	}
}
