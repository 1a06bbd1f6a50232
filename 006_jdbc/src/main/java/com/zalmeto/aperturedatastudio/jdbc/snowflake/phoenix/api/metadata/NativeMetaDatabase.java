package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Identifiers;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SqlTypes;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The in-memory representation of native meta-data.
 *
 */
public abstract class NativeMetaDatabase extends BaseMetadata {
	/**
	 * Abstract base for native meta-data. Subclasses supply the package factory, the type tables
	 * and the version checks.
	 */
	static String footprint = "$Revision$";
	private String nativeMetadataTimestamp;
	protected final AsyncLogger logBuilder;

	private MetaPackage[] packages;
	private final HashMap<String, MetaPackage> packagesByName = new HashMap<String, MetaPackage>();
	private final HashMap<String, OptionSet> optionSets = new HashMap<String, OptionSet>();

	protected MetaObject dummyPackage;
	protected MetaPackage nativePackage;
	protected final MetaDatabase metaDatabase;
	protected HashMap<String, NativeField> nativeTypes;
	
	protected NativeMetaDatabase(MetaDatabase metaDatabase) {
		this.metaDatabase = metaDatabase;	
		logBuilder = this.metaDatabase.getLogBuilder();
	}

	/**
	 * Must run before getDummyField, because both nativeTypes and dummyPackage are only created
	 * here. It pre-creates one field per native type name on the dummy object.
	 */
	public void setup(AbstractPhoenixSession session) {
		nativePackage = createNativePackage();
		dummyPackage = nativePackage.createDefaultObject();
		
		nativeTypes = new HashMap<String, NativeField>();
		
		for (int c = 0, typCount = getNativeTypeCount(); c < typCount; ++c) {
			String type = getNativeTypeName(c);
			NativeField f = dummyPackage.createField(dummyPackage, type);
			nativeTypes.put(type, f);
		}
	}
	
	public MetaDatabase getMetaDatabase() {
		return metaDatabase;
	}
	
    /**
     * An unknown type name gets a new field on the dummy object, which is then cached, so repeated
     * calls for a name return the same instance.
     */
    NativeField getDummyField(String typeName) {
    	NativeField ftmp = nativeTypes.get(typeName);
    	
    	if (ftmp == null) {
    		ftmp = dummyPackage.createField(dummyPackage, typeName);
    		nativeTypes.put(typeName, ftmp);
    	}
    	
    	return ftmp;
    }

	protected abstract MetaPackage createNativePackage();

	/**
	 * Looks up an {@link OptionSet} by its name.
	 * 
	 * @param name
	 *            the name of the {@link OptionSet}
	 * @return the option set, or <code>null</code>
	 */
	public OptionSet getOptionSet(String name) {
		return optionSets.get(name);
	}

	/**
	 * Adds an {@link OptionSet} to the meta-database. This is a hook for
	 * custom meta-data.
	 *
	 * @param option
	 *            the {@link OptionSet}
	 */
	public void addOptionSet(OptionSet option) {
		optionSets.put(option.getName(), option);
	}

	public MetaPackage getMetaPackage(String name) {
		return packagesByName.get(name);
	}

	/**
	 * Sets the optional time-stamp that is associated with the db to check if
	 * the meta-data is up-to-date.
	 * 
	 * @param nativeMetadataTimestamp
	 *            the nativeMetadataTimestamp to set
	 */
	public void setNativeMetadataTimestamp(String nativeMetadataTimestamp) {
		this.nativeMetadataTimestamp = nativeMetadataTimestamp;
	}

	/**
	 * Returns a string that denotes the date/version of the native meta-data.
	 * 
	 * @return the nativeMetadataTimestamp
	 */
	public String getNativeMetadataTimestamp() {
		return nativeMetadataTimestamp;
	}

	/**
	 * Returns whether the native meta-data file has changed.
	 * 
	 * @param nativeMetadataTimestamp
	 *            an older time-stamp
	 * @return <code>true</code> if the time-stamp has changed
	 */
	public boolean hasNativeMetadataChanged(String nativeMetadataTimestamp) {
		if (StringUtils.isEmpty(nativeMetadataTimestamp))
			return !StringUtils.isEmpty(this.nativeMetadataTimestamp);
		else
			return !nativeMetadataTimestamp.equals(this.nativeMetadataTimestamp);
	}

	/**
	 * @return true if fully initialized.
	 */
	public boolean initialize(InputStream stream, String database) {
		// Returns false without parsing when the format version is not 12 or the native version
		// differs from getExpectedVersion(). A missing or zero nativeVersion throws error 9547
		// instead.
		final XMLInputFactory xmlFact = AbstractPhoenixAdapter.newXMLInputFactoryInstance();
		try {
			final XMLStreamReader xmlReader = xmlFact.createXMLStreamReader(stream, "UTF-8");
			try {
			// Only the document element is seen here. parseNativeElement consumes everything up to
			// its end tag, and attributes that are absent read as 0.
			for (int event = xmlReader.next(); event != XMLStreamConstants.END_DOCUMENT; event = xmlReader.next()) {
				if (event == XMLStreamConstants.START_ELEMENT) {
					requireElement(xmlReader, "Native");

					final int version = getAttributeValue(xmlReader, null, "version", 0);
					final int nativeVersion = getAttributeValue(xmlReader, null, "nativeVersion", 0);

					if (nativeVersion == 0) {
						// native version is mandatory
						throw ExceptionFactory.createFromCode(9547, database, database);
					}

					if (version != 12) {
						return false;
					}

					if (getExpectedVersion() != nativeVersion) {
						return false;
					}

					parseNativeElement(xmlReader);
				}
			}
			} finally {
				xmlReader.close();
			}
			
			return true;
		}
		catch (XMLStreamException exception) {
			throw PhoenixErrorFactory.createXmlError(exception);
		}
	}

	/**
	 * Packages must already be set, since packages.length throws otherwise. Config rules are
	 * applied before any package prepares its copy.
	 */
	public void postInitialize(AbstractPhoenixSession session, ArrayList<SchemaTable> schemaTableList) {
		applyConfigRules(schemaTableList);
		for (int i = 0, c = packages.length; i < c; i++) {
			packages[i].prepareCopy(session);
		}
	}

	/**
	 * Parses a "Native" element.
	 *
	 * @param xmlReader
	 *            the xml reader, not <code>null</code>
	 * @throws XMLStreamException
	 *             thrown for issues with the underlying xml stream
	 */
	public void parseNativeElement(XMLStreamReader xmlReader) throws XMLStreamException {
		parseNativeAttributes(xmlReader);
		// The loop stops at the first END_ELEMENT. Each sub-parser must therefore consume its own
		// element through its end tag, or the Native element is cut short.
		for (int event = xmlReader.next(); event != XMLStreamConstants.END_ELEMENT; event = xmlReader.next()) {
			if (event == XMLStreamConstants.START_ELEMENT) {
				if ("Options".equals(xmlReader.getLocalName())) {
					parseOptions(xmlReader);
					continue;
				}
				if (parseCustomElement(xmlReader)) {
					continue;
				}
				requireElement(xmlReader, "Packages");
				parsePackages(xmlReader);
			}
		}
	}

	/**
	 * Parses Native attributes. This is a layer to check if there are some
	 * custom Native attributes to be retrieved.
	 *
	 * @param xmlReader
	 *            the xml reader, not <code>null</code>
	 * @throws XMLStreamException
	 *             thrown for issues with the underlying xml stream
	 */
	protected void parseNativeAttributes(XMLStreamReader xmlReader) throws XMLStreamException {
	};

	/**
	 * This is a hook for subclasses to parse adapter-specific elements.
	 *
	 * @param xmlReader
	 *            the {@link XMLStreamReader}
	 * @return <code>false</code> if that element was not recognized,
	 *         <code>true</code> otherwise
	 * @throws XMLStreamException
	 *             thrown for issues with the underlying xml stream
	 */
	protected boolean parseCustomElement(XMLStreamReader xmlReader) throws XMLStreamException {
		// Returning true claims every element other than Options. parseNativeElement therefore
		// reaches the Packages check only in subclasses that return false.
		return true;
	}

	/**
	 * Parses the "Options" section of the native meta-data.
	 *
	 * @param xmlReader
	 *            the xml reader, not <code>null</code>
	 * @throws XMLStreamException
	 *             thrown for issues with the underlying xml stream
	 */
	protected void parseOptions(XMLStreamReader xmlReader) throws XMLStreamException {
		for (int event = xmlReader.next(); event != XMLStreamConstants.END_ELEMENT; event = xmlReader.next()) {
			if (event == XMLStreamConstants.START_ELEMENT) {
				requireElement(xmlReader, "OptionSet");
				OptionSet option = new OptionSet();
				option.readXml(xmlReader);
				// A later OptionSet with the same name replaces the earlier one.
				optionSets.put(option.name, option);
			}
		}
	}

	/**
	 * Parses the "Packages" section of a Native MetaDatabase.
	 *
	 * @param xmlReader
	 *            the xml reader, not <code>null</code>
	 * @throws XMLStreamException
	 *             thrown for issues with the underlying xml stream
	 */
	protected void parsePackages(XMLStreamReader xmlReader) throws XMLStreamException {
		ArrayList<MetaPackage> packages = new ArrayList<MetaPackage>();
		for (int event = xmlReader.next(); event != XMLStreamConstants.END_ELEMENT; event = xmlReader.next()) {
			if (event == XMLStreamConstants.START_ELEMENT) {
				requireElement(xmlReader, "Package");
				// Each Package element is restored into a fresh package from the subclass factory.
				MetaPackage pString = createNativePackage();
				pString.restore(xmlReader);
				packages.add(pString);
			}
		}
		setPackages(packages);
	}

	/**
	 * Sets the packages of this MetaDatabase.
	 *
	 * @param packages
	 *            an {@link ArrayList} of {@link MetaPackage}s
	 */
	public final void setPackages(java.util.List<? extends MetaPackage> packages) {
		// packagesByName is not cleared. Names from earlier packages stay reachable by name, and
		// for duplicate names the last package wins in the map while both stay in the array.
		this.packages = new MetaPackage[packages.size()];
		packages.toArray(this.packages);
		for (MetaPackage pack : this.packages) {
			packagesByName.put(pack.getName(), pack);
		}
	}

	/**
	 * Adds a {@link MetaPackage} to this MetaDatabase.
	 *
	 * @param pack
	 *            the {@link MetaPackage} to add
	 */
	public final void addPackage(MetaPackage pack) {
		// The array grows by one copy per call, which keeps index order equal to insertion order.
		packagesByName.put(pack.getName(), pack);

		if (packages == null || packages.length == 0) {
			packages = new MetaPackage[] { pack };
			return;
		}
		MetaPackage[] packs = packages;
		packages = new MetaPackage[packs.length + 1];
		System.arraycopy(packs, 0, packages, 0, packs.length);
		packages[packs.length] = pack;
	}

	public void persistToStream(OutputStream metadataFile) {
		try {
			final XMLOutputFactory xmlFactory = AbstractPhoenixAdapter.newXMLOutputFactoryInstance();
			XMLStreamWriter xmlStreamWriter = xmlFactory.createXMLStreamWriter(metadataFile, "UTF-8");
			// Closing the writer does not close the underlying stream, so the caller still owns
			// metadataFile.
			xmlStreamWriter = new IndentingXmlWriter(xmlStreamWriter);
			xmlStreamWriter.writeStartDocument();
			if (logBuilder.isFineLoggable()) {
				logBuilder.startLogMessage();
				logBuilder.addText(")|( Writing .native");
				logBuilder.log(Level.FINE, "MetaDatabase");
			}
			persist(xmlStreamWriter);
			xmlStreamWriter.writeEndDocument();
			xmlStreamWriter.flush();
			xmlStreamWriter.close();
		}
		catch (XMLStreamException e) {
			throw PhoenixErrorFactory.createXmlError(e);
		}
	}

	/**
	 * Persists itself to an xml stream.
	 *
	 * @param xmlStreamWriter
	 *            the xml stream writer, not <code>null</code>
	 * @throws XMLStreamException
	 *             thrown for issues with the underlying xml stream
	 */
	private void persist(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
		xmlStreamWriter.writeStartElement("Native");
		xmlStreamWriter.writeNamespace(null, "http://datadirect.com/cloud/native");
		// These two versions must match the checks in initialize, or a file written here is
		// rejected on reload.
		xmlStreamWriter.writeAttribute("version", Integer.toString(12));
		xmlStreamWriter.writeAttribute("nativeVersion", Integer.toString(getExpectedVersion()));
		persistNativeAttributes(xmlStreamWriter);
		persistNativeElements(xmlStreamWriter);
		// Options is written only when non-empty. Packages is always written, in array order, so
		// packages must be set.
		if (!optionSets.isEmpty()) {
			xmlStreamWriter.writeStartElement("Options");
			for (OptionSet option : optionSets.values()) {
				option.persist(xmlStreamWriter);
			}
			xmlStreamWriter.writeEndElement();
		}

		xmlStreamWriter.writeStartElement("Packages");
		for (MetaPackage pckg : packages) {
			pckg.persist(xmlStreamWriter);
		}
		xmlStreamWriter.writeEndElement();
		xmlStreamWriter.writeEndElement();
	}

	/**
	 * This is a hook for subclasses to persist adapter-specific attributes.
	 *
	 * @param xmlStreamWriter
	 *            the {@link XMLStreamWriter}
	 * @throws XMLStreamException
	 *             thrown for issues with the underlying XMLStream
	 */
	protected void persistNativeAttributes(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
	}

	/**
	 * This is a hook for subclasses to persist adapter-specific elements.
	 *
	 * @param xmlStreamWriter
	 *            the {@link XMLStreamWriter}
	 * @throws XMLStreamException
	 *             thrown for issues with the underlying XMLStream
	 */
	protected void persistNativeElements(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
	}

	/**
	 * @return MetaPackage - with the corresponding index
	 */
	public MetaPackage getPackage(int nr) {
		return packages[nr];
	}

	public int getPackageCount() {
		return packages.length;
	}

	/**
	 * @return MetaPackage - with the corresponding name, or <code>null</code>
	 */
	public MetaPackage getPackage(String name) {
		return packagesByName.get(name);
	}

	protected void applyConfigRules(ArrayList<SchemaTable> schemaTables) {
	}

	public boolean combineReferenceFiltersWithContextFilter() {
		return true;
	}

	public int getDefaultRefreshMode() {
		return 0;
	}

	/**
	 * Only refresh modes 0 to 4 are accepted. Anything else throws error 9087 naming REFRESH_MODE.
	 */
	public void validateRefreshMode(int refreshMode) {
		switch (refreshMode) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			break;
		default:
			throw ExceptionFactory.createFromCode(9087, "REFRESH_MODE");
		}
	}

	/**
	 * Defines if a MetaTable can be built using a single trip.
	 */
	public boolean canDoRefreshOneTripForTable(DbTableMeta metaTable) {
		return true;
	}

	/**
	 * @return <code>true</code> if the meta-database should support ORDER BY
	 */
	public boolean canDoOrderBy() {
		return true;
	}

	/**
	 * @return <code>true</code> if the meta-database should support
	 *         REFERENCING NONE
	 */
	public boolean canHaveReferencingOption() {
		return true;
	}

	/**
	 * @return <code>false</code> if the meta-data of the database should not be
	 *         cached when the connection is in "read-only" mode.
	 */
	public boolean supportCreateDropCacheWhenReadOnly() {
		return false;
	}

	public abstract int getNativeTypeCount();

	public abstract String getNativeTypeName(int c);

	public abstract int getTypeIdCount();

	public abstract int getTypeId(int c);

	public abstract String getTypeName(int c);

	public abstract int getTypeSqlType(int c);

	public abstract Integer getTypePrecision(int c);

	public abstract Integer getTypeNullable(int c);

	public abstract String getTypeCreateParams(int c);

	public abstract Boolean getTypeCaseSensitive(int c);

	public abstract Boolean getTypesUnsignedAttribute(int c);

	public abstract Boolean getTypeFixedPrecScale(int c);

	public abstract Boolean getTypeAutoIncrement(int c);

	public abstract String getTypeLocalName(int c);

	public abstract Integer getTypeMinScale(int c);

	public abstract Integer getTypeMaxScale(int c);

	/**
	 * COLUMN: NUM_PREC_RADIX
	 */
	public abstract Integer getTypeNumPrecRadix(int c);

	public abstract Integer getTypeRank(int c);

	public abstract String getLiteralPrefix(int c);

	public abstract String getLiteralSuffix(int c);

	public abstract Integer getColumnPrecision(NativeField column);

	public abstract Integer getColumnScale(NativeField column);
	
	public abstract int getExpectedVersion();

	public abstract String getRowIdColumnName();
	
	protected abstract void initializeNativeMetaData(AbstractPhoenixSession session);
	/**
	 * The default ignores the additive flag and does a plain initialization.
	 */
	protected void initializeNativeMetaDataWithAdditiveOption(AbstractPhoenixSession session, boolean isAdditiveRefresh) {
		initializeNativeMetaData(session);
	}

	public abstract String getDatabaseVersion();

	public abstract String getNativeAdapterVersion();

	/**
	 * Values follow the JDBC SEARCHABLE column of getTypeInfo: 3 is fully searchable and 0 is not
	 * searchable.
	 */
	public Integer getTypesSearchable(int index) {
		int sqltype = getTypeSqlType(index);

		if (SqlTypes.isSearchable(sqltype)) {
			return ValueConverter.internInteger(3);
		}
		return ValueConverter.internInteger(0);
	}

	public boolean getPersistNativeFile() {
		return true;
	}

	public void schemaCompletedAction(AbstractPhoenixSession session) {
	}

	public void updateDBObjects(Identifiers identifiers) {
	}

	/**
	 * 
	 * @return character to separate database and schema in qualified name
	 */
	public Character getCatalogSchemaSeparator() {
		return null;
	}
}
