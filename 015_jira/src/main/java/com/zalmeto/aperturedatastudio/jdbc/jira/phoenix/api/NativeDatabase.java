package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ImportStats;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseModel;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetadataPackage;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.schematool.SchemaToolSchema;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.DatabaseSession;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The native metadata of a data provider: its packages (schemas) of tables, the settings its
 * configuration made, and their XML form: a "database" element with the settings as attributes
 * and "package" / "table" / "column" elements, followed by the subclass's own elements.
 */
public abstract class NativeDatabase extends NativeMetaData implements DatabaseModel {
    protected final DatabaseInfo databaseInfo;
    protected final Environment environment;
    /** The options of the connection the metadata is built for. */
    protected final PropertySet nativeOptions;
    protected final LogBuilder logBuilder;
    /** The host the configuration names, or null. */
    protected String hostName;
    /** The fixed retry delay in seconds, or -1 when unset. */
    protected int fixedDelay = -1;
    /** The configured actions on HTTP statuses, keyed by request type ordinal * 1000 + status; null for none. */
    protected Map<Integer, List<RestAction>> actionMap;

    private String baseURI;
    private final Map<String, String> connectionProperties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<NativePackage> packages = new ArrayList<>();
    private final Map<String, ImportStats> importStats = new java.util.LinkedHashMap<>();

    protected NativeDatabase(DatabaseInfo databaseInfo, Environment environment, PropertySet nativeOptions) {
        this.databaseInfo = databaseInfo;
        this.environment = environment;
        this.nativeOptions = nativeOptions;
        this.logBuilder = new LogBuilder(Logger.getLogger(getClass().getName()));
    }

    /** The driver the metadata was built for, or null when the environment is not a driver. */
    public DriverFactory getFactory() {
        return environment instanceof DriverFactory ? (DriverFactory) environment : null;
    }

    public NativeDatabase getMetaDatabase() {
        return this;
    }

    /** What the SQL engine attached to this metadata: the session that lists the engine's own objects. */
    public static final class Configuration {
        /** The engine session whose metadata rows (such as routines) updateDBObjects reads; set by the engine. */
        public DatabaseSession dbObjects;
    }

    private final Configuration configuration = new Configuration();

    public Configuration getConfiguration() {
        return configuration;
    }

    /** The outcome of sampling each URI while loading, by ImportStats key. */
    public Map<String, ImportStats> getImportStats() {
        return importStats;
    }

    // ---- packages ----

    public void addPackage(NativePackage pkg) {
        packages.add(pkg);
    }

    /** Replaces the packages; each must be one createNativePackage made. */
    public void setPackages(List<? extends MetadataPackage> pkgs) {
        packages.clear();
        for (MetadataPackage p : pkgs)
            packages.add((NativePackage) p);
    }

    public int getPackageCount() {
        return packages.size();
    }

    public NativePackage getPackage(int index) {
        return packages.get(index);
    }

    /** The package of that name, ignoring case, or null. */
    public NativePackage getPackage(String name) {
        for (NativePackage p : packages)
            if (p.getName() != null && p.getName().equalsIgnoreCase(name))
                return p;
        return null;
    }

    /** A new, empty package of this database. */
    protected abstract MetadataPackage createNativePackage();

    // ---- settings ----

    /** Sets a connection property the configuration defines (its "#options"). */
    public void setConnectionProperty(String name, String value) {
        connectionProperties.put(name, value);
    }

    /** The connection properties the configuration defines. */
    public JsonHelper getJsonHelper() {
        return new JsonHelper(connectionProperties);
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    /** Sets the fixed retry delay in seconds; null unsets it. */
    public void setFixedRetryDelay(Integer seconds) {
        this.fixedDelay = seconds == null ? -1 : seconds;
    }

    public void setRestActionMap(Map<Integer, ? extends List<? extends RestAction>> actions) {
        actionMap = new TreeMap<>();
        for (Map.Entry<Integer, ? extends List<? extends RestAction>> e : actions.entrySet())
            actionMap.put(e.getKey(), new ArrayList<RestAction>(e.getValue()));
    }

    public Map<Integer, List<RestAction>> getRestActionMap() {
        return actionMap;
    }

    /** '.' when catalogs are enabled (EnableCatalogSupport), so schema names carry a catalog part; else null. */
    public Character getCatalogSchemaSeparator() {
        return nativeOptions != null && nativeOptions.getBoolean("EnableCatalogSupport") ? Character.valueOf('.') : null;
    }

    /** True unless the connection asks for the service's own names (UseIntegrationNames). */
    public boolean usesLabels() {
        return nativeOptions == null || nativeOptions.isEmpty("UseIntegrationNames") || !nativeOptions.getBoolean("UseIntegrationNames");
    }

    /** The version of the metadata format this driver reads. */
    public abstract int getExpectedVersion();

    /** The version the loaded configuration declares. */
    public abstract String getDatabaseVersion();

    /** The name of the column that identifies a row, or null when tables have none. */
    public String getRowIdColumnName() {
        return null;
    }

    /** The names of the procedures that read metadata; none by default. */
    public List<String> getMetadataProcedures() {
        return Collections.emptyList();
    }

    // ---- loading ----

    public void initializeNativeMetaData(Request options) {
        initializeNativeMetaDataWithAdditiveOption(options, false);
    }

    /** Loads the metadata; with addObjectsOnly, adds to what is loaded already. */
    protected abstract void initializeNativeMetaDataWithAdditiveOption(Request options, boolean addObjectsOnly);

    /** Prepares every column of every table for the session the metadata was loaded for. */
    public void postInitialize(Request options, ArrayList<SchemaToolSchema> schemas) {
        for (NativePackage p : packages)
            for (QueryMetadata t : p.getTables())
                prepare(t, options);
    }

    private static void prepare(com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ComplexNode node, Request session) {
        for (FieldNode f : node.getChildren()) {
            if (f instanceof Column)
                ((Column) f).prepare(session);
            else if (f instanceof com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ComplexNode)
                prepare((com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ComplexNode) f, session);
        }
    }

    /** Called when a schema has been loaded completely; a subclass may persist it. */
    public void schemaCompletedAction(Request options) {
    }

    /** Registers the metadata's database objects (such as routines) in the SQL session. */
    public void updateDBObjects(DatabaseSession session) {
    }

    // ---- XML ----

    /** Writes the metadata as a "database" element. */
    public void persist(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("database");
        persistNativeAttributes(writer);
        persistNativeElements(writer);
        writer.writeEndElement();
    }

    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
        if (hostName != null)
            writer.writeAttribute("hostName", hostName);
        if (baseURI != null)
            writer.writeAttribute("baseURI", baseURI);
        if (fixedDelay >= 0)
            writer.writeAttribute("fixedDelay", Integer.toString(fixedDelay));
    }

    /** Writes the packages with their tables and columns. */
    protected void persistNativeElements(XMLStreamWriter writer) throws XMLStreamException {
        for (NativePackage p : packages) {
            writer.writeStartElement("package");
            if (p.getName() != null)
                writer.writeAttribute("name", p.getName());
            if (p.isDefault())
                writer.writeAttribute("default", "true");
            for (QueryMetadata t : p.getTables()) {
                writer.writeStartElement("table");
                t.persistNativeAttributes(writer);
                for (FieldNode f : t.getChildren()) {
                    if (!(f instanceof Column))
                        continue;
                    Column c = (Column) f;
                    writer.writeStartElement("column");
                    writer.writeAttribute("name", c.getName());
                    if (c.getTypeName() != null)
                        writer.writeAttribute("type", c.getTypeName());
                    c.persistNativeAttributes(writer);
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
    }

    /** Reads a "database" element persist wrote; the reader is on its start. */
    public void parse(XMLStreamReader reader) throws XMLStreamException {
        parseNativeAttributes(reader);
        NativePackage pkg = null;
        QueryMetadata table = null;
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.END_ELEMENT) {
                if (reader.getLocalName().equals("database"))
                    return;
                continue;
            }
            if (event != XMLStreamConstants.START_ELEMENT)
                continue;
            switch (reader.getLocalName()) {
                case "package":
                    pkg = (NativePackage) createNativePackage();
                    pkg.setName(reader.getAttributeValue(null, "name"));
                    pkg.setDefault(Boolean.parseBoolean(reader.getAttributeValue(null, "default")));
                    addPackage(pkg);
                    break;
                case "table":
                    table = pkg.newQueryMetadata();
                    table.readNativeAttributes(reader);
                    pkg.addTable(table);
                    break;
                case "column":
                    Column c = table.createColumn(table, reader.getAttributeValue(null, "type"));
                    c.setName(reader.getAttributeValue(null, "name"));
                    c.parseNativeAttributes(reader);
                    table.addChild(c);
                    break;
                default:
                    if (!parseCustomElement(reader))
                        skipElement(reader);
            }
        }
    }

    private static void skipElement(XMLStreamReader reader) throws XMLStreamException {
        for (int depth = 1; depth > 0 && reader.hasNext(); ) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT)
                depth++;
            else if (event == XMLStreamConstants.END_ELEMENT)
                depth--;
        }
    }

    public void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
        hostName = reader.getAttributeValue(null, "hostName");
        baseURI = reader.getAttributeValue(null, "baseURI");
        String delay = reader.getAttributeValue(null, "fixedDelay");
        fixedDelay = delay == null ? -1 : Integer.parseInt(delay);
    }

    /** Reads an element of the subclass's own; false when the element is not one. */
    protected boolean parseCustomElement(XMLStreamReader reader) throws XMLStreamException {
        return false;
    }
}
