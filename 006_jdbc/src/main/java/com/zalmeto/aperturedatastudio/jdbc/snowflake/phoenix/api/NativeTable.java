package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.PagingInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetadataField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetadataNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.TypeKind;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.RouteTemplate;

import java.util.List;

/**
 * Table node that takes its driver from the catalog and creates NativeColumn fields.
 */
public class NativeTable extends MetaObject 
{
	protected final AbstractDriver   factory;

	public NativeTable(NativeCatalog hsqldb)
	{
		super(hsqldb);
		this.factory = hsqldb.getFactory();
	}

	public NativeColumn createColumn(MetadataNode parent, String type)
	{ 
	   return new NativeColumn(parent, type); 
	}
	   
	@Override
	public MetadataField createMetadataField(MetadataNode parent, TypeKind type, int nullable) 
	{
		return new MetadataField(parent, type, nullable);
	}
	
	public AbstractDriver getFactory() 
	{
		return factory;
	}

	public String getObjectName() 
	{
		return getName();
	}

	/**
	 * A row limit the service applies to this table regardless of the query's own limit and
	 * offset; null when there is none. With an override the reader starts at the first row and
	 * applies no window of its own.
	 */
	public Integer getRowLimitOverride()
	{
		return null;
	}

	public PagingInfo getPagingInfo() 
	{
		return null;
	}
	
	public int getDepth()
	{
		// getPagingInfo returns null here, so the depth is 0 unless a subclass overrides it.
		return getPagingInfo() == null ? 0 : getPagingInfo().getDepth();
	}

	public RouteTemplate[] getIndexes() {
		return null;
	}

	public List<String> getSourceNames() {
		return null;
	}

	@Override
	public NativeField createField(MetadataNode parent, String type)
	{
		// Every field goes through createColumn, so overriding that method changes the column
		// class.
		return createColumn(parent, type);
	}
}
