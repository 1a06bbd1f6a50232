/*
 * Declares a container that accepts added default attributes and reports its attribute count.
 */
package com.zalmeto.aperturedatastudio.rightnow.externals.org.codehaus.stax2.validation;

public interface AttributeContainer
{
    public int addDefaultAttribute(String localName, String uri,
                                   String prefix, String value);

    public int getAttributeCount();
}
