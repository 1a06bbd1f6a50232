/*
 * A validation schema that can also report entity and notation counts.
 */
package com.zalmeto.aperturedatastudio.rightnow.externals.org.codehaus.stax2.validation;

public interface DTDValidationSchema
    extends XMLValidationSchema
{
    public int getEntityCount();
    public int getNotationCount();
}
