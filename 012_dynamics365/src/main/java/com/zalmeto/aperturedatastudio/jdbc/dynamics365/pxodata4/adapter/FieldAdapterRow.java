package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter;

import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Column;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Row;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ComplexPath;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.PropertyPath;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.ResultColumn;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.ResultSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.AbstractValueAccessor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;

/**
 * An adapter for the Field-based OLingo.
 *
 * 
 */

public class FieldAdapterRow implements Row
{
	/**
	 * The context associated with this binding (and query)
	 */
	protected final PxOData4Session context;

	/**
	 * The OData service to associate the query with
	 */
	protected final ODataSession metadata;

	/**
	 * The resolved metadata for this query
	 */
	protected final ODataMetadataSet typeRegistry;

	/**
	 * The target result-set for this query
	 */
	protected final ResultSet resultSet;

	/**
	 * The current entity instance
	 */
	protected ClientEntity entity;

	/**
	 * One value reader per result column
	 */
	ODataComplexValueReader[] fields;

	/**
	 * Creates an adapted entity using the supplied adapted values and accessor.
	 */
	protected FieldAdapterRow(PxOData4Session context, ResultSet resultSet)
	{
		// Each instance is tied to one session and one result set; the service session and the
		// metadata set are fixed here for every entity later bound.
		this.context = context;
		this.metadata = context.getContext();
		this.resultSet = resultSet;
		// The query metadata must be an ODataMetadataSet, otherwise construction fails with a
		// ClassCastException.
		this.typeRegistry = (ODataMetadataSet)resultSet.getQuery().getMetadata();

		int count = resultSet.getResultColumnCount();
		// Readers are indexed by result column position, so getField(i) and getRowFieldCount
		// follow the result columns, not getColumnCount.
		this.fields = new ODataComplexValueReader[count];
		for (int p = 0; p < count; p++)
		{
			ResultColumn column = resultSet.getResultColumn(p);
			fields[p] = new ODataComplexValueReader(context, column);
		}
	}

	/**
	 * Binds this entity with the entity obtained by the out-binding.
	 */
	protected boolean bind(ClientEntity entity)
	{
		this.entity = entity;

		// Every reader is bound even after one fails, so no reader is left holding the previous
		// entity; the result is false if any reader failed.
		boolean failed = false;
		int count = resultSet.getResultColumnCount();
		for (int p = 0; p < count; p++)
		{
			if (fields[p].bind(entity) == false) failed = true;
		}
		return !failed;
	}

	// -------------------------------------------------------------------------
	// Row Implementation
	// -------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getFieldCount()
	{
		return resultSet.getColumnCount();
	}

	/**
	 * The number of child elements in this row.
	 */
	@Override
	public int getChildCount()
	{
		// This row never exposes child elements.
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getRowFieldCount()
	{
		return fields.length;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Cell getFieldKey(int index)
	{
		// Rows carry no key cells, so every index gives null.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Column getField(int index)
	{
		return fields[index];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ColumnMetadata getFieldType(int index)
	{
		return resultSet.getColumn(index).getColumnMetadata();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Metadata getMetadata()
	{
		return resultSet.getQuery().getMetadata();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValue(int i)
	{
		// Get PxoData metadata
		PxoDataProperty field = (PxoDataProperty)resultSet.getColumn(i).getColumnMetadata();

		// Extract value from the entity
		ClientPrimitiveValue pv = findPrimitiveValue(field);
		// A missing property anywhere along the path yields null rather than an error.
		if (pv == null) return null;

		// Map to application type
		AbstractValueAccessor escaper = (AbstractValueAccessor)field.getDataType().getValueAccessor();
		Object object = pv.toValue();
		// Null values never reach the accessor; convert only sees non-null objects.
		if (object == null) return null;

		// The data type's accessor must be an AbstractValueAccessor, or this cast fails.
		return escaper.convert(object, (Object)field, (Object)metadata);
	}

	/**
	 * Finds a complex value that represents the supplied client complex path.
	 */
	private ClientComplexValue findComplexValue(PropertyPath path,
		String parent)
	{
		String leaf = path.getName();

		ClientProperty property = null;
		// Resolves outermost-first by recursion: for a path a/b/c under navigation n, this finds
		// n, then a, then b, and reads c from b.
		ComplexPath reference = path.getParentPath();
		if (reference != null)
		{
			ClientComplexValue nested = findComplexValue(reference, parent);
			property = nested != null ? nested.get(leaf) : null;
		}
		else if (parent != null)
		{
			// The navigation property is only consulted at the top of the chain, where its value
			// is read as a complex value.
			ClientProperty wrapper = entity.getProperty(parent);
			ClientComplexValue nested = wrapper != null ? wrapper.getComplexValue() : null;
			property = nested != null ? nested.get(leaf) : null;
		}
		else
		{
			property = entity.getProperty(leaf);
		}

		return property != null ? property.getComplexValue() : null;
	}

	/**
	 * Finds a primitive value that represents the supplied client property
	 * path.
	 */
	protected ClientPrimitiveValue findPrimitiveValue(PxoDataProperty path)
	{
		String leaf = path.getName();

		ClientProperty property = null;
		ComplexPath reference = path.getParentPath();
		boolean navigated = path.hasNavigation();
		// The navigation name is only passed on when the property has one; otherwise the chain
		// starts at the entity itself.
		String parent = path.hasNavigation() ? path.getNavigation() : null;

		if (reference != null)
		{
			ClientComplexValue nested = findComplexValue(reference, parent);
			property = nested != null ? nested.get(leaf) : null;
		}
		else if (navigated)
		{
			// Relies on bind having set the entity; a null at any step returns null.
			ClientProperty wrapper = entity.getProperty(parent);
			ClientComplexValue nested = wrapper != null ? wrapper.getComplexValue() : null;
			property = nested != null ? nested.get(leaf) : null;
		}
		else
		{
			property = entity.getProperty(leaf);
		}
		return property != null ? property.getPrimitiveValue() : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object translate(int index, ValueType target)
	{
		return null;
	}

}
