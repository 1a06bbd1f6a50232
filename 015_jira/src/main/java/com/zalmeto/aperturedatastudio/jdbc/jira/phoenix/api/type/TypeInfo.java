package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * A registered type, bound to the registry that made it.
 */
public class TypeInfo
{
    private final BaseType<?> factory;
    private final AbstractDal spec;
    private boolean json;
    private TypeHandler<?, ?, ?> handler;

    public TypeInfo(BaseType<?> factory, AbstractDal spec)
    {
        this.factory = factory;
        this.spec = spec;
    }

    /** The handler that reads and writes values of this type, or null if none is set. */
    public TypeHandler<?, ?, ?> getHandler()
    {
        return handler;
    }

    public void setHandler(TypeHandler<?, ?, ?> handler)
    {
        this.handler = handler;
    }

    /** The description the type was registered with. */
    public AbstractDal getSpec()
    {
        return spec;
    }

    public BaseType<?> getFactory()
    {
        return factory;
    }

    public String getName()
    {
        return spec.name;
    }

    public int getIndex()
    {
        return spec.index;
    }

    public DataType getDataType()
    {
        return spec.dataType;
    }

    /** The kind of Java value the type's values are read as; the same as getDataType. */
    public DataType getValueType()
    {
        return spec.dataType;
    }

    /** The SQL type code (java.sql.Types). */
    public int getTypeCode()
    {
        return spec.typeCode;
    }

    public int getPrecision()
    {
        return spec.precision;
    }

    public Integer getMinimumScale()
    {
        return spec.minScale;
    }

    public Integer getMaximumScale()
    {
        return spec.maxScale;
    }

    public int getDefaultScale()
    {
        return spec.defaultScale;
    }

    /** The largest length of a character or binary type, else the precision. */
    public int getDefaultLength()
    {
        return spec.maxLength > 0 ? (int) Math.min(Integer.MAX_VALUE, spec.maxLength) : spec.precision;
    }

    public boolean isCaseSensitive()
    {
        return spec.text != null && spec.text.caseSensitive;
    }

    public boolean isJson()
    {
        return json;
    }

    public void setJson(boolean json)
    {
        this.json = json;
    }

    @Override
    public String toString()
    {
        return spec.name;
    }
}
