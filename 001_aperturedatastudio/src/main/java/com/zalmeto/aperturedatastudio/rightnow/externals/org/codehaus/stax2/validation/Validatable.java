/*
 * Contract for objects that can attach and detach validators. Validating against a schema yields
 * an XMLValidator, and validation can stop by schema or by validator instance. Problems found
 * during validation go to a settable handler.
 */
package com.zalmeto.aperturedatastudio.rightnow.externals.org.codehaus.stax2.validation;

import com.zalmeto.aperturedatastudio.rightnow.externals.javax.xml.stream.XMLStreamException;

public interface Validatable
{
    public XMLValidator validateAgainst(XMLValidationSchema schema)
        throws XMLStreamException;

    public XMLValidator stopValidatingAgainst(XMLValidationSchema schema)
        throws XMLStreamException;

    public XMLValidator stopValidatingAgainst(XMLValidator validator)
        throws XMLStreamException;

    public ValidationProblemHandler setValidationProblemHandler(ValidationProblemHandler h);
}
