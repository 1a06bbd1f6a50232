/*
 * Supplies AutoREST-specific metadata on top of RestDatabase: a fixed default schema, a loader
 * bound to this database, and the routine names registered by AutoRESTFunctions. To resolve REST
 * actions for a request, it looks first at the static .rest configuration and falls back to a
 * refinement matched to the session and request.
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ActionRule;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestDatabase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestLoader;
import com.zalmeto.aperturedatastudio.jdbc.autorest.refiners.RestRefiner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AutoRESTMetaData extends RestDatabase
{

    public AutoRESTMetaData(MetaSource source, DriverContext factory, ConnectionOptions native2)
    {
        super(source, factory, native2);
    }

    @Override
    public int getExpectedVersion()
    {
        return 1;
    }

    /**
     * Returns the database version.
     *
     * @return the database version as a string
     */
    @Override
    public String getDatabaseVersion()
    {
        // Falls back to "1" when the inherited databaseVersion field has not been set.
        return databaseVersion == null ? "1" : databaseVersion;
    }

    @Override
    protected String getDefaultSchema()
    {
        return "AUTOREST";
    }

    @Override
    protected RestLoader createRestLoader()
    {
        return new AutoRESTConfigLoader(this);
    }

    @Override
    public Map<Integer, List<ActionRule>> getConfigRESTActionMap(ConnectionContext session, HttpRequestBase request)
    {
        // NB: the .rest will take priority over the refinement file
        Map<Integer, List<ActionRule>> staticActions = super.getConfigRESTActionMap(session, request);

        if (staticActions == null)
        {
            // Reached only when the .rest configuration yields no map; a matching refiner supplies
            // the actions, otherwise the method returns null and the caller gets no action map.
            RestRefiner refiner = Refinements.find(session, request);

            if (refiner != null)
            {
                return refiner.getRestActions(session);
            }
        }
        else
        {
            return staticActions;
        }
        return null;
    }

    @Override
    protected List<String> getStaticDefinedRoutineNames()
    {
        // This is the same array that register() indexes to create the procedures, so these names
        // match the created procedures.
        return Arrays.asList(AutoRESTFunctions.PROCEDURE_NAMES);
    }
}
