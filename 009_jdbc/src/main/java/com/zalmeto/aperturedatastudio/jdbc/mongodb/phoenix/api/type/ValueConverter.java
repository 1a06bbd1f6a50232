package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

/**
 * The ValueConverter interface is to be implemented by classes that perform
 * conversions between a Java type and a specific (textual) format. The generic
 * type <i>TV</i> identifies the target Java type and the generic type <i>TF</i>
 * identifies the format. The type <i>TC</i> identifies the context.
 */
public interface ValueConverter<TV,TF,TC> extends TypeAccessor<TV, TF, TC>
{
    /**
     * Converts an Object to a value of the target type by adapting the object.
     * 
     * @param object
     *            the Object to convert.
     * @param format
     *            the format.
     * @param conversionContext
     *            the context.
     * @return the converted value, or <code>null</code>.
     * @throws PhoenixException
     *             if the conversion failed.
     */
    TV fromObject(Object object, TF format, TC conversionContext) throws PhoenixException;

    /**
     * Converts a typed value to an Object by adapting the value if possible.
     * 
     * @param value
     *            the value to be adapted.
     * @param format
     *            the format.
     * @param conversionContext
     *            the context.
     * @return the Object, or <code>null</code> if the value cannot be adapted.
     * @throws PhoenixException
     *             if the conversion failed.
     */
    Object toObject(TV value, TF format, TC conversionContext) throws PhoenixException;

    /**
     * @param rawString
     *            the string to convert.
     * @param format
     *            the format.
     * @param conversionContext
     *            the context.
     * @return the parsed value.
     * @throws PhoenixException
     *             if the conversion failed.
     */
    TV fromString(CharSequence rawString, TF format, TC conversionContext) throws PhoenixException;

    /**
     * @param value
     *            the value to convert.
     * @param format
     *            the format.
     * @param conversionContext
     *            the context.
     * @return the formatted string value.
     * @throws PhoenixException
     *             if the conversion failed.
     */
    String toString(TV value, TF format, TC conversionContext) throws PhoenixException;
    
}
