package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

import java.io.IOException;
import java.io.InputStream;

/**
 * The files of a database as a schema-map upgrade reads them, by name.
 */
public interface SqlLibrary {

    /** The file's content, uncompressed when it was stored compressed. */
    InputStream getInputStream(String name) throws IOException;
}
