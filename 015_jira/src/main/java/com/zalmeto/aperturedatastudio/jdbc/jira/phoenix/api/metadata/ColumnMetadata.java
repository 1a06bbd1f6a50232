package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataElement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.convert.ValueConverter;

/**
 * A result column as the SQL engine describes it to a driver: its name and descriptor, the
 * native column (field) it reads, its type, and how its values are parsed and written.
 */
public interface ColumnMetadata extends ParameterMetadata
{
    NamedElement getDescriptor();

    @Override
    String getName();

    /** The SQL type code (java.sql.Types) of the column. */
    int getTypeCode();

    /** The SQL type code of the values the service returns for the column. */
    int getSqlType();

    DataType getDataType();

    /** The native column the result column reads. */
    Column getColumn();

    /** The native column, as a field of its table. */
    Column getField();

    ColumnMeta getColumnMeta();

    TableMetadata getTable();

    /** The path of the column's value in the service's documents. */
    FieldPath getPath();

    /** The path of the column in the SQL model (the table's path and the column's name). */
    FieldPath getColumnPath();

    /** The column this one is derived from, or this column itself. */
    ColumnMetadata getSourceColumn();

    /** The position of the column in the table's key, or -1. */
    int getKeyIndex();

    /** True for a column the engine generates (such as a row number) rather than reads. */
    boolean isGenerated();

    String getDefaultValue();

    /** The value text parses to for the value type (a DataType), read in the session's settings. */
    Object parseValue(Request request, Object valueType, String text);

    /** The column's value for an element a service returned (such as a generated key). */
    Object convert(Request request, DataElement element);

    /** The value as text for a request, written by converter in the session's settings. */
    String convertValue(Request request, ValueConverter converter, Object value);
}
