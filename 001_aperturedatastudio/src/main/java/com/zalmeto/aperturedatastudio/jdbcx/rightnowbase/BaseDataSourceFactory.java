package com.zalmeto.aperturedatastudio.jdbcx.rightnowbase;

import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Makes a data source of the class a Reference names and loads its settings from it.
 */
public abstract class BaseDataSourceFactory implements ObjectFactory {

    protected abstract void implLoadProperties(Reference reference, BaseDataSource datasource);

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
        if (!(obj instanceof Reference))
            return null;
        Reference ref = (Reference) obj;
        BaseDataSource ds = (BaseDataSource) Class.forName(ref.getClassName()).getDeclaredConstructor().newInstance();
        ds.setSpyAttributes(content(ref, "spyattributes"));
        ds.user = content(ref, "user");
        ds.password = content(ref, "password");
        ds.serverName = content(ref, "servername");
        ds.loginURL = content(ref, "loginurl");
        ds.databaseName = content(ref, "databasename");
        implLoadProperties(ref, ds);
        return ds;
    }

    private static String content(Reference ref, String name) {
        RefAddr addr = ref.get(name);
        return addr == null ? null : (String) addr.getContent();
    }
}
