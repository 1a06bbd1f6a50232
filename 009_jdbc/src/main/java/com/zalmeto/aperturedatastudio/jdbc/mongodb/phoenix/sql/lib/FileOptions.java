package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

/**
 * The mode a driver file is written with: the CompressMap option, the size above which the
 * content is compressed (0 or unset: never).
 */
public final class FileOptions {

    static final String COMPRESS_MAP = "CompressMap";

    private FileOptions() {
    }

    public static int getWriteOptions(String fileName, ConnectionOptions options) {
        Integer threshold = options == null ? null : options.getInteger(COMPRESS_MAP);
        return threshold == null || threshold < 0 ? 0 : threshold;
    }
}
