/*
 * Holds the raw string inputs supplied for one parameter together with the parameter's metadata,
 * and turns them into typed values on demand. Whether the parameter accepts several values is read
 * once from its type at construction; callers then read the strings by position, as a collection,
 * or converted through toValue.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ParameterType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.RequestContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ArrayCollection;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.ValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ParameterMetadata;

import java.util.Collection;

/**
 * Wraps a set of inputs (possibly 1) for a given parameter.
 */
class ParamValues {

    ParamValues(final ParameterMetadata metadata,
                final String name,
                final String[] values) {
        // The array is kept by reference, not copied, so later changes to the caller's array show
        // through get, first and size.
        this.metadata = metadata;
        this.name = name;
        this.values = values;
        // Requires the metadata's type to be a ParameterType; any other type fails here with a
        // ClassCastException.
        this.multiple = ((ParameterType) metadata.getType()).isMultiValued();
    }

    //--------------------------------------------------------------------------

    ParameterMetadata getMetadata() {
        return metadata;
    }

    //--------------------------------------------------------------------------

    String getName() {
        return name;
    }

    //--------------------------------------------------------------------------

    /** The result column the values are for; the collector builds its parameters from columns. */
    ColumnMetadata getColumn() {
        // Works only when the metadata passed to the constructor is a ColumnMetadata; otherwise
        // the cast throws.
        return (ColumnMetadata) metadata;
    }

    //--------------------------------------------------------------------------

    /** True when the column's value travels in an HTTP header rather than the query. */
    boolean isHeader() {
        return getColumn().getColumn().isHeader();
    }

    //--------------------------------------------------------------------------

    boolean isMultiple() {
        return multiple;
    }

    //--------------------------------------------------------------------------

    String first() {
        // Requires at least one value; an empty array throws ArrayIndexOutOfBoundsException.
        return values[0];
    }

    //--------------------------------------------------------------------------

    String get(final int index) {
        return values[index];
    }

    //--------------------------------------------------------------------------

    Object toValue(final RequestContext request,
                   final int index) {

        // Parses the string at index into a generic value with the default factory, then lets the
        // parameter's metadata convert it to its declared type in the context of the request.
        return metadata.convertValue(request, ValueFactory.DEFAULT.fromString(values[index]));
    }

    //--------------------------------------------------------------------------

    Collection<String> asCollection() {

        return new ArrayCollection<>(values);
    }

    //--------------------------------------------------------------------------

    int size() {
        return values.length;
    }

    //--------------------------------------------------------------------------

    // Data
    private final String name;
    private final ParameterMetadata metadata;
    private final String[] values;
    private final boolean multiple;
}
