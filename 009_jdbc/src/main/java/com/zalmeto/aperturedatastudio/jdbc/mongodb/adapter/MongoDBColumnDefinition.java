package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ColumnDefinition;

/**
 * A column of a MongoDB table being defined; documents take any field, so it adds nothing to the
 * common definition.
 */
class MongoDBColumnDefinition extends ColumnDefinition {
}
