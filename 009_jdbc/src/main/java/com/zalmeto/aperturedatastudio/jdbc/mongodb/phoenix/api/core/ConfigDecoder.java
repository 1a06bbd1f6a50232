package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

/**
 * Prepares the text of a configuration resource for the JSON parser: comments (// to the end of
 * the line and block comments) are removed outside string literals, so the resources can be
 * commented. Other text is passed on as it is.
 */
public final class ConfigDecoder {

    private static final ConfigDecoder INSTANCE = new ConfigDecoder();

    private ConfigDecoder() {
    }

    public static ConfigDecoder getInstance() {
        return INSTANCE;
    }

    public String decode(String text) {
        StringBuilder out = new StringBuilder(text.length());
        boolean inString = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (inString) {
                out.append(c);
                if (c == '\\' && i + 1 < text.length()) {
                    out.append(text.charAt(++i));
                } else if (c == '"') {
                    inString = false;
                }
                i++;
            } else if (c == '"') {
                inString = true;
                out.append(c);
                i++;
            } else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '/') {
                while (i < text.length() && text.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() : end + 2;
                out.append(' ');
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
