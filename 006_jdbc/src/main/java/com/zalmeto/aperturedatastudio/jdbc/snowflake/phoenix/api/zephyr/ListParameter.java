package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;

/**
 * Collects values for one list parameter as comma-joined text, optionally wrapped in a prefix and
 * suffix taken from the parameter text.
 */
public class ListParameter {

    /**
     * the owning column
     */
    private final Column owner;
    
    /**
     * the name of the parameter
     */
    private final String paramName;
    
    /**
     * literal to append before the list of elements
     */
    private final String prefix;
    
    /**
     * literal to append after the list of elements
     */
    private final String suffix;
    
    /**
     * the list of strings representing each element
     */
    private StringBuilder values;
    
    /**
     * Constructs a ListParameter for the given list column.
     * 
     * @param owner
     *            the column that owns this list.
     */
    public ListParameter(Column owner) {
        // The owner's definition must be a ZephyrColumnDefinition, or this cast fails.
        this(owner, ((ZephyrColumnDefinition) owner.getDefinition()).getParameter());
    }

    /**
     * Constructs a ListParameter with the given list parameter name and no
     * owner column.
     * 
     * @param paramName
     *            the name of a list parameter.
     */
    public ListParameter(String paramName) {
        this(null, paramName);
    }
        
    /**
     * Initializes a ListParameter. It is optional to provide an owner column.
     * 
     * The parameter text may have the form {@code name=prefix{}suffix}, in
     * which case the prefix and suffix surround the serialized elements.
     * 
     * @param owner
     *            the owning column, or null
     * @param paramName
     *            the parameter name as a String
     */
    private ListParameter(final Column owner, final String paramName) {
        this.owner = owner;
        // Splits at the first '=' only: "ids=[{}]" gives name "ids", prefix "[" and suffix "]". A
        // null paramName fails here.
        final int sep = paramName.indexOf('=');
        final String sufExtra;
        if (sep == -1) {
            this.paramName = paramName;
            sufExtra = "";
        } else {
            this.paramName = paramName.substring(0, sep);
            sufExtra = paramName.substring(sep + 1);
        }
        // Only the first "{}" is a placeholder. Without one, any text after '=' is dropped and
        // both prefix and suffix stay null.
        final int placeholder = sufExtra.indexOf("{}");
        if (placeholder > -1) {
            this.prefix = sufExtra.substring(0, placeholder);
            this.suffix = sufExtra.substring(placeholder + 2);
        } else {
            this.prefix = null;
            this.suffix = null;
        }
        this.values = null;
    }
    
    /**
     * Retrieves the name of the list parameter.
     * 
     * @return the name
     */
    public String name() {
        return paramName;
    }
    
    /**
     * A list parameter originating from a column definition.
     * 
     * @return the owner column
     */
    public Column getOwner() {
        return owner;
    }
    
    /**
     * The first value gets no leading comma, so appending "a" then "b" gives "a,b". Values are
     * joined as given, with no quoting.
     */
    public void append(String flatValue) {
        this.values = (this.values == null ? new StringBuilder() : this.values.append(','));
        this.values.append(flatValue);
    }
    
    /**
     * Empty means nothing was appended yet; appending an empty string makes this false.
     */
    public boolean isEmpty() {
        return values == null;
    }
    
    /**
     * Throws NullPointerException while isEmpty() is true; check it first.
     */
    public String value() {
        return values.toString();
    }
    
    @Override
    public String toString() {
        final StringBuilder buffer;
        if (this.values == null) {
            // No values gives "" with no prefix or suffix, so "[{}]" never yields "[]".
            return "";
        }
        // The constructor sets prefix and suffix together, both null or both non-null.
        if (this.prefix == null && this.suffix == null) {
            buffer = this.values;
        } else {
            buffer = new StringBuilder();
            if (this.prefix != null) {
                buffer.append(this.prefix);
            }
            buffer.append(this.values);
            if (this.suffix != null) {
                buffer.append(this.suffix);
            }
        }
        return buffer.toString();
    }

}
