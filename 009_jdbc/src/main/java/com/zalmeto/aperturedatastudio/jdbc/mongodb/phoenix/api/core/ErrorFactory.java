package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import java.util.Arrays;

/**
 * Immutable text held in one of three forms chosen by length. Because of() always picks the form
 * from the length, equal text lands in the same class, so equals compares only within a class.
 */
public abstract class ErrorFactory {
	private static final EmptyText EMPTY = new EmptyText();

	public static ErrorFactory of(StringBuilder sb) {
        switch (sb.length()) {
	        case 0:
	            return EMPTY;
	        case 1:
	            return new SingleCharText (sb.charAt(0));
	        default:
	            return new CharArrayText (sb);
        }
	}

	static class EmptyText extends ErrorFactory {
		private EmptyText() {
		}
		public int hashCode() {
			return 0;
		}
		public boolean equals(Object o) {
			return (o instanceof EmptyText);
		}
	}

	static class SingleCharText extends ErrorFactory {
		final char value;
		private SingleCharText(char value) {
			super();
			this.value = value;
		}
		public int hashCode() {
			return value;
		}
		public boolean equals(Object o) {
			return (o instanceof SingleCharText) && (this.value == ((SingleCharText) o).value);
		}
	}
	
	static class CharArrayText extends ErrorFactory {
		final char value[];
		int hashCode;

		/**
		 * The chars are copied, so later changes to the builder do not show here.
		 */
		private CharArrayText(StringBuilder sb) {
			int len = sb.length();
			this.hashCode = 0;
			this.value = new char[len];
			sb.getChars(0, len, value, 0);
		}
		
		public int hashCode() {
			// 0 means not yet computed.
			if (hashCode == 0) {
				hashCode = Arrays.hashCode(value);
			}
			return hashCode;
		}
		public boolean equals(Object o) {
			return (o instanceof CharArrayText) && (Arrays.equals(this.value, ((CharArrayText) o).value));
		}
	}
}
