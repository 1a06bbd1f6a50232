/*
 * Restores a CloudDataSource's settings from a JNDI reference by reading each address that
 * implAddProperties writes. A missing address leaves its field at the default, which matches the
 * writer leaving some defaults out. Most values are assigned straight to the fields; only
 * configoptions goes through its setter.
 */
package com.zalmeto.aperturedatastudio.jdbcx.rightnowcloud;

import com.zalmeto.aperturedatastudio.jdbcx.rightnowbase.BaseDataSource;
import com.zalmeto.aperturedatastudio.jdbcx.rightnowbase.BaseDataSourceFactory;

import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * Reference loader for RightNow Cloud data source
 *
 */
public class CloudDataSourceReferenceLoader extends BaseDataSourceFactory
{
    static String revision = "$Revision$";    

    protected void implLoadProperties(Reference reference, BaseDataSource datasource)
    {
        // The data source passed in must be a CloudDataSource, or this cast throws
        // ClassCastException.
        CloudDataSource ds = (CloudDataSource)datasource;
        RefAddr stuff;

        try
        {
            if((stuff = reference.get("stmtcalllimit")) != null)
               ds.stmtCallLimit = Integer.parseInt((String)stuff.getContent());
            if((stuff = reference.get("stmtcalllimitbehavior")) != null)
                ds.stmtCallLimitBehavior = (String)stuff.getContent();
            if((stuff = reference.get("readonly")) != null)
                ds.readOnly = Boolean.parseBoolean((String)stuff.getContent());
            if((stuff = reference.get("configoptions")) != null)
                ds.setConfigOptions((String)stuff.getContent());
            // "NotExist" is the key implAddProperties uses for createDb.
            if((stuff = reference.get("NotExist")) != null)
                ds.createDb = (String)stuff.getContent();
            if((stuff = reference.get("fetchsize")) != null)
                ds.fetchSize = Integer.parseInt((String)stuff.getContent());
            if((stuff = reference.get("refreshdirtycache")) != null)
                ds.refreshDirtyCache = Integer.parseInt((String)stuff.getContent());
            if((stuff = reference.get("transactionmode")) != null)
                ds.transactionMode = (String)stuff.getContent();
            if((stuff = reference.get("logconfigfile")) != null)
                ds.logConfigFile = (String)stuff.getContent();
        }
        catch (NullPointerException sre)
        {
           // Ignore
        }
    }
}
