package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** Gives the catalog name the metadata tables show for an object. */
public class ValueFormatter
{
	private final Database database;

	ValueFormatter(Database database)
	{
		this.database = database;
	}

	/** The catalog of any object is the database, when the database reports catalogs. */
	String format(Object object)
	{
		return "true".equalsIgnoreCase(database.properties.getProperty("reportcatalogs")) ? database.getName() : null;
	}

	String format(BaseStatement table) { return format((Object) table); }
	String format(ColumnDescriptor column) { return format((Object) column); }
}
