/*
 * Holds an immutable start/end pair plus mutable tag, name and level labels.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

public class Span {
	static String revision = "$Revision$";

	private final int start; /* Span start */

	private final int end; /* Span end */

	private String tag;

	private String name;

	private int level;

	public Span(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Starts at 0 and ends at offset times the base start plus the base end, copying the base's
	 * labels; for example, a base of (4, 10) with offset 3 gives (0, 22).
	 */
	public Span(int offset, Span base) {
		this.start = 0;
		this.end = (offset * base.start) + base.end;
		this.tag = base.tag;
		this.name = base.name;
		this.level = base.level;
	}

	public int getStart() {
		return this.start;
	}

	public int getEnd() {
		return this.end;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

}
