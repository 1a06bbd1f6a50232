package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractDialectSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.SchemaAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool.MappedSchema;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool.SchemaTool;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.SessionContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.StreamStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A schema of the database configuration (Schema element): its name, its
 * type ("local" or the name of an adapter), the adapter's session and
 * configuration options and the mapped schemas of its view. Once loaded, it
 * holds the map metadata of the schema.
 */
public class ViewMetadata extends MetadataBase {
    static String revision = "$Revision$";

    private String type;
    private String configOptions = "";
    private String sessionOptions = "";
    private ArrayList<MappedSchema> schemaView = new ArrayList<MappedSchema>();
    private SchemaAdapter adapter;
    private SchemaMetadata mapHolder;
    private HashMap<String, ProcedureMetadata> procedures;

    public ViewMetadata() {
    }

    public ViewMetadata(String name, String type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Reads the Schema element, the reader being on its start tag, up to its end tag.
     * @param databaseName The database the schema belongs to.
     * @param reader The reader.
     * @param adapter The adapter of the schema's type, null for a local schema.
     */
    public void parse(String databaseName, XMLStreamReader reader, SchemaAdapter adapter) throws XMLStreamException, SchemaException {
        this.adapter = adapter;
        name = reader.getAttributeValue(null, "name");
        type = reader.getAttributeValue(null, "type");
        for(int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
            if(event != XMLStreamReader.START_ELEMENT)
                continue;
            String element = reader.getLocalName();
            if(element.equals("ConfigOptions"))
                configOptions = reader.getElementText();
            else if(element.equals("SessionOptions"))
                sessionOptions = reader.getElementText();
            else if(element.equals("SchemaView"))
                parseSchemaView(reader);
            else
                skipElement(reader);
        }
    }

    private void parseSchemaView(XMLStreamReader reader) throws XMLStreamException, SchemaException {
        for(int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
            if(event != XMLStreamReader.START_ELEMENT)
                continue;
            expectElement(reader, "MappedSchema");
            String schemaName = reader.getAttributeValue(null, "name");
            MappedSchema schema = adapter == null ? null : adapter.lookupSchema(schemaName, false);
            if(schema == null)
                schema = new MappedSchema(schemaName, null, false);
            schema.readXml(reader, adapter);
            schemaView.add(schema);
        }
    }

    /**
     * Loads the map metadata of the schema: the native metadata is fetched
     * from the service into the store (unless kept there already), read, mapped
     * into the map XML when it changed, and the map read back.
     * @param databaseName The database, prefix of the streams.
     * @param server The adapter's view of the schema.
     * @param forceRefresh Fetch the native metadata again.
     * @param cacheModes Cache modes of tables, forcing a refresh as well; may be null.
     * @param session Access to the store.
     */
    public void load(String databaseName, AbstractCloudAdapter server, boolean forceRefresh, HashMap<String, Integer> cacheModes, SessionContext session) throws SchemaException {
        AbstractDialectSettings settings = adapter.findTable(configOptions);
        NativeMetadata nativeMetadata = adapter.describeTable(settings);
        String nativeName = databaseName + '.' + name + ".native";
        String mapName = databaseName + '.' + name + ".map";
        StreamStore store = session.getStore();
        boolean changed = nativeMetadata.fetchMetadata(server, nativeName, session, forceRefresh, cacheModes);
        String stream = nativeName;
        try {
            InputStream in = store.open(nativeName);
            try {
                nativeMetadata.load(name, in, new ArrayList<SchemaTool>());
            }
            finally {
                in.close();
            }
            stream = mapName;
            if(changed || !store.exists(mapName)) {
                OutputStream out = store.create(mapName);
                boolean written = false;
                try {
                    server.writeResults(nativeMetadata, schemaView, settings, out);
                    written = true;
                }
                finally {
                    out.close();
                    if(!written)
                        store.delete(mapName);
                }
            }
            SchemaMetadata schema = new SchemaMetadata(this, nativeMetadata);
            in = store.open(mapName);
            try {
                schema.load(name, in);
            }
            finally {
                in.close();
            }
            mapHolder = schema;
            procedures = null;
        }
        catch(IOException e) {
            throw new SchemaException(e, ErrorFactory.errorMessage(98, stream), 98);
        }
    }

    public String getType() {
        return type;
    }

    public boolean isLocal() {
        return "local".equals(type);
    }

    public boolean isRemote() {
        return !isLocal();
    }

    public String getConfigOptions() {
        return configOptions;
    }

    public String getSessionOptions() {
        return sessionOptions;
    }

    public ArrayList<MappedSchema> getSchemaView() {
        return schemaView;
    }

    public SchemaMetadata getMapHolder() {
        return mapHolder;
    }

    public void setMapHolder(SchemaMetadata mapHolder) {
        this.mapHolder = mapHolder;
    }

    /** The loaded map metadata of the schema. */
    public SchemaMetadata getDatabase() {
        return mapHolder;
    }

    /**
     * The procedures of the schema by name, asked of the adapter once.
     */
    public HashMap<String, ProcedureMetadata> getSchemaCache(AbstractCloudAdapter server) throws SchemaException {
        if(procedures == null) {
            HashMap<String, ProcedureMetadata> map = new HashMap<String, ProcedureMetadata>();
            ProcedureMetadata[] output = server.getOutput();
            if(output != null) {
                for(ProcedureMetadata procedure : output)
                    map.put(procedure.getName(), procedure);
            }
            procedures = map;
        }
        return procedures;
    }
}
