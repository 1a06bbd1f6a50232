package com.zalmeto.aperturedatastudio.jdbcx.postgresql.postcore;

import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.BaseDataSource;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Rebuilds a DataSource of the PostgreSQL wire-protocol drivers from its JNDI reference.
 */
public abstract class PostCoreDataSourceFactory implements ObjectFactory {

  @Override
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
    if (!(obj instanceof Reference)) {
      return null;
    }
    Reference ref = (Reference) obj;
    BaseDataSource ds = (BaseDataSource) Class.forName(ref.getClassName()).getDeclaredConstructor().newInstance();
    implLoadProperties(ref, ds);
    return ds;
  }

  /** Copies the common settings of the reference into the DataSource. */
  protected void implLoadProperties(Reference reference, BaseDataSource ds) {
    RefAddr a;
    if ((a = reference.get("serverName")) != null) {
      ds.setServerName((String) a.getContent());
    }
    if ((a = reference.get("portNumber")) != null) {
      ds.setPortNumber(Integer.parseInt((String) a.getContent()));
    }
    if ((a = reference.get("databaseName")) != null) {
      ds.setDatabaseName((String) a.getContent());
    }
    if ((a = reference.get("user")) != null) {
      ds.setUser((String) a.getContent());
    }
  }
}
