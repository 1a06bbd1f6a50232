package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.io.IOException;

/**
 * Forces the data written to a file down to its storage.
 */
public interface FileCommit {

    void sync() throws IOException;
}
