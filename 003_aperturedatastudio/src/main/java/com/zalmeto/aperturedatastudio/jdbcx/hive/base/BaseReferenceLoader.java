package com.zalmeto.aperturedatastudio.jdbcx.hive.base;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Rebuilds a data source from its JNDI Reference: the class the reference names is created, the
 * common settings are restored here and the driver's own in implLoadProperties. Any other object
 * gives null, so the naming service may try another factory.
 */
public abstract class BaseReferenceLoader implements ObjectFactory {

    protected abstract void implLoadProperties(Reference reference, BaseDataSource dataSource);

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
        if (!(obj instanceof Reference)) return null;
        Reference reference = (Reference) obj;
        Class<?> c = Class.forName(reference.getClassName());
        if (!BaseDataSource.class.isAssignableFrom(c)) return null;
        BaseDataSource dataSource = (BaseDataSource) c.getDeclaredConstructor().newInstance();
        dataSource.serverName = text(reference, "serverName");
        String port = text(reference, "portNumber");
        if (port != null) dataSource.portNumber = Integer.parseInt(port);
        dataSource.databaseName = text(reference, "databaseName");
        dataSource.user = text(reference, "user");
        dataSource.description = text(reference, "description");
        String timeout = text(reference, "loginTimeout");
        if (timeout != null) dataSource.setLoginTimeout(Integer.parseInt(timeout));
        implLoadProperties(reference, dataSource);
        return dataSource;
    }

    private static String text(Reference reference, String name) {
        RefAddr a = reference.get(name);
        return a == null ? null : (String) a.getContent();
    }
}
