package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

import java.io.File;
import java.io.IOException;

/**
 * Where the driver puts its temporary files: the directory named by java.io.tmpdir.
 */
public final class TempFileFactory {

	private TempFileFactory() {
	}

	public static String getTempDirectory() {
		return System.getProperty("java.io.tmpdir");
	}

	/** The base name of files kept in the temporary directory when no other is given. */
	public static String getDefault() {
		return new File(getTempDirectory(), "default").getPath();
	}

	/** A new empty file in the temporary directory, named from prefix, deleted when the JVM exits. */
	public static File createTempFile(String prefix) throws IOException {
		File f = File.createTempFile(prefix, ".tmp", new File(getTempDirectory()));
		f.deleteOnExit();
		return f;
	}
}
