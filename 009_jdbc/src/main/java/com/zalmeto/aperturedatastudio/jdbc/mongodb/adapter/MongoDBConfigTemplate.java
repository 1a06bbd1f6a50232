package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.props.PropertyConfig;

/**
 * The configuration options (schema map settings) of the MongoDB driver, defined in the
 * MongoDBLocal bundle over the common ones.
 */
public class MongoDBConfigTemplate extends PropertyConfig {

    public static final MongoDBConfigTemplate configTemplate = new MongoDBConfigTemplate();

    private MongoDBConfigTemplate() {
        super("com.zalmeto.aperturedatastudio.jdbc.mongodb.MongoDBLocal");
    }
}
