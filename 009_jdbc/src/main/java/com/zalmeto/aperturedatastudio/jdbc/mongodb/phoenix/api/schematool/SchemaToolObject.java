/*
 * Base for named schema-tool entities: each pairs a native name with a mapped name that may be
 * upper-cased and shortened, and a useNativeName flag picks which one getName, toString and
 * ordering use. It also carries visibility, internal, search, sort and filter flags and a kind
 * code, plus attribute-name constants shared by XML readers and writers. Subclasses override the
 * loading and XML hooks and use copyBaseFrom to take these base settings from another object.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractXmlWriter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.NameMapper;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class SchemaToolObject extends AbstractColumn implements Comparable {

    static String footprint = "$Revision$";

    protected String nativeName;
    protected String mappedName;
    protected boolean useNativeName;

    public boolean searchable;
    public boolean sortable;
    public boolean filterable;

    public boolean mappingDisabled = false;

    public boolean isVisible;
    public boolean internal;

    /**
     * Holds one of the KIND_ constants; stays KIND_NONE (0) until setKind is called.
     */
    protected int kind;

    public static final int KIND_NONE = 0;
    public static final int KIND_USER_DEFINED = 1;
    public static final int KIND_DERIVED = 2;

    public static final String ATTR_MAPPED_NAME = "mappedName";
    public static final String ATTR_NATIVE_NAME = "nativeName";
    public static final String ATTR_SIMPLE_NAME = "simpleName";
    public static final String ATTR_VISIBLE = "visible";
    public static final String ATTR_INTERNAL = "internal";
    public static final String SOURCE_NATIVE = "NATIVE";
    public static final String SOURCE_USER_DEFINED = "USER_DEFINED";
    public static final String ATTR_MAPPED_SQL_TYPE = "mappedSqlType";
    public static final String ATTR_MAPPED_LENGTH = "mappedLength";
    public static final String ATTR_MAPPED_NATIVE_TYPE_NAME = "mappedNativeTypeName";
    public static final String ATTR_NORMAL_BASE = "normalBase";
    public static final String VALUE_TRUE = "true";
    public static final String VALUE_FALSE = "false";

    protected boolean upperCaseNames;

    /**
     * The mapped name is the normalized native name, upper-cased first when upperCaseNames is set.
     * useNativeName becomes true only for a non-null native name, so an object built with null
     * reports by its null mapped name. Search, sort, filter and visible flags all start true.
     */
    public SchemaToolObject( String nativeName, boolean upperCaseNames ) {
        this.nativeName = nativeName;
        this.upperCaseNames = upperCaseNames;
        if( null != nativeName ) {
            XmlValues.normalize( this.nativeName );
            if( upperCaseNames ) {
                this.mappedName = XmlValues.normalize( nativeName.toUpperCase() );
            } else {
                this.mappedName = XmlValues.normalize( nativeName );
            }
            useNativeName = true;
        }

        isVisible = true;
        filterable = true;
        sortable = true;
        searchable = true;
    }

    /**
     * @param useNativeName
     *            the useNativeName to set
     */
    public void setUseNativeName( boolean useNativeName ) {
        this.useNativeName = useNativeName;
    }

    /**
     * @return the nativeName
     */
    public String getNativeName() {
        return nativeName;
    }

    /**
     * @param nativeName
     *            the nativeName to set
     * @param reset
     *            - boolen to show if the mapped name also to be reset
     */
    public void setNativeName( String nativeName, boolean reset ) {
        // With reset, the mapped name is rebuilt through setMappedName, so the upper-case and
        // length rules apply; without it the mapped name is left as it was.
        this.nativeName = nativeName;
        if( reset ) {
            if( upperCaseNames ) {
                setMappedName( nativeName.toUpperCase() );
            } else {
                setMappedName( nativeName );
            }
        }
    }

    /**
     * @return the mappedName
     */
    public String getMappedName() {
        return mappedName;
    }

    /**
     * @param mappedName
     *            the mappedName to set
     */
    public void setMappedName( String mappedName ) {
        // Names over 128 characters are shortened by NameMapper before normalizing; a
        // 130-character name is shortened, a 128-character one is kept.
        if( null != mappedName && mappedName.length() > 128 ) mappedName = NameMapper.shortenName( mappedName );
        this.mappedName = XmlValues.normalize( mappedName );
    }

    /**
     * This implementation ignores the adapter and behaves like setMappedName.
     */
    public void setMappedNameFrom( String mappedName, AbstractDataAdapter dataAdapter ) {
        setMappedName( mappedName );
    }

    /**
     * Returns the native name while useNativeName is set, else the mapped name; toString makes the
     * same choice.
     */
    @Override
    public String getName() {
        return useNativeName ? nativeName : mappedName;
    }

    public void setVisible( boolean value ) {
        isVisible = value;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setKind( int newValue ) {
        kind = newValue;
    }

    public boolean isUserDefined() {
        return ( kind == KIND_USER_DEFINED );
    }

    public boolean isDerived() {
        return ( kind == KIND_DERIVED );
    }

    public void setInternal( boolean newValue ) {
        internal = newValue;
    }

    public boolean isInternal() {
        return internal;
    }

    /**
     * Copies the mapped name, the search, sort, filter and visible flags, internal,
     * mappingDisabled and kind; the native name, useNativeName and upperCaseNames stay as they
     * were.
     */
    protected void copyBaseFrom( SchemaToolObject object ) {
        mappedName = object.mappedName;
        searchable = object.searchable;
        sortable = object.sortable;
        filterable = object.filterable;
        isVisible = object.isVisible;
        internal = object.internal;
        mappingDisabled = object.mappingDisabled;
        kind = object.kind;
    }

    /** Loads the object's statistics through the adapter; an object without any has nothing to load. */
    public void loadFrom( AbstractDataAdapter dataAdapter ) {
    }

    /** Reads the attributes particular to the kind of object; the base object has none. */
    public void readXml( XMLStreamReader reader ) throws XMLStreamException {
    }

    /** Writes the attributes particular to the kind of object; the base object has none. */
    public void writeXml( AbstractXmlWriter writer ) throws XMLStreamException {
    }

    @Override
    public String toString() {
        return useNativeName ? nativeName : mappedName;
    }

    /**
     * Uses this object's choice of name for both sides and String.compareTo, so the order is
     * case-sensitive.
     */
    public int compareByName( SchemaToolObject other ) {
        return useNativeName ? nativeName.compareTo( other.getNativeName() ) : mappedName.compareTo( other.getMappedName() );
    }

    /**
     * Casts the argument, so comparing with anything that is not a SchemaToolObject throws
     * ClassCastException.
     */
    @Override
    public int compareTo( Object object ) {
        return compareByName( (SchemaToolObject) object );
    }

}
