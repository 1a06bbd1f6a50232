/*
 * Callback that receives a validation problem and may throw XMLValidationException in response.
 */
package com.zalmeto.aperturedatastudio.rightnow.externals.org.codehaus.stax2.validation;

public interface ValidationProblemHandler
{
    public void reportProblem(XMLValidationProblem prob)
        throws XMLValidationException;
}
