package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.ArrayList;
import java.util.logging.Logger;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.SchemaListMetadata;

/**
 * A database of the embedded SQL engine.
 */
public class CloudDatabase {
    /** The logger of the database's storage. */
    public final Logger logger;
    /** The schemas the adapter's metadata lists, in order. */
    public final ArrayList<SchemaListMetadata> schemaList = new ArrayList<SchemaListMetadata>();
    /** The owners whose objects may be referred to from views. */
    public final AccessControl accessRules = new AccessControl();
    private final SchemaRegistry registry = new SchemaRegistry();

    public CloudDatabase(Logger logger) {
        this.logger = logger;
    }

    public SchemaRegistry getRegistry() {
        return registry;
    }
}
