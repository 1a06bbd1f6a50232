package com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter;

import org.apache.olingo.commons.api.edm.EdmSchema;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ConnectionContext;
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
            service = Dynamics365Service.INVALID;
            for (EdmSchema schema : getEdm(getBaseServiceUrl()).getSchemas())
            {
                Dynamics365Service parsed = Dynamics365Service.parse(schema.getNamespace());
                if (parsed != Dynamics365Service.INVALID)
                {
                    service = parsed;
                    break;
                }
            }
        }
        return service;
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
