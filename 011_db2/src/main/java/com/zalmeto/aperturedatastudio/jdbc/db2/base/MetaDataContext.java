package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/** The source of the rows of database metadata result sets, given to BaseDatabaseMetaData. */
public interface MetaDataContext {
}
