package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.io;

import java.io.BufferedReader;

/**
 * The character input a reader starts from.
 */
public class ReaderInput {
	private final BufferedReader reader;

	public ReaderInput(BufferedReader reader) {
		this.reader = reader;
	}

	public BufferedReader getBufferedReader() {
		return reader;
	}
}
