package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.olingo;

import java.io.ByteArrayInputStream;

import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderException;
import org.apache.olingo.odata2.api.processor.ODataErrorContext;
import org.apache.olingo.odata2.client.api.ODataClient;

/** Reads an OData error document (JSON or XML) from a response body. */
public final class ODataErrorReader
{
    private ODataErrorReader()
    {
    }

    public static ODataErrorContext readError(ODataClient client, byte[] content, String contentType) throws EntityProviderException
    {
        String mediaType = contentType.split(";")[0].trim();
        return EntityProvider.readErrorDocument(new ByteArrayInputStream(content), mediaType);
    }
}
