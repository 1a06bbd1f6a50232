/*
 * Reads the columns of one result set out of a single complex property of whatever entity it is
 * bound to. The constructor takes that property from the result column's join. bind caches the
 * property's complex value from the entity. getValue then finds a member by the column's name,
 * takes its primitive value and converts it through the column's type handler accessor. A null at
 * any of these steps gives a null column value.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter;

import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Column;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.PropertyMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.ResultColumn;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.AbstractValueAccessor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;

/**
 * Reads column values from the complex property of the currently bound entity.
 */
public class ODataComplexValueReader extends FieldAdapterRow implements Column {
    private final PropertyMetadata propertyMetadata;
    private ClientComplexValue complexValue;

    protected ODataComplexValueReader(PxOData4Session owner, ResultColumn column) {
        super(owner, column);

        this.propertyMetadata = column.getJoin().getComplexProperty();
    }

    /**
     * Gets the metadata of the complex property this reader reads from.
     *
     * @return The property metadata.
     */
    @Override
    public PropertyMetadata getPropertyMetadata() {
        return this.propertyMetadata;
    }

    @Override
    protected boolean bind(ClientEntity entity) {
        if (entity == null) {
            this.complexValue = null;
            return false;
        }

        // A null complex value makes bind return false, and every getValue returns null until the
        // next bind.
        this.complexValue = entity.getProperty(this.propertyMetadata.getName()).getComplexValue();

        return this.complexValue != null;
    }

    @Override
    public Object getValue(int columnIndex) {
        if (this.complexValue == null) {
            return null;
        }

        // The column definition's name selects the member. A missing member, a member with no
        // primitive value, or a primitive that yields null each give null.
        PxoDataProperty column = (PxoDataProperty) this.resultSet.getColumnAt(columnIndex).getDefinition();
        String name = column.getName();
        ClientProperty property = this.complexValue.get(name);
        if (property == null) {
            return null;
        }

        ClientPrimitiveValue primitive = property.getPrimitiveValue();
        if (primitive == null) {
            return null;
        }

        AbstractValueAccessor accessor = (AbstractValueAccessor) column.getTypeHandler().getValueAccessor();
        Object value = primitive.toValue();
        if (value == null) {
            return null;
        }
        // The accessor receives the plain Java value taken from the primitive and maps it for this
        // column using the session metadata.
        return accessor.convert(value, column, this.metadata);
    }
}
