package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

/**
 * Base for the converters whose typed convert methods take any value and cast it themselves.
 */
public abstract class AbstractConverter extends AbstractTypeConverter<Object>
{
}
