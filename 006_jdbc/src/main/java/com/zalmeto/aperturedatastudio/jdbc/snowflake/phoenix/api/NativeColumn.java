/*
 * Models one column. Its type name is resolved through the driver's type factory, and its
 * precision, scale and length are derived from that type or from explicit sizes. The column writes
 * its type-specific attributes to XML and reads them back, and keeps several boolean properties as
 * bits in the inherited _flags word. When formatting starts with "~", a regex is derived from it
 * lazily and cached. Copies share the source's type and compiled pattern.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.BaseMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetadataNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.AbstractStringComparator;

import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class NativeColumn extends NativeField
{
	/**
	 * Taken from the parent's root, which the constructors cast to NativeTable, so a column must
	 * sit under such a table.
	 */
	protected final AbstractDriver   factory;

	protected      AbstractColumnType        type;
	
	private String       formatting     = null;
	/**
	 * Records whether regex has been worked out; regex may still be null after that.
	 */
	private boolean      regexResolved  = false;
	private Pattern      regex          = null;
	
	public NativeColumn(MetadataNode parent, String type)
	{
		super(parent, type);

		this.factory = ((NativeTable)parent.getRoot()).getFactory();
		this.type    = factory.getTypeFactory().findType(type);
		// An unknown type name raises error 9991 with the table name, "<init>" and the type name.
		if (this.type == null) 
		{
			ConversionErrors.raiseError(9991, new Object[]{
					((NativeTable)parent.getRoot()).getName(), 
					"<init>", type});
		}
				
		// With no explicit size the column uses its type's precision and scale, and the length is
		// set equal to the precision.
		this.hsqlType = this.type.getHsqlType();
		this.precision= this.hsqlType.getPrecision();
		this.length   = this.precision;
		this.scale    = this.hsqlType.getScale();
	}
	
	public NativeColumn(MetadataNode parent, String name, String type, long precision, int scale)
	{
		super(parent, type);

		this.factory = ((NativeTable)parent.getRoot()).getFactory();
		// The name is set before configure, which replaces the type looked up by the superclass
		// call.
		setName(name);
		configure(type, precision, scale);
	}
	
	/**
	 * Copies this column's own state onto a new column under the given table, including
	 * src.parent; the type object and Pattern are shared, not rebuilt.
	 */
	protected NativeColumn(NativeTable table, NativeColumn src)
	{
		super(table, src);

		factory = table.getFactory();
		
		type        = src.type;
		formatting  = src.formatting;
		parent      = src.parent;
		regexResolved = src.regexResolved;
		regex         = src.regex;
	}

	protected NativeColumn copyWithSize(Map<BaseMetadata, String> paths, boolean useFallbackPaths, int handle)
	{
		// Handle 0 keeps the current typeRef; any other handle builds a MetaPath from the parent's
		// column meta, that handle and ColumnType.simpleOrdinal.
		return copyWithType(paths, useFallbackPaths, 
				handle == 0 ? typeRef : new MetaPath(parent.getColumnMeta(), 
						    handle, ColumnType.simpleOrdinal));
	}

	protected NativeColumn copyWithType(Map<BaseMetadata, String> paths, boolean useFallbackPaths, MetaPath typeRef)
	{
		// The copy constructor makes the clone, and copyWithPath then applies the path map and the
		// new type reference to it.
		return (NativeColumn) copyWithPath(new NativeColumn((NativeTable)table, this), paths, useFallbackPaths, typeRef);
	}
	
	public void configure (String type, long precision, int scale)
	{
		this.type = factory.getTypeFactory().findType(type);
		// Size kinds 1 and 2 take the given sizes; for example kind 1 with precision 10 and scale
		// 2 sets precision 10, length 10 and scale 2. Any other kind ignores the arguments and
		// uses the type's own defaults.
		switch (this.type.getSizeKind())
		{
			case 1       :
			case 2       : // Use precision as length
				// The long precision is narrowed to int here.
				this.precision = (int) precision; 
				this.scale     = scale; 
				this.length    = this.precision; 
				break;
			default      : // No precision, use defaults 
				this.precision = this.type.getPrecision(); 
				this.scale     = this.type.getScale(); 
				this.length    = this.precision; 
				break;
		}	
		// A sized copy of the type is made on first configuration, when hsqlType is still null, or
		// when the chosen sizes differ from the type's, so the shared base type keeps its
		// defaults.
		if (hsqlType == null || this.type.getPrecision() != this.precision || this.type.getScale() != this.scale)
		{
			this.type = factory.getTypeFactory().copyType(this.type.getTypeCode(), this.type.getTypeCode(), (long)this.precision,  this.scale, this.type.getSourceProfile());
		}
		this.hsqlType = this.type.getHsqlType();
	}
	
	public void configureType (int typeCode, Long length, AbstractStringComparator collation)
	{
		// Only the type and hsqlType change here; the precision, scale and length fields are left
		// as they were.
		type = factory.getTypeFactory().copyTypeWithSize(typeCode, length, collation);
		this.hsqlType = this.type.getHsqlType();
	}


    @Override
    public boolean isEquivalent(NativeField field)
    {
        if (!super.isEquivalent(field)) return false;
        if (!(field instanceof NativeColumn)) return false;
        NativeColumn col = (NativeColumn) field;
        
        // Besides the superclass checks, two columns are equivalent only when their formatting
        // also matches.
        return areEqual(formatting, col.formatting);      
    }

    @Override
	public int getFieldKind()
	{
		return type.getTypeCode();
	}

	public AbstractColumnType getType()
	{
		return type;
	}

	public final AbstractDriver getFactory2()
	{
		return factory;
	}

	@Override
	protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException
	{
		super.persistNativeAttributes(writer);
		
		// Each boolean is written against a default of false.
		writeBooleanAttribute(writer, NativeMetadataAdapter.DELETE_FLAG_ATTR   , isDeleteFlag   (), false);
		writeBooleanAttribute(writer, NativeMetadataAdapter.TIMESTAMP_ATTR     , isTimestamp    (), false);		
		writeBooleanAttribute(writer, NativeMetadataAdapter.NOT_KEY_ATTR       , isNotKey       (), false);		
		writeStringAttribute (writer, NativeMetadataAdapter.FORMATTING_ATTR    , formatting        );
		// Only a regex that has already been resolved to a pattern is written; one that exists
		// only inside formatting is carried by the formatting attribute.
		if (regex != null) writeStringAttribute(writer, NativeMetadataAdapter.REGEX_ATTR, regex.pattern());
	}

	@Override
	protected void writeSizeAttributes(XMLStreamWriter writer, NativeField defaultField) throws XMLStreamException
	{
		// Kind 1 writes precision and scale, kind 2 writes length and scale, and other kinds write
		// no size; each value is passed with the default field's value alongside.
		switch (type.getSizeKind())
		{
			case 1:
				writeIntAttribute(writer, "precision", precision, defaultField.getPrecision());
				writeIntAttribute(writer, "scale"    , scale    , defaultField.getScale    ());
				break;
			case 2:
				writeIntAttribute(writer, "length"   , length   , defaultField.getLength   ());
				writeIntAttribute(writer, "scale"    , scale    , defaultField.getScale    ());
				break;
			default:
				break;
		}

	}

	@Override
	protected void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		super.parseNativeAttributes(reader);
		
		setTimestamp    (getAttributeValue(reader, null, NativeMetadataAdapter.TIMESTAMP_ATTR   , false));
		setDeleteFlag   (getAttributeValue(reader, null, NativeMetadataAdapter.DELETE_FLAG_ATTR , false));
		setNotKey       (getAttributeValue(reader, null, NativeMetadataAdapter.NOT_KEY_ATTR     , false));		
		setFormatting   (reader.getAttributeValue(null, NativeMetadataAdapter.FORMATTING_ATTR)           );		

		String rx = reader.getAttributeValue(null, NativeMetadataAdapter.REGEX_ATTR);
		if (rx != null)
		{
			// Marking the regex resolved stops getPattern from deriving another one from
			// formatting later.
			regexResolved = true;
			regex = Pattern.compile(rx);
		}
	}

	/**
	 * Flag bits used by this class: deleteFlag 0x200000, timestamp 0x2000, notKey 0x400000, and
	 * flag24 to flag27 use 0x1000000 to 0x8000000; each setter clears its bit and then ORs it back
	 * when true.
	 */
	public boolean      isDeleteFlag       () { return (_flags & 0x200000     ) != 0; }
	public void         setDeleteFlag      (boolean deleteFlag)   
	{ 
		_flags = (_flags & ~0x200000    ) | (deleteFlag ? 0x200000    : 0); 	    
	}

	public boolean      isTimestamp        () { return (_flags & 0x2000       ) != 0; }
	public void         setTimestamp       (boolean timestamp) { _flags = (_flags & ~0x2000 ) | (timestamp ? 0x2000  : 0); }
	
	public void         setFormatting      (String formatting) 
	{
		this.formatting = AbstractColumnType.normalizeFormatting(formatting); 
	}
	public String       getFormatting      () { return formatting; }
	public String       getExpression      () { return null;       }

	/**
	 * Pattern.compile throws PatternSyntaxException on an invalid expression; a valid one
	 * overrides any regex from formatting.
	 */
	public void         setRegex           (String rx) { regexResolved = true; regex = Pattern.compile(rx); }
	public String       getRegex           ()          
	{
		// This local shadows the field and goes through getPattern so that lazy resolution happens
		// first.
		Pattern regex = getPattern();
		return regex == null ? null : regex.pattern();
	}
	
	public Pattern getPattern()
	{
		if (!regexResolved)
		{
			// For example formatting "~[0-9]+" yields the pattern "[0-9]+"; formatting that is
			// null or has no leading "~" yields null.
			if (formatting != null && formatting.startsWith("~")) regex = Pattern.compile(formatting.substring(1));
			else                                                  regex = null;
			regexResolved = true;
		}
		return regex;
	}

	public void    setFlag24         (boolean flag24)      
	{
		_flags = (_flags & ~0x1000000       ) | (flag24 ? 0x1000000     : 0); 
	}

	public boolean isFlag24          ()                    { return ((_flags & 0x1000000       ) != 0); }

	public void    setFlag25         (boolean flag25)      
	{
		_flags = (_flags & ~0x2000000       ) | (flag25 ? 0x2000000     : 0); 
	}

	public boolean isFlag25          ()                    { return ((_flags & 0x2000000       ) != 0); }
	
	public void    setFlag26         (boolean flag26)      
	{
		_flags = (_flags & ~0x4000000       ) | (flag26 ? 0x4000000     : 0); 
	}

	public boolean isFlag26          ()                    { return ((_flags & 0x4000000       ) != 0); }
	
	public void    setFlag27         (boolean flag27)      
	{
		_flags = (_flags & ~0x8000000       ) | (flag27 ? 0x8000000     : 0); 
	}

	public boolean isFlag27          ()                    { return ((_flags & 0x8000000       ) != 0); }	

	/** Flag 27 makes the column lenient: values its type cannot read are taken as null. */
	public boolean isLenient         ()                    { return isFlag27(); }
	/**
	 * This and the next method are further names for the same flag 27 bit.
	 */
	public boolean isNullOnError     ()                    { return isFlag27(); }
	public boolean isNullOnParseError()                    { return isFlag27(); }

	public   void setNotKey(boolean notKey)   
	{
		_flags = (_flags & ~0x400000) | (notKey ? 0x400000 : 0); 
	}

	public   boolean    isNotKey    () 
	{
		return (_flags & 0x400000) != 0; 
	}

	
	@Override
	protected
	MetaNode duplicateWithPath   (Map paths, boolean useFallbackPaths, MetaPath typeRef)
	{
		// Copying with a new type reference goes through copyWithType.
		return copyWithType(paths, useFallbackPaths, typeRef);
	}	

	@Override
	protected
	MetaNode duplicateAtIndex   (Map paths, boolean useFallbackPaths, int handle)
	{
		// Copying at an index goes through copyWithSize, where handle 0 keeps the current type
		// reference.
		return copyWithSize(paths, useFallbackPaths, handle);
	}	
}
