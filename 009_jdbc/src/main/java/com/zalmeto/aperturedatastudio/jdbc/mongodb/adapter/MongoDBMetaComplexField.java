/*
 * Represents a complex column in the MongoDB metadata model and adapts it to the MongoDBField
 * view. The byte key and the qualified name are computed on first request and then cached. Copies
 * made through copyOf share the original's byte key but rebuild the qualified name. A server
 * column definition sets the name and, for _id or primary key columns, the key ordinal and
 * non-nullability.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaComplexField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaItem;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnRole;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ComplexKind;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.schemainfo.MongoDBSchemaColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.ByteKeyMatcher;

import java.util.Map;

/**
 * The Class MongoDBMetaComplexField
 */
public class MongoDBMetaComplexField extends MetaComplexField implements MongoDBField
{
    /**
     * Instantiates a new complex meta field.
     *
     * @param parentItem
     *            the parent item
     * @param kind
     *            the complex kind
     * @param columnIndex
     *            the column index
     * @throws PhoenixException
     */
    MongoDBMetaComplexField(final MetaItem parentItem, final ComplexKind kind, final int columnIndex) throws PhoenixException
    {
        super(parentItem, kind, columnIndex);
    }

    private MongoDBMetaComplexField(MongoDBMetaComplexField original)
    {
        super(original);
        // The copy shares the original's encoded name and matcher, but its qualified name is
        // cleared so the copy computes its own on first request.
        nameBytes = original.nameBytes;
        key = original.key;
        qualifiedName = null;
    }

    private byte[] nameBytes = null;
    private ByteKeyMatcher key = null;

    @Override
    public ByteKeyMatcher getKey()
    {
        if (null == key)
        {
            // The name is encoded with StringUtils.CHARSET and the matcher covers the whole byte
            // array; both are then reused on later calls.
            nameBytes = name.getBytes(StringUtils.CHARSET);
            key = new ByteKeyMatcher(nameBytes, 0, nameBytes.length);
        }
        return key;
    }

    int initializeFromServerDefinition(MongoDBSchemaColumn serverColumnInfo, int primaryKeyCount)
    {
        // A column counts as a key when its simple name is exactly "_id" or the server marks it as
        // a primary key column.
        boolean isObjectId = serverColumnInfo.getSimpleName().equals("_id") || serverColumnInfo.isPrimaryKeyCol();
        setName(serverColumnInfo.getSimpleName());
        if (isObjectId)
        {
            // The current count becomes this column's ordinal and the count then advances;
            // starting from 0, an _id column gets ordinal 0 and the method returns 1.
            setPrimaryKeyOrdinal(primaryKeyCount++);
            setNullable(false);
        }
        // Callers pass the returned count into the next column, so key ordinals stay consecutive;
        // a non-key column returns the count unchanged.
        return primaryKeyCount;
    }

    private String qualifiedName = null;

    @Override
    public String getQualifiedName()
    {
        if (null == qualifiedName)
            qualifiedName = MongoDBMetaField.buildQualifiedName(this).toString();
        return qualifiedName;
    }

    @Override
    public boolean isParentArray()
    {
        return false;
    }

    @Override
    public boolean isParentDocument()
    {
        return false;
    }

    @Override
    public MongoDBMetaComplexField getParentField()
    {
        // The parent is cast to a MongoDB complex field, so this assumes a complex field's parent
        // is itself of that type.
        return (MongoDBMetaComplexField) parent;
    }

    @Override
    protected MongoDBMetaComplexField copyOf(final Map<AbstractColumn, String> clonedFields, final boolean instantiateFields,
                                                                  final MetaPath fullName)
    {
        // A fresh copy is made through the private copy constructor, then filled in by the base
        // class's copyOfImpl with the cloned field map and the full name.
        return (MongoDBMetaComplexField) copyOfImpl(new MongoDBMetaComplexField(this), clonedFields, instantiateFields, fullName);
    }

    @Override
    public boolean isNormalizedArray()
    {
        // True only for LIST columns whose normalization hint, looked up with these arguments,
        // resolves to NORMALIZE.
        return (getComplexType() == ComplexKind.LIST && getNormalizationHint(2, 12, false) == ColumnRole.NORMALIZE);
    }
}
