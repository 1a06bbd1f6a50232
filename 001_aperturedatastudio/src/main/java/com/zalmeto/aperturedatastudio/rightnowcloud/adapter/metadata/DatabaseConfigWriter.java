package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool.MappedSchema;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.io.OutputStream;
import java.util.List;

/**
 *	Encodes a database configuration into XML for storage.
 */
public class DatabaseConfigWriter extends MetadataWriter {
	//Class info
	static String revision = "$Revision$";

	/**
	 * Construct a working object.
	 * @param errors Error and logging handler.
	 */
	public DatabaseConfigWriter(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory errors) {
		super(errors);
	}
	
	/**
	 * Encodes and streams a database.
	 * 
	 * @param type Schema type name.
	 * @param identity User name.
	 * @param name Schema name.
	 * @param session Schema's session options.
	 * @param configOptions Conversion parameters. 
	 * @param schemas Fully mapped tables to embedded into the metadata.
	 * @param out Xml stream.
	 * @throws SchemaException Storage failure.
	 */
	public void writeDatabase(String type, String identity, String name, String session, String configOptions, List<MappedSchema> schemas, OutputStream out) throws SchemaException {
		try {
			// Layout: a Database root with a version attribute, then User, then the remote Schema,
			// then the local PUBLIC Schema. loadConfig accepts only this version.
			startDocument(out);
			startElement("Database");
			writeNamespace(null, "http//driver.example/cloud/config");
			writeIntAttribute("version", CloudDatabase.FORMAT_VERSION);

			//User name and default schema
			writeUser(identity, name);

			//Complete schema body
			writeSchemaBody(name, type, session, configOptions, schemas);

			//Local schema body
			writeSchema();

			//Finish
			endElement();
			endDocument();
		} catch (XMLStreamException e) {
			throw ErrorFactory.xmlError(e);
		}
	}
	
	/**
	 * Wraps the 'User' element. The &lt;User&gt; points to the schema.
	 * @param externalName User name.
	 * @param name Default schema name.
	 * @throws XMLStreamException Bad stream.
	 */
	private final void writeUser(String externalName, String name) throws XMLStreamException {
		startElement("User");
		writeAttribute("name", externalName);
		writeAttribute("defaultSchema", name);
		// The user lists the named schema first, then PUBLIC; the final endElement closes User.
		startEmptyElement("UseSchema");
		writeAttribute("name", name);
		startEmptyElement("UseSchema");
		writeAttribute("name", "PUBLIC");
		endElement();
	}

	/**
	 * Wraps the 'Schema' element for the local catalog.
	 * @throws XMLStreamException Bad stream.
	 */
	private final void writeSchema() throws XMLStreamException {
		// This local schema is the one getDefaultSchema falls back to.
		startEmptyElement("Schema");
		writeAttribute("name", "PUBLIC");
		writeAttribute("type", "local");
	}

	/**
	 * Wraps the 'Schema' element for the remote source.
	 *
	 * @param name Schema name.
	 * @param type Schema type name.
	 * @param session Schema's session options.
	 * @param configOptions Conversion parameters.
	 * @param schemas	Table listings.
	 * @throws XMLStreamException Bad stream.
	 * @throws SchemaException	Cache conversion failed.
	 */
	private final void writeSchemaBody(String name, String type, String session, String configOptions, List<MappedSchema> schemas) throws XMLStreamException, SchemaException {
		startElement("Schema");
		writeAttribute("name", name);
		writeAttribute("type", type);
		// Null or empty options leave their element out entirely.
		if(configOptions != null && configOptions.length() > 0) {
			startElement("ConfigOptions");
			writeText(configOptions);
			endTextElement();
		}

		if(session != null && session.length() > 0) {
			startElement("SessionOptions");
			writeText(session);
			endTextElement();
		}

		// SchemaView is written only for a non-empty list; connect passes null, so its
		// configurations never contain one.
		if(schemas != null && schemas.size() > 0) {
			startElement("SchemaView");
			writeIntAttribute("version", CloudDatabase.FORMAT_VERSION);
			for(MappedSchema schema : schemas) {
				schema.writeXml(this);
			}
			endElement();
		}
		endElement();
	}
}
