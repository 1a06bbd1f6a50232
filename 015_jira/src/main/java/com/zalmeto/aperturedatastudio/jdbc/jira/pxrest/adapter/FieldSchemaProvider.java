package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import java.io.Writer;

/**
 * Writes a JSON schema of a service's fields ("name": "type" entries, objects for nested fields),
 * read by the loader in addition to the table definitions.
 */
public interface FieldSchemaProvider
{
    void writeFieldSchema(Writer writer) throws Exception;
}
