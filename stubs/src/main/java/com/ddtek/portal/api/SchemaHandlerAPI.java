/*
 * Stand-in for the host portal framework (com.ddtek.portal), which is outside code that cannot be had:
 * only the types and members the drivers call, written from those callers.
 */
package com.ddtek.portal.api;

import org.json.JSONObject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * Answers the portal's schema requests for a driver. A driver gives one of the two forms of getJSONResponse:
 * with or without the connection string.
 */
public interface SchemaHandlerAPI
{
    default String getJSONResponse(Map<String, String> parameters, String connectionString, String body)
        throws IOException
    {
        return getJSONResponse(parameters, body);
    }

    default String getJSONResponse(Map<String, String> parameters, String body)
        throws IOException
    {
        return getJSONResponse(parameters, null, body);
    }

    void addEntities(Connection connection, JSONObject json, String catalog, String schema) throws SQLException;

    void addEntitiesWithRelations(Connection connection, JSONObject json, String catalog, String schema) throws SQLException;

    void addEntityDetails(Connection connection, JSONObject json, String catalog, String schema, String entity) throws SQLException;
}
