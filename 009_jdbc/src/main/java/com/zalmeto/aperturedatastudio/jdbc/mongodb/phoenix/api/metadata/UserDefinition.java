/*
 * Reads a user definition from XML: the name and defaultSchema attributes, then each child
 * UseSchema element, in order, into an array. The effective default schema is the explicit one if
 * set, otherwise the first listed schema's name, otherwise null.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class UserDefinition extends AbstractColumn {
	static String footprint = "$Revision$";

	private SchemaUse[] useSchemas;
	private String defaultSchema;

	void readFrom(MetaDatabase metaModel, XMLStreamReader r) throws XMLStreamException {
		name = r.getAttributeValue(null, "name");
		defaultSchema = r.getAttributeValue(null, "defaultSchema");

		// The log pairs are built only when fine logging is enabled.
		if (metaModel.logBuilder.isFineLoggable()) {
			metaModel.logBuilder.startLogMessage();
			metaModel.logBuilder.addLogPair("name", name);
			metaModel.logBuilder.addLogPair("defaultSchemaName", defaultSchema);
			metaModel.logBuilder.log(Level.FINE, "MetaUser.initialize");
		}

		ArrayList<SchemaUse> schemas = new ArrayList<SchemaUse>();

		// SchemaUse.readFrom consumes each child's end tag, so this loop stops only at this
		// element's own end tag; text events are ignored.
		for (int event = r.next(); event != XMLStreamConstants.END_ELEMENT; event = r
				.next()) {
			switch (event) {
				case XMLStreamConstants.START_ELEMENT: {
					requireElement(r, "UseSchema");

					SchemaUse ce = new SchemaUse();
					ce.readFrom(r);
					schemas.add(ce);
					break;
				}
			}
		}

		this.useSchemas = new SchemaUse[schemas.size()];
		schemas.toArray(this.useSchemas);
	}

	public SchemaUse[] getUseSchemas() {
		return useSchemas;
	}

	public void setUseSchemas(SchemaUse[] useSchemas) {
		this.useSchemas = useSchemas;
	}

	public int getUseSchemaCount() {
		return useSchemas.length;
	}

	public SchemaUse getUseSchema(int i) {
		return useSchemas[i];
	}

	public void setDefaultSchema(String defaultSchemaName) {
		this.defaultSchema = defaultSchemaName;
	}

	public String getEffectiveDefaultSchema() {
		if (defaultSchema != null)
			return defaultSchema;

		// useSchemas must already be set by readFrom or setUseSchemas; an empty array gives null.
		return (useSchemas.length > 0) ? useSchemas[0].getName() : null;
	}
}
