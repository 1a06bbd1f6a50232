package com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import org.apache.olingo.commons.api.edm.EdmSchema;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmException;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.RowSourceFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyBag;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;

/**
 * A session with a Dynamics 365 service. The kind of service (CRM, Finance and Operations,
 * Business Central) is told by the namespace of its EDM schemas; the metadata time stamp is kept
 * for asking the service later what changed.
 */
public class Dynamics365Session extends ODataSession
{
    private Dynamics365Service service;
    private String timeStamp;
    private boolean timeStampFromService;
    private final Map<String, Boolean> odata2 = new HashMap<>();

    public Dynamics365Session(ConnectionContext context, RowSourceFactory rowSourceFactory, PropertyBag options,
                              PropertyBag configOptions, MetaDatabase system)
    {
        super(context, rowSourceFactory, options, configOptions, system);
    }

    /** The service of the first schema of the service URL's EDM whose namespace is known. */
    public Dynamics365Service getDynamics365Service()
    {
        if (service == null)
        {
            Dynamics365Service found = Dynamics365Service.INVALID;
            for (String namespace : getNamespaces(getBaseServiceUrl()))
            {
                Dynamics365Service parsed = Dynamics365Service.parse(namespace);
                if (parsed != Dynamics365Service.INVALID)
                {
                    found = parsed;
                    break;
                }
            }
            service = found;
        }
        return service;
    }

    /** The namespaces of the service's schemas (of its entity types on OData 2). */
    private List<String> getNamespaces(String serviceUrl)
    {
        List<String> namespaces = new ArrayList<>();
        if (!isOData2(serviceUrl))
        {
            for (EdmSchema schema : getEdm(serviceUrl).getSchemas())
                namespaces.add(schema.getNamespace());
            return namespaces;
        }
        try
        {
            for (EdmEntitySet set : createOData2Repo().getTask(serviceUrl, this).getEdm().getEntitySets())
                namespaces.add(set.getEntityType().getNamespace());
        }
        catch (EdmException e)
        {
            throw ErrorFactory.create(logBuilder, e, 9503);
        }
        return namespaces;
    }

    /** An OData 2 service's metadata document is EDMX 1.0 (an OData 4 one's is 4.0); read once per service. */
    @Override
    public boolean isOData2(String serviceUrl)
    {
        return odata2.computeIfAbsent(serviceUrl, url -> {
            ODataRawResponse response = executeRawRequest(getRawRequest(URI.create(url.replaceAll("/*$", "/") + "$metadata")));
            try (InputStream in = response.getRawResponse())
            {
                XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(in);
                reader.nextTag();
                return "1.0".equals(reader.getAttributeValue(null, "Version"));
            }
            catch (IOException | XMLStreamException e)
            {
                throw ErrorFactory.create(logBuilder, e, 9503);
            }
            finally
            {
                response.close();
            }
        });
    }

    /** The catalog the session's metadata is loaded into. */
    public MetaDatabase getCatalog()
    {
        return metaDatabase;
    }

    /** The metadata time stamp; fromService is true when the service returned it. */
    public void setTimeStamp(String timeStamp, boolean fromService)
    {
        this.timeStamp = timeStamp;
        this.timeStampFromService = fromService;
    }

    public String getTimeStamp()
    {
        return timeStamp;
    }
}
