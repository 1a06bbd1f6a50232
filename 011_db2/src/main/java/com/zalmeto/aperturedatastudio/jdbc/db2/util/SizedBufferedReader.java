package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * A BufferedReader whose buffer fits the expected number of chars, at most 128K.
 */
public class SizedBufferedReader extends BufferedReader {

	public SizedBufferedReader(Reader in, long size) {
		super(in, (int) Math.max(1, Math.min(size, 131072L)));
	}
}
