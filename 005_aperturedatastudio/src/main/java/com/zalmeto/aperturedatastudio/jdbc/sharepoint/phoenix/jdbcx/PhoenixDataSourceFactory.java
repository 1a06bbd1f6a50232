package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.jdbcx;

import com.zalmeto.aperturedatastudio.jdbcx.sharepoint.base.BaseDataSource;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/** Rebuilds a data source from the JNDI Reference that PhoenixDataSource.getReference wrote. */
public abstract class PhoenixDataSourceFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
        if (!(obj instanceof Reference)) {
            return null;
        }
        Reference ref = (Reference) obj;
        // a Reference to another kind of object is left to another factory
        Class<?> type = Class.forName(ref.getClassName());
        if (!BaseDataSource.class.isAssignableFrom(type)) {
            return null;
        }
        BaseDataSource ds = (BaseDataSource) type.getDeclaredConstructor().newInstance();
        implLoadProperties(ref, ds);
        return ds;
    }

    /** Reads the properties from the Reference; subclasses read theirs after these. */
    protected void implLoadProperties(Reference ref, BaseDataSource bds) {
        PhoenixDataSource ds = (PhoenixDataSource) bds;
        RefAddr refAddr = raget(ref, "Description");
        if (refAddr != null) {
            ds.description = (String) refAddr.getContent();
        }
        refAddr = raget(ref, "User");
        if (refAddr != null) {
            ds.user = (String) refAddr.getContent();
        }
        refAddr = raget(ref, "Password");
        if (refAddr != null) {
            ds.password = (String) refAddr.getContent();
        }
    }

    /** The address of that name, or null. */
    protected static RefAddr raget(Reference ref, String name) {
        return ref.get(name);
    }
}
