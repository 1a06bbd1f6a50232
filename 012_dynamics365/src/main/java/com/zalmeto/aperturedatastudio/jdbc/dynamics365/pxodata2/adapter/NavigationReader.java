package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Column;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.EntityType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.ResultColumn;

/**
 * Reader for a navigation column of a query.
 */
public class NavigationReader extends EntryReader implements Column
{
	private final EntityType entityType;
	
	/**
	 * The entity type comes from the column's navigation and is fixed for the reader's lifetime.
	 */
	protected NavigationReader(ODataQueryAdapter owner, ResultColumn column)
	{
		super(owner, column);
		
		this.entityType = column.getNavigation().getType();
	}
	
	/**
	 * Get the entity type of the navigation
	 */
	@Override
	public EntityType getEntityType()
	{
		return this.entityType;
	}
	
	/**
	 * The entry is ignored, so this reader never holds row data.
	 */
	@Override
	protected void setEntry(ODataEntry entry)
	{
		// We don't pass the entry
	}
	
	@Override
	public Object getValue(int column)
	{
		// No value is read through a navigation reader
		return null;
	}
}
