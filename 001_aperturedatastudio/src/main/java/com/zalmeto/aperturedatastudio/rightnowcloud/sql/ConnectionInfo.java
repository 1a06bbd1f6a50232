package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.HashMap;

/**
 * A user of the database and the schema it works in: its name, authorization, grant and the
 * schemas it has used by number.
 */
public class ConnectionInfo
{
	private final String name;
	private String authorization;
	private final SchemaDefinition definition;
	private AccessControl.Grant grant;
	private SchemaRef schema;
	private final HashMap<Integer, SchemaRef> used = new HashMap<Integer, SchemaRef>();
	private boolean open = true;

	ConnectionInfo(String name, String authorization, SchemaDefinition definition)
	{
		this.name = name;
		this.authorization = authorization;
		this.definition = definition;
		this.grant = new AccessControl.Grant(name, null);
	}

	String getName() { return name; }
	SchemaDefinition getDefinition() { return definition; }
	Object getSource() { return definition == null ? null : definition.source; }
	void setAuthorization(String authorization) { this.authorization = authorization; }
	void setGrant(AccessControl.Grant grant) { this.grant = grant; }
	AccessControl.Grant getGrant() { return grant; }
	SchemaRef getSchema() { return schema; }
	void setSchemaName(String name) { this.schema = name == null ? null : new SchemaRef(name, null); }
	boolean hasSchemaName(String s) { return schema != null && schema.name.equals(s); }
	boolean hasSchemaRef(SchemaRef ref) { return used.containsValue(ref); }
	/** Only a user with a grant may change data. */
	boolean isModifiable() { return grant != null; }
	boolean isOpen() { return open; }
	void close() { open = false; }
	void reset() { used.clear(); }
	void store(SchemaRef ref, int n) { used.put(n, ref); }
}
