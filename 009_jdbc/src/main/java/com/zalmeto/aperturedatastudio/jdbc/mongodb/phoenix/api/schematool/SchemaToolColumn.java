/*
 * Models one column of a detected schema: it keeps statistics buckets, one per slot, plus the SQL
 * type and length the column maps to, key and array flags, and an optional tree of child columns.
 * Subclasses decide how value kinds map to slots and what each bucket records. incrementCount
 * sends a value through bucketIndexFor to a bucket and then to recordValue, and getMaxWidth and
 * getMaxDepth fold the buckets into cached maxima. readXml and writeXml carry the settings to and
 * from a Column element, and copyFrom carries them between column objects.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractXmlWriter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class SchemaToolColumn extends SchemaToolObject {

    static String footprint = "$Revision$";

    /**
     * Created lazily by addChild or getOrCreateChildren; null is treated by hasChildren and
     * findDescendant the same as an empty list.
     */
    protected ArrayList<SchemaToolColumn> children;

    /**
     * Sized to slotCount in the constructor; entries stay null until a bucket is created, and the
     * loops here skip null entries.
     */
    protected SchemaToolBucket[] buckets;
    /**
     * Filled by the first getMaxWidth call and returned unchanged by every later call.
     */
    private Long cachedMaxWidth;
    protected Long cachedMaxDepth;
    protected int slotCount;
    protected String mappedSqlType;
    protected int sqlTypeCode;
    protected int sqlTypeIndex;
    protected int maxLength;
    protected Integer mappedLength;
    protected String mappedNativeTypeName;
    public static final String PRIMARY_KEY_COL_ATTR = "primaryKeyCol";
    protected boolean primaryKeyCol;
    protected boolean rowId;
    protected String fkTable;
    protected String fkColumn;
    private String simpleName;
    protected MetaPath metaPath;
    protected String resolvedName;
    private String displayName;
    public static final String NORMALIZED_ARRAY_ATTR = "isNormalizedArray";
    protected boolean normalizedArray;
    public static final String ARRAY_MEMBER_ATTR = "isArrayMember";
    protected boolean arrayMember;
    private String parentFieldName;

    protected static final String DEFAULT_SQL_TYPE = "VARCHAR";

    private static final String PARENT_FIELD_ATTR = "parentField";

    /**
     * Passes no table, so a name not yet resolved is computed by the subclass with a null table.
     */
    public String getResolvedName() {
        return resolveName( null );
    }

    /**
     * Resolves lazily: computeResolvedName runs only while resolvedName is null, so the table
     * argument matters only until a name is stored; later calls return the stored name whatever
     * table is passed.
     */
    public String resolveName( SchemaToolTable table ) {
        if( null == resolvedName ) {
            computeResolvedName( table );
        }

        return resolvedName;
    }

    /**
     * Must set resolvedName; if it leaves it null, resolveName returns null and computes again on
     * the next call.
     */
    protected abstract void computeResolvedName( SchemaToolTable table );

    /**
     * For an array member that currently has a parent field, the resolved name replaces the stored
     * display name; otherwise the last value set is returned, starting as the native name.
     */
    public String getDisplayName() {
        if( arrayMember ) {
            SchemaToolColumn parentField = getParentField();
            if( null != parentField ) displayName = getResolvedName();
        }
        return displayName;
    }

    public void setDisplayName( String displayName ) {
        this.displayName = displayName;
    }

    protected Integer declaredSize = null;

    public Integer getDeclaredSize() {
        return declaredSize;
    }

    public void setDeclaredSize( int declaredSize ) {
        this.declaredSize = declaredSize;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition( int pos ) {
        position = pos;
    }

    protected int position = 0;

    protected int scale = 0;

    public int getScale() {
        return scale;
    }

    public void setScale( int newScale ) {
        this.scale = newScale;
    }

    /**
     * initSlots and sqlTypeIndexOf are abstract and run inside this constructor, before any
     * subclass field initializers have run, so their overrides must not depend on subclass fields.
     * Every column starts mapped to VARCHAR, with type code and index derived from it.
     */
    public SchemaToolColumn( String nativeName, String baseColumnPrefix, int slotCount, boolean upperCaseNames ) throws PhoenixException {
        super( nativeName, upperCaseNames );
        this.slotCount = slotCount;

        buckets = new SchemaToolBucket[ slotCount ];
        initSlots();

        mappedSqlType = DEFAULT_SQL_TYPE;
        sqlTypeCode = SqlTypes.typeCodeOf( mappedSqlType );
        sqlTypeIndex = sqlTypeIndexOf( sqlTypeCode );
        this.simpleName = XmlValues.normalize( baseColumnPrefix );
        displayName = nativeName;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public boolean isNormalizedArray() {
        return normalizedArray;
    }

    public void setNormalizedArray( boolean value ) {
        normalizedArray = value;
    }

    public void setArrayMember( boolean arrayMember ) {
        this.arrayMember = arrayMember;
    }

    public boolean isArrayMember() {
        return arrayMember;
    }

    public void setMaxLength( int maxLength ) {
        this.maxLength = new Integer( maxLength );
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Takes the largest width over the existing buckets, 0 if there are none; e.g. buckets of
     * width 4 and 9 give 9.
     */
    public long getMaxWidth() {
        if( null == cachedMaxWidth ) {
            long maxWidth = 0;
            for( SchemaToolBucket schemaToolBucket : buckets ) {
                if( null == schemaToolBucket ) continue;
                long width = schemaToolBucket.getWidth();
                if( width > maxWidth ) maxWidth = width;
            }
            cachedMaxWidth = new Long( maxWidth );
        }
        return cachedMaxWidth.longValue();
    }

    /**
     * Same fold as getMaxWidth, over bucket depths, with its own cache.
     */
    public long getMaxDepth() {
        if( null == cachedMaxDepth ) {
            long maxDepth = 0;
            for( SchemaToolBucket schemaToolBucket : buckets ) {
                if( null == schemaToolBucket ) continue;
                long width = schemaToolBucket.getDepth();
                if( width > maxDepth ) maxDepth = width;
            }
            cachedMaxDepth = new Long( maxDepth );
        }
        return cachedMaxDepth.longValue();
    }

    public String getMappedNativeTypeName() {
        return mappedNativeTypeName;
    }

    public MetaPath getMetaPath() {
        return metaPath;
    }

    public Integer getMappedLength() {
        return this.mappedLength;
    }

    public void setMappedLength( int mappedLength ) {
        this.mappedLength = NumericValues.toInteger( mappedLength );
    }

    public int getSlotCount() {
        return slotCount;
    }

    public String getParentFieldName() {
        return parentFieldName;
    }

    /**
     * Returns null for a slot without a bucket; an index outside 0..slotCount-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public SchemaToolBucket getBucket( int ndx ) {
        return buckets[ ndx ];
    }

    public SchemaToolBucket getOrCreateBucket( int ndx ) {
        return ( null != buckets[ ndx ] ) ? buckets[ ndx ] : createBucket( ndx );
    }

    /**
     * Walks this column's slotCount, so the other column needs at least as many slots. Null or
     * zero-count slots are skipped, so no bucket is created for them; e.g. other slot 2 holding 3
     * and this slot 2 holding 5 leaves 8.
     */
    public void addCountsFrom( SchemaToolColumn column ) {
        for( int ndx = 0; ndx < slotCount; ++ndx ) {
            SchemaToolBucket otherBucket = column.getBucket( ndx );
            int count;
            if( null == otherBucket || 0 == ( count = otherBucket.getCount() ) ) continue;
            SchemaToolBucket bucket = getOrCreateBucket( ndx );
            bucket.setCount( bucket.getCount() + count );
        }
    }

    /**
     * A null type leaves the name null but sets the code to Types.VARCHAR; sqlTypeIndex is not
     * recomputed here and is set separately with setSqlTypeIndex.
     */
    public void setMappedSqlType( String mappedSqlType ) throws PhoenixException {
        this.mappedSqlType = mappedSqlType;
        sqlTypeCode = ( null == mappedSqlType ) ? Types.VARCHAR : SqlTypes.typeCodeOf( this.mappedSqlType );
    }

    public String getMappedSqlType() {
        return mappedSqlType;
    }

    public int getSqlTypeCode() {
        return sqlTypeCode;
    }

    public void setSqlTypeIndex( int ndx ) {
        sqlTypeIndex = ndx;
    }

    public int getSqlTypeIndex() {
        return sqlTypeIndex;
    }

    public boolean isPrimaryKeyCol() {
        return primaryKeyCol;
    }

    public void setPrimaryKeyCol( boolean primaryKeyCol ) {
        this.primaryKeyCol = primaryKeyCol;
    }

    public boolean isRowId() {
        return rowId;
    }

    public void setRowId( boolean rowId ) {
        this.rowId = rowId;
    }

    /**
     * Table and column must both be non-null and non-empty; a key with only one part set counts as
     * none.
     */
    public boolean hasForeignKey() {
        return ( null != fkTable && 0 != fkTable.length() && null != fkColumn && 0 != fkColumn.length() );
    }

    public String getFkTable() {
        return this.fkTable;
    }

    public String getFkColumn() {
        return this.fkColumn;
    }

    public void setForeignKey( String fkTable, String fkColumn ) {
        this.fkTable = fkTable;
        this.fkColumn = fkColumn;
    }

    /**
     * The argument must be a SchemaToolColumn, or the cast throws ClassCastException. With copy
     * set, the buckets array is shared and position, declared size and type index are also taken;
     * the other mapping, key and array settings are taken in both modes. The parent field is
     * replaced only when the source has one, and copyBaseFrom then copies the base attributes.
     */
    public void copyFrom( SchemaToolObject object, boolean copy ) {
        SchemaToolColumn column = ( SchemaToolColumn ) object;
        mappedSqlType = column.mappedSqlType;
        sqlTypeCode = column.sqlTypeCode;

        if( copy ) {
            copySlotsFrom( column );
            position = column.position;
            declaredSize = column.declaredSize;
            sqlTypeIndex = column.sqlTypeIndex;
        }

        maxLength = column.maxLength;
        mappedLength = column.mappedLength;
        mappedNativeTypeName = column.mappedNativeTypeName;
        simpleName = column.simpleName;
        rowId = column.rowId;
        primaryKeyCol = column.primaryKeyCol;
        fkTable = column.fkTable;
        fkColumn = column.fkColumn;
        arrayMember = column.arrayMember;
        normalizedArray = column.normalizedArray;
        metaPath = column.metaPath;
        if( column.getParentField() != null ) setParentField( column.getParentField() );
        super.copyBaseFrom( object );
    }

    public void copySlotsFrom( SchemaToolColumn column ) {
        // Assigns the same array, so both columns then update the same buckets.
        buckets = column.buckets;
    }

    protected abstract void initSlots();

    protected abstract SchemaToolBucket createBucket( int slot );

    /**
     * incrementCount indexes buckets with the result, so it must fall within 0..slotCount-1.
     */
    protected abstract int bucketIndexFor( int kind );

    protected abstract int sqlTypeIndexOf( int sqlTypeCode );

    @Override
    public abstract void loadFrom( AbstractDataAdapter dataAdapter );

    public void incrementCount( int type, int delta ) {
        int ndx = bucketIndexFor( type );
        // The next line reads buckets[ndx] directly, so createBucket must store the new bucket in
        // that slot, not only return it.
        if( null == buckets[ ndx ] ) createBucket( ndx );
        SchemaToolBucket schemaToolBucket = buckets[ ndx ];
        schemaToolBucket.count++;

        recordValue( type, schemaToolBucket, delta );
    }

    protected abstract void recordValue( int sqlType, SchemaToolBucket schemaToolBucket, int delta );

    public abstract SchemaToolColumn getParentField();

    public abstract void setParentField( SchemaToolColumn parentField );

    /**
     * Reads settings from the attributes of the current Column start element, then consumes events
     * up to its end tag. Missing booleans take the defaults given here (visible true, the others
     * false).
     */
    @Override
    public void readXml( XMLStreamReader reader ) throws XMLStreamException, PhoenixException {
        isVisible = getAttributeValue( reader, null, ATTR_VISIBLE, true );
        internal = getAttributeValue( reader, null, ATTR_INTERNAL, false );
        String localValue = reader.getAttributeValue( null, ATTR_MAPPED_SQL_TYPE );
        mappedSqlType = XmlValues.normalize( localValue );
        sqlTypeCode = ( null == mappedSqlType ) ? Types.VARCHAR : SqlTypes.typeCodeOf( mappedSqlType );
        localValue = reader.getAttributeValue( null, ATTR_MAPPED_LENGTH );
        try {
            // parseInt throws NumberFormatException for a missing or non-numeric value, which is
            // swallowed, so mappedLength keeps its previous value.
            mappedLength = Integer.parseInt( localValue );
        } catch( NumberFormatException e ) {
        }
        mappedNativeTypeName = XmlValues.normalize( reader.getAttributeValue( null, ATTR_MAPPED_NATIVE_TYPE_NAME ) );
        parentFieldName = XmlValues.normalize( reader.getAttributeValue( null, PARENT_FIELD_ATTR ) );
        rowId = getAttributeValue( reader, null, "rowid", false );
        primaryKeyCol = getAttributeValue( reader, null, PRIMARY_KEY_COL_ATTR, false );
        fkTable = XmlValues.normalize( reader.getAttributeValue( null, "fkTable" ) );
        fkColumn = XmlValues.normalize( reader.getAttributeValue( null, "fkColumn" ) );
        normalizedArray = getAttributeValue( reader, null, NORMALIZED_ARRAY_ATTR, false );
        arrayMember = getAttributeValue( reader, null, ARRAY_MEMBER_ATTR, false );
        metaPath = MetaPath.parse( reader.getAttributeValue( null, "metaPath" ) );
        // Runs while the reader is still on the start element, so subclasses can read their own
        // attributes.
        readExtraXml( reader );
        // Skip any nested child elements up to the end of this Column element
        for( int eventCode = reader.next(); eventCode != XMLStreamConstants.END_ELEMENT;
                eventCode = reader.next() )
            if( eventCode == XMLStreamConstants.START_ELEMENT ) {
                // Skips a nested subtree by counting depth: in <Column><a><b/></a></Column>, a
                // sets 1, b's start 2, b's end 1, a's end 0 and stops; the outer loop then meets
                // the Column end tag.
                int nesting = 1;
                for( boolean isDone = false; !isDone; )
                    switch( reader.next() ) {
                        case XMLStreamConstants.START_ELEMENT :
                            ++nesting;
                            break;
                        case XMLStreamConstants.END_ELEMENT :
                            if( 0 == --nesting ) isDone = true;
                            break;
                    }
            }

    }

    /**
     * Writes an empty Column element unless isXmlElement returns true, in which case the element
     * is closed after writeExtraXml. Optional attributes are left out when null or false.
     */
    @Override
    public void writeXml( AbstractXmlWriter writer ) throws XMLStreamException {

        if( isXmlElement() ) {
            writer.writeStartElement( "Column" );
        } else {
            writer.writeEmptyElement( "Column" );
        }

        if( null != mappedName ) writer.writeAttribute( ATTR_MAPPED_NAME, mappedName );
        writer.writeAttribute( ATTR_NATIVE_NAME, nativeName );
        if( null != this.simpleName ) {
            writer.writeAttribute( ATTR_SIMPLE_NAME, this.simpleName );
        }
        writer.writeBooleanAttribute( ATTR_VISIBLE, isVisible );
        if( internal ) {
            writer.writeBooleanAttribute( ATTR_INTERNAL, internal );
        }

        if( null != this.mappedNativeTypeName ) {
            writer.writeAttribute( ATTR_MAPPED_NATIVE_TYPE_NAME, this.mappedNativeTypeName );
        }
        if( null != mappedSqlType ) writer.writeAttribute( ATTR_MAPPED_SQL_TYPE, mappedSqlType );
        if( null != mappedLength ) writer.writeIntAttribute( ATTR_MAPPED_LENGTH, mappedLength );
        if( rowId ) writer.writeBooleanAttribute( "rowid", rowId );
        if( primaryKeyCol ) writer.writeBooleanAttribute( PRIMARY_KEY_COL_ATTR, primaryKeyCol );

        // Written only as a pair; unlike hasForeignKey, empty strings still count here.
        if( null != fkTable && null != fkColumn ) {
            writer.writeAttribute( "fkTable", fkTable );
            writer.writeAttribute( "fkColumn", fkColumn );
        }

        if( normalizedArray ) writer.writeBooleanAttribute( NORMALIZED_ARRAY_ATTR, true );
        if( arrayMember ) writer.writeBooleanAttribute( ARRAY_MEMBER_ATTR, true );
        if( null != metaPath ) writer.writeAttribute( "metaPath", metaPath.toUnquotedString() );

        // A linked parent field wins; otherwise the name read from XML is written back, so it
        // survives a read and write.
        SchemaToolColumn pFld = getParentField();
        if( null != pFld )
            writer.writeAttribute( PARENT_FIELD_ATTR, pFld.getNativeName() );
        else if( null != parentFieldName ) writer.writeAttribute( PARENT_FIELD_ATTR, parentFieldName );

        writeExtraXml( writer );
        if( isXmlElement() ) {
            writer.writeEndElement();
        }
    }

    public void readExtraXml( XMLStreamReader reader ) throws XMLStreamException {
        // Default does nothing
    }

    public void writeExtraXml( AbstractXmlWriter writer ) throws XMLStreamException {
        // Default does nothing
    }

    public void writeExtraContent( AbstractXmlWriter writer ) throws XMLStreamException {
        // Default does nothing
    }

    /**
     * The default false makes writeXml emit an empty element with no end tag.
     */
    public boolean isXmlElement() {
        return false;
    }

    public boolean hasChildren() {
        if (children != null) {
            return children.isEmpty() ? false : true;
        } else {
            return false;
        }
    }

    public ArrayList<SchemaToolColumn> getOrCreateChildren() {
        if( null == children ) children = new ArrayList<SchemaToolColumn>();
        return children;
    }

    public void readData( AbstractDataAdapter dataAdapter ) {

    }

    public void addChild( SchemaToolColumn child ) {
        if( null == children ) children = new ArrayList<SchemaToolColumn>();
        children.add( child );

    }

    public SchemaToolColumn findChildByNativeName( String name ) {
        return findDescendant( name, true );
    }

    /**
     * Checks each child for an exact match, then descends only into children whose name is a
     * prefix of the searched name, moving on if that branch finds nothing. Searching native names
     * for "address.city", a child "address" is a prefix, so its children are searched; null comes
     * back when nothing matches.
     */
    public SchemaToolColumn findDescendant( String name, boolean searchForNativeName ) {
        if( null == children ) return null;
        for( SchemaToolColumn column : children ) {
            if( searchForNativeName ) {
                if( column.getNativeName().equals( name ) ) return column;

                if( column.hasChildren() && column.startsWithNativeName( name ) ) {
                    SchemaToolColumn found = column.findDescendant( name, searchForNativeName );
                    if( null != found )
                        return found;
                    else
                        continue;
                }
            } else {
                if( column.getMappedName().equals( name ) ) return column;

                if( column.hasChildren() && column.startsWithMappedName( name ) ) {
                    SchemaToolColumn found = column.findDescendant( name, searchForNativeName );
                    if( null != found )
                        return found;
                    else
                        continue;
                }
            }
        }
        return null;
    }

    boolean startsWithNativeName( String name ) {
        return name.startsWith( getNativeName() );
    }

    boolean startsWithMappedName( String name ) {
        return name.startsWith( getMappedName() );
    }

    /**
     * Hides every descendant but leaves this column's own visibility unchanged.
     */
    public void hideRecursively() {
        if( null == children ) return;

        for( SchemaToolColumn child : children ) {
            child.setVisible( false );
            child.hideRecursively();
        }
    }

    public abstract ArrayList<SchemaToolTable> collectColumns( AbstractDataAdapter dataAdapter, Schema schema, SchemaToolTable schemaToolTable, List<SchemaToolColumn> parents, int depth,
            HashSet<String> duplicatesWithinTables ) throws PhoenixException;

    public abstract void insertColumn( SchemaToolColumn schemaToolColumn ) throws PhoenixException;

    public void mergeFrom( SchemaToolColumn schemaToolColumn ) {
    }

    /**
     * Default adds nothing to tableList.
     */
    public void collectInto( AbstractDataAdapter dataAdapter, Schema schema, SchemaToolTable table, int depth, ArrayList<SchemaToolTable> tableList, HashSet<String> duplicatesWithinTables ) {
    }

}
