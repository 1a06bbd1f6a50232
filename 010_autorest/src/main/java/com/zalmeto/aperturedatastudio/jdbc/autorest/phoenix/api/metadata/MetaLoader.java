package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.DriverExceptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.MetadataFactory;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ProfileBase;

import java.io.IOException;
import java.util.Map;

/**
 * Loads the profile a configuration names with "#profile" into the connection's MetaMap; an
 * unknown profile name fails with 9820.
 */
public class MetaLoader
{
    public void load(ConnectionContext cc, MetadataFactory database, String configUri, JsonNode object, Map<String, Class<? extends ProfileBase>> profiles) throws IOException
    {
        JsonNode name = object == null ? null : object.get("#profile");
        if (name == null || !name.isTextual())
        {
            return;
        }
        Class<? extends ProfileBase> type = profiles.get(name.asText());
        if (type == null)
        {
            throw DriverExceptions.create(cc.errorContext, null, 9820, new Object[] { name.asText(), configUri });
        }
        try
        {
            cc.getMetaMap().setProfile(type.getDeclaredConstructor().newInstance());
        }
        catch (ReflectiveOperationException e)
        {
            throw new IOException(e);
        }
    }
}
