package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

import java.io.File;

/**
 * Turns a file name from an option into a File: a leading "~" stands for the user's home directory,
 * and a relative name is relative to the working directory.
 */
public final class PathResolver {

	private PathResolver() {
	}

	/** optionName names the option the name came from, for the error on a missing name. */
	public static File resolve(String name, String optionName) {
		if (name == null) {
			throw new IllegalArgumentException((optionName == null ? "The option" : optionName) + " names no file");
		}
		if (name.equals("~") || name.startsWith("~/") || name.startsWith("~" + File.separator)) {
			return new File(System.getProperty("user.home") + name.substring(1));
		}
		return new File(name);
	}

	public static File resolveFile(String name, String optionName) {
		return resolve(name, optionName);
	}

	public static File resolvePath(String name, String optionName) {
		return resolve(name, optionName);
	}
}
