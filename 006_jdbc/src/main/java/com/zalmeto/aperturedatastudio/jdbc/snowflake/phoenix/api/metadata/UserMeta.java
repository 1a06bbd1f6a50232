package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A user meta with the schemas the user may use
 */
public class UserMeta extends BaseMetadata
{
    static String footprint = "$Revision$";

	private SchemaUse[] users;
	private String defaultSchema;

	/**
	 * The reader must be on the user's start element. Each child is read as a UseSchema, and the
	 * loop ends at this user's end element.
	 */
	void readFrom( MetaDatabase database, XMLStreamReader input ) throws XMLStreamException
	{
		name = input.getAttributeValue(null, "name");
		defaultSchema = input.getAttributeValue(null, "defaultSchema");
		
		if ( database.logBuilder.isFineLoggable() )
		{
			database.logBuilder.startLogMessage();
			database.logBuilder.addLogPair("name", name);
			database.logBuilder.addLogPair("defaultSchemaName", defaultSchema);
			database.logBuilder.log(Level.FINE, "MetaUser.initialize");
		}

		// Load all the child elements
		ArrayList<SchemaUse> list = new ArrayList<SchemaUse>();

		int event = input.next();
		while ( event != XMLStreamConstants.END_ELEMENT )
		{
			if ( event == XMLStreamConstants.START_ELEMENT )
			{
				requireElement(input, "UseSchema");
				SchemaUse use = new SchemaUse();
				// Consumes the child up to its own end element, so the next END_ELEMENT seen here
				// closes the user.
				use.readFrom(input);
				list.add(use);
			}
			event = input.next();
		}
		
		this.users = new SchemaUse[list.size()];
		list.toArray(users);
	}
	
	public SchemaUse[] getUsers()
	{
		return users;
	}

	public void setUsers(SchemaUse[] users)
	{
		this.users = users;
	}

	public int getUserCount()
	{
		return users.length;
	}

	public SchemaUse getUser(int index)
	{
		return users[index];
	}
	
	/**
	 * The map this user works in was renamed: the default schema (the map name) and the schema
	 * uses that named the old map now name the new one.
	 */
	public void setMapName(String mapName)
	{
		String old = defaultSchema;
		this.defaultSchema = mapName;
		if ( users != null && old != null )
		{
			for ( SchemaUse use : users )
			{
				if ( old.equals(use.getName()) )
				{
					use.setName(mapName);
				}
			}
		}
	}

	public void setDefaultSchema(String defaultSchema)
	{
		this.defaultSchema = defaultSchema;
	}

	/**
	 * Return the default schema name.
	 * <p/>
	 * If no default schema name is specified, the first listed schema is used
	 */
	public String getDefaultSchemaName()
	{
		if ( defaultSchema != null )
		{
			return defaultSchema;
		}
		else
		{
			// Return first listed user as default schema
			if ( users.length > 0 )
			{
				return users[0].getName();
			}
		}

		return null;
	}
}
