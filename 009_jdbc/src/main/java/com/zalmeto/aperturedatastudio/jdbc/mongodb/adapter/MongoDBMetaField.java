package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ComplexKind;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaItem;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.schemainfo.MongoDBSchemaColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.ByteKeyMatcher;

import java.util.Map;

/**
 * A scalar field of a MongoDB document: a column of a collection's table. Besides the column it
 * keeps what the schema scan found about the value: its simple (document) name, whether it sits
 * in an array, whether the scan generated it as a row id or as the key of a normalized table, and
 * the normal base of that table.
 */
public class MongoDBMetaField extends NativeMetaField implements MongoDBField
{
    private String simpleName = null;
    private String normalBase = null;
    private boolean arrayMember = false;
    private boolean generatedRowId = false;
    private boolean normalizedForeignKey = false;
    private boolean visible = true;
    private ByteKeyMatcher key = null;
    private String qualifiedName = null;

    MongoDBMetaField(final MetaItem parentItem, final MongoDBNativeType type)
    {
        super(parentItem, type.getExternalNativeName());
    }

    /** A copy of source (what the scan found included) for the map's derived columns. */
    private MongoDBMetaField(final MongoDBMetaField source)
    {
        super((NativeMetaObject) source.ownerObject, source);
        simpleName = source.simpleName;
        normalBase = source.normalBase;
        arrayMember = source.arrayMember;
        generatedRowId = source.generatedRowId;
        normalizedForeignKey = source.normalizedForeignKey;
        visible = source.visible;
    }

    @Override
    protected NativeMetaField copyOf(Map<AbstractColumn, String> translations, boolean needAll, MetaPath newFieldPath)
    {
        return (NativeMetaField) copyOfImpl(new MongoDBMetaField(this), translations, needAll, newFieldPath);
    }

    /**
     * The names of the field's parent fields and its own, joined by dots: the path of the value in
     * the document, for example "address.city".
     */
    static StringBuilder buildQualifiedName(final MongoDBField field)
    {
        final MongoDBField parentField = field.getParentField();
        final StringBuilder sb = (null == parentField) ? new StringBuilder() : buildQualifiedName(parentField).append('.');
        return sb.append(field.getName());
    }

    /**
     * Takes the server's description of the column. A column named "_id" or flagged as a primary
     * key gets the current key count as its ordinal and becomes non-nullable; the updated count is
     * returned.
     */
    int initializeFromServerDefinition(final MongoDBSchemaColumn serverColumnInfo, int primaryKeyCount)
    {
        simpleName = serverColumnInfo.getSimpleName();
        normalBase = serverColumnInfo.getNormalBase();
        arrayMember = serverColumnInfo.isArrayMember();
        generatedRowId = serverColumnInfo.isGeneratedRowId();
        normalizedForeignKey = serverColumnInfo.isGenerated() && serverColumnInfo.hasForeignKey();
        visible = serverColumnInfo.isVisible();
        setGenerated(serverColumnInfo.isGenerated());
        setName(simpleName);
        if (simpleName.equals("_id") || serverColumnInfo.isPrimaryKeyCol())
        {
            setPrimaryKeyOrdinal(primaryKeyCount++);
            setNullable(false);
        }
        return primaryKeyCount;
    }

    /** The field's name in the document; null when it was not made from a server definition. */
    public String getSimpleName()
    {
        return simpleName;
    }

    /** The path of the normalized array whose table this field belongs to; null for a collection. */
    public String getNormalBase()
    {
        return normalBase;
    }

    /** Whether the schema scan left the column visible; a hidden one is not mapped. */
    public boolean isVisible()
    {
        return visible;
    }

    /** Whether the scan generated this field as the row id of its table. */
    public boolean isGeneratedRowId()
    {
        return generatedRowId;
    }

    /** Whether the scan generated this field as the key of a normalized table to its parent row. */
    public boolean isNormalizedForeignKey()
    {
        return normalizedForeignKey;
    }

    /** Whether the value can be an element of an array. */
    public boolean couldBeArrayMember()
    {
        return arrayMember || isParentArray();
    }

    @Override
    public ByteKeyMatcher getKey()
    {
        // Built lazily from the name, as for complex fields.
        if (null == key)
        {
            final byte[] nameBytes = name.getBytes(StringUtils.CHARSET);
            key = new ByteKeyMatcher(nameBytes, 0, nameBytes.length);
        }
        return key;
    }

    @Override
    public String getQualifiedName()
    {
        if (null == qualifiedName)
            qualifiedName = buildQualifiedName(this).toString();
        return qualifiedName;
    }

    @Override
    public boolean isParentArray()
    {
        final MongoDBMetaComplexField parentField = getParentField();
        return null != parentField && parentField.getComplexType() == ComplexKind.LIST;
    }

    @Override
    public boolean isParentDocument()
    {
        final MongoDBMetaComplexField parentField = getParentField();
        return null != parentField && parentField.getComplexType() != ComplexKind.LIST;
    }

    /** A scalar is never a normalized array itself. */
    @Override
    public boolean isNormalizedArray()
    {
        return false;
    }

    /** The complex field this one is a member of; null for a top-level field. */
    @Override
    public MongoDBMetaComplexField getParentField()
    {
        return (parent instanceof MongoDBMetaComplexField) ? (MongoDBMetaComplexField) parent : null;
    }
}
