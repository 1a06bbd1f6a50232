package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.AbstractDal;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.BaseType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeInfo;

/**
 * The type of a request parameter: a registered type, and whether the parameter takes several values.
 */
public class ParameterType extends TypeInfo
{
    private final boolean multiValued;

    public ParameterType(BaseType<?> factory, AbstractDal spec, boolean multiValued)
    {
        super(factory, spec);
        this.multiValued = multiValued;
    }

    public boolean isMultiValued()
    {
        return multiValued;
    }
}
