package com.zalmeto.aperturedatastudio.jdbcx.sharepoint.base;

import java.io.Serializable;

import javax.naming.Referenceable;
import javax.sql.DataSource;

/** A data source of the drivers, which can be stored in JNDI as a Reference. */
public interface BaseDataSource extends DataSource, Referenceable, Serializable {
}
