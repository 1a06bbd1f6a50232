/*
 * Presents the current OData entry of a query result as a Row. The constructor resolves the
 * session and entity set and builds one NavigationReader per navigation column. setEntry stores
 * the entry and passes it on to those readers. getValue then reads a column in one of two ways. A
 * field flagged to use a parameter value is taken from the query filter. Any other field is read
 * from the entry's property map and converted by its type's accessor. For any non-parameter field,
 * setEntry must be called before getValue.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Column;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Row;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.ResultColumn;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.ResultSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.AbstractValueAccessor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ValueExtractionVisitor;

public class EntryReader implements Row
{
	protected final ODataQueryAdapter owner;
	/**
	 * Taken from the owner's context; passed to value conversion and to the filter evaluator.
	 */
	protected final ODataSession session;
	protected final ODataMetadataSet entitySet;

	/**
	 * The Query for this value accessor
	 */
	protected final ResultSet query;

	/**
	 * Readers for the navigation columns of the query.
	 */
	NavigationReader[] navigationReaders;
	
	/**
	 * Current table entry
	 */
	protected ODataEntry entry;
	
	/**
	 * Built lazily on the first parameter-valued read and then reused for later reads from this
	 * reader.
	 */
	private ValueExtractionVisitor filterEvaluator;

	protected EntryReader(ODataQueryAdapter owner, ResultSet query)
	{
		this.owner = owner;
		this.session = owner.getContext();
		this.query = query;
		// Assumes the query source's table type is an ODataMetadataSet; any other type throws
		// ClassCastException here.
		this.entitySet = (ODataMetadataSet) query.getSource().getTableType();

		// Allocate readers for any navigation columns
		int navCount = query.getNavigationCount();

		// Sized once from the query's navigation count; getNavigationCount reports this length.
		navigationReaders = new NavigationReader[navCount];

		for (int i = 0; i < navCount; ++i)
		{
			ResultColumn column = query.getNavigation(i);
			navigationReaders[i] = new NavigationReader(owner, column);
		}
	}

	protected void setEntry(ODataEntry entry)
	{
		this.entry = entry;
		
		// Provide the navigation readers with the current row.
		int navCount = query.getNavigationCount();

		// Bounded by the query's navigation count, so that count must still match the array built
		// in the constructor.
		for (int i = 0; i < navCount; ++i)
		{
			NavigationReader column = navigationReaders[i];
			column.setEntry(entry);
		}
	}
	
	@Override
	public int getFieldCount()
	{
		return query.getColumnCount();
	}

	@Override
	public int getColumnCount()
	{
		// Reports no sub-query column readers, consistent with getColumnReader returning null.
		return 0;
	}

	@Override
	public int getNavigationCount()
	{
		return navigationReaders.length;
	}

	@Override
	public Cell getColumnReader(int index)
		throws ProcessingException
	{
		return null;
	}

	@Override
	public Column getNavigationReader(int index)
		throws ProcessingException
	{
		// The index is not range-checked, so a value outside the navigation count throws
		// ArrayIndexOutOfBoundsException.
		return navigationReaders[index];
	}
	
	@Override
	public ColumnMetadata getColumnType(int index)
	{
		return this.query.getColumn(index).getProperty();
	}

	@Override
	public Metadata getTableType()
	{
		return this.query.getSource().getTableType();
	}

	@Override
	public Object getValue(int index)
		throws ProcessingException
	{
		// Assumes every result column's property is a PxoDataProperty.
		PxoDataProperty field = (PxoDataProperty) query.getColumn(index).getProperty();

		// Parameter-valued fields are not in the entry, so their value comes from the filter.
		if (field.isUseParameterValue())
			return getFilterValue(field);

		// A missing key and an explicit null value both give null.
		Object value = entry.getProperties().get(field.getName());

		if (value == null)
			return null;

		// Only non-null raw values reach the accessor, which receives the field and session as
		// context.
		value = ((AbstractValueAccessor)field.getTypeInfo().getAccessor()).convert(value, (Object) field, (Object) session);
				
		return value;
	}
	
	@Override
	public Object getTypedValue(int index, ValueType resultType)
		throws ProcessingException
	{
		// TODO Conversions

		return null;
	}
	
	/**
	 * Returns null when the query has no filter; otherwise the visitor yields the value the filter
	 * assigns to this field.
	 */
	private Object getFilterValue(PxoDataProperty field)
	{
		Object value = null;

		QueryExpression filter = query.getFilter();

		if (filter != null)
		{
			if (this.filterEvaluator == null)
				this.filterEvaluator = new ValueExtractionVisitor(session);

			value = this.filterEvaluator.extractValue(field, filter);
		}

		return value;
	}
}
