package com.zalmeto.aperturedatastudio.rightnowutil;

/**
 * Facts of the running Java runtime.
 */
public class JvmInfo {

    /** The specification version as a number: 1.8 for Java 8, 17.0 for Java 17. */
    public static float getJavaVersion() {
        return Float.parseFloat(System.getProperty("java.specification.version"));
    }

    public static float javaVersion() {
        return getJavaVersion();
    }
}
