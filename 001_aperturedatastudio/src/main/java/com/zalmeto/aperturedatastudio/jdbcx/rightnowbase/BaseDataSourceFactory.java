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
        RefAddr spy = ref.get("spyattributes");
        if (spy != null)
            ds.setSpyAttributes((String) spy.getContent());
        implLoadProperties(ref, ds);
        return ds;
    }
}
