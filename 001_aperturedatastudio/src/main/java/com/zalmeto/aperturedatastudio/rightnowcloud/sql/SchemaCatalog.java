/*
 * Keeps schema connection entries in a SavepointStack keyed by name, built from definitions in a
 * SchemaRegistry. The constructor registers PUBLIC and builds _SYSTEM outside the map. It then
 * adds each schema the database lists and loads the definitions of all but PUBLIC. Lookups,
 * openSchema and collectVisibleSchemas read that map. invalidateSchemasFor clears grants on
 * entries tied to a given source.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.SchemaListMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.BundleList;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.SavepointStack;

/**
 * Registry of the schemas of a database: the PUBLIC and _SYSTEM schemas and
 * one schema for each schema listed by the database.
 */
class SchemaCatalog implements InvalidationListener
{
    static String revision = "$Revision$";

    SchemaCatalog( CloudDatabase arg ) throws SchemaException
    {
        this.catalog = arg.getRegistry();
        schemaMap = new SavepointStack();
        createSchema( "PUBLIC", null );
        systemSchema = createSchema( "_SYSTEM", null );
        // The definition of PUBLIC is not loaded here, unlike _SYSTEM and the listed schemas.
        systemSchema.getDefinition().load();
        int count = arg.schemaList.size();
        for( int s=0; s<count; ++s ){
            SchemaListMetadata info = arg.schemaList.get( s );
            info.getName();
            // Listed schemas get an empty authorization string, while PUBLIC and _SYSTEM get null.
            ConnectionInfo cinfo = createSchema( info.getName(), "" );
            cinfo.getDefinition().load();
        }
    }

    final ConnectionInfo createSchema( final String name, String auth ) throws SchemaException
    {
        if( name == null ){
            ErrorFactory.check( false, ErrorFactory.error( 236 ) );
        }
        SchemaRegistry catalog = this.catalog;
        SchemaDefinition defn = catalog.lookup( name );
        ConnectionInfo cinfo = new ConnectionInfo( name, auth, defn );

        // The system schema is not registered in the schema map
        if( "_SYSTEM".equals( name ) ) {
            return cinfo;
        }

        // A name already in the map makes add fail and error 36 is thrown; _SYSTEM returns before
        // this check.
        boolean success = schemaMap.add( name, cinfo );
        if (!success)
            throw ErrorFactory.withArgument(36,name);

        return cinfo;
    }

    final void validateSchemaName( final String name ) throws SchemaException
    {
        // Three checks in order: the name is not reserved (231), the registry knows it (232) and
        // it is registered here (37). Each check passes its code and the name to
        // ErrorFactory.require.
        boolean valid = !SchemaRegistry.isReserved( name );
        ErrorFactory.require(valid, 231, name);
        valid = catalog.exists( name );
        ErrorFactory.require( valid, 232, name );
        ConnectionInfo cinfo = (ConnectionInfo)schemaMap.find( name );
        valid = cinfo != null;
        ErrorFactory.require( valid, 37, name );
    }

    final ConnectionInfo openSchema( String name, String auth ) throws SchemaException
    {
        // Null name and authorization become empty strings. The PUBLIC test runs on the name as
        // given, before upper-casing.
        if( name == null ) {
            name = "";
        }
        if( auth == null ) {
            auth = "";
        }
        if( name.equals( "PUBLIC" ) ){
            throw ErrorFactory.forCode( 33 );
        }
        name = name.toUpperCase();
        auth = auth.toUpperCase();
        ConnectionInfo connectionInfo = getSchema(name);
        // The authorization is set on the entry held in the map, so every other reference to that
        // entry sees it.
        connectionInfo.setAuthorization( auth );
        return connectionInfo;
    }

    final SavepointStack getSchemaMap(){ return schemaMap; }

    final boolean schemaExists( String name )
    {
        return schemaMap.get( name ) != null;
    }

    final ConnectionInfo getSchema( String name ) throws SchemaException
    {
        // Unknown names raise error 37; names are matched as stored, and openSchema upper-cases
        // before calling.
        ConnectionInfo schema = (ConnectionInfo)schemaMap.get( name );
        if( schema == null ) {
            throw ErrorFactory.withArgument( 37, name );
        }
        return schema;
    }


    final BundleList collectVisibleSchemas( CloudSession session, final boolean empSys )
    {
        BundleList names = new BundleList();

        boolean holdActive = session.isConnected();
        String holdAuth = session.getConnectionInfoName();

        // The session's connection state is read before this check; an empty map gives an empty
        // list.
        if( schemaMap == null || schemaMap.size() == 0 ){
            return names;
        }

        // PUBLIC is listed only when empSys is set. Other schemas are all listed for a connected
        // session, and otherwise only the one named like the session's connection info. Example: a
        // disconnected session named SALES with empSys false yields just SALES.
        for( int s=0; s<schemaMap.size(); ++s ){
            ConnectionInfo info = (ConnectionInfo)schemaMap.getAt( s );
            if( info == null ){
                continue;
            }
            String name = info.getName();
            if( "PUBLIC".equals(name) ) {
                if( empSys ) {
                    names.add( info );
                }
            } else
            if( holdActive ){
                names.add( info );
            }else if( holdAuth.equals( name )){
                names.add( info );
            }
        }

        return names;
    }

    static String[] getNamesFor(final int version) {
        return SchemaRegistry.getNames(version);
    }

    final void release(Object schema) {
        catalog.release(schema);
    }

    final ConnectionInfo getSystemSchema() {
        return systemSchema;
    }

    private SavepointStack schemaMap;
    private SchemaRegistry catalog;
    ConnectionInfo systemSchema =null;

    /**
     * Synchronized on the catalog. Entries whose source is the same object as the filter's source
     * lose their grant, and the others keep theirs.
     */
    public synchronized void invalidateSchemasFor(IdentifierUtil.Invalidation classFilter)
    {
        for(int i=0; i<schemaMap.size(); i++)
        {
            ConnectionInfo info = (ConnectionInfo)schemaMap.getAt(i);
            if (info.getSource()==classFilter.source)
            {
                info.setGrant((AccessControl.Grant)null);
            }
        }
    }
}
