package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

/**
 * Key for the name cache: a snapshot of the characters of a name buffer.
 */
public final class NameKey {
	private final String text;

	private NameKey(String text) {
		this.text = text;
	}

	public static NameKey of(CharSequence chars) {
		return new NameKey(chars.toString());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NameKey && ((NameKey) o).text.equals(text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}
}
