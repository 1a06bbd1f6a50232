/*
 * Holds the native metadata model for a data adapter: a list of packages, named option sets and
 * per-type placeholder fields, read from and written to an XML document rooted at a Native
 * element. initialize reads that document and rejects it when its format or native version differs
 * from what persist writes. When the versions match, it hands the root to parseNativeElement,
 * which fills the option sets and packages; persistToStream writes the same structure back.
 * Packages are kept both in an array, for index access, and in a name map, and setPackages and
 * addPackage update both.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.Schema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.IdentifierQuoter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypeInfo;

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
 * Base class for native data access strategies.
 */
public abstract class AbstractNativeMetaData extends AbstractColumn
{
	static String footprint = "$Revision$";
	protected final MetaDatabase metaDatabase;
	protected final LogBuilder logBuilder;
	/**
	 * Set by setNativeMetadataTimestamp and compared by hasNativeMetadataChanged; null until set.
	 */
	private String nativeMetadataTimestamp;
	/**
	 * Null until setPackages or addPackage runs; postInitialize, persist and getPackageCount read
	 * it without a null check, so one of those must run first.
	 */
	private MetaPackage[] packages;
	/**
	 * Only ever added to, so setPackages adds on top of earlier entries; with two packages of the
	 * same name, the later one wins here while the array keeps both.
	 */
	private final HashMap<String, MetaPackage> packagesByName = new HashMap<>();
	/**
	 * Keyed by option set name; a second set with the same name replaces the first.
	 */
	private final HashMap<String, OptionSet> optionSets = new HashMap<>();
	/**
	 * nativePackage, nativeMetaObject and nativeFields stay null until setup runs.
	 */
	protected MetaPackage nativePackage;
	protected MetaObject nativeMetaObject;
	protected HashMap<String, MetaField> nativeFields;

	/**
	 * mdb must not be null, since its log builder is fetched at once.
	 */
	protected AbstractNativeMetaData(MetaDatabase mdb)
	{
		metaDatabase = mdb;
		logBuilder = metaDatabase.getLogBuilder();
	}

	/**
	 * Creates one field for each native type index from 0 to getNativeTypeCount() - 1; if two
	 * indexes give the same name, the later field replaces the earlier one.
	 */
	public void setup(RestSession session)
	{
		nativePackage = createNativePackage();
		nativeMetaObject = nativePackage.createNativeMetaObject();

		nativeFields = new HashMap<>();

		for (int i = 0, count = getNativeTypeCount(); i < count; ++i)
		{
			String nativeType = getNativeTypeName(i);
			MetaField field = nativeMetaObject.createNativeMetaField(nativeMetaObject, nativeType);
			nativeFields.put(nativeType, field);
		}
	}

	public MetaDatabase getMetaDatabase()
	{
		return metaDatabase;
	}

	/**
	 * Creates and caches a field on first request for a name, so type names outside the native
	 * list still get one; setup must have run first.
	 */
	MetaField getDummyField(String typeName)
	{
		MetaField metaField = nativeFields.get(typeName);

		if (null == metaField)
		{
			metaField = nativeMetaObject.createNativeMetaField(nativeMetaObject, typeName);
			nativeFields.put(typeName, metaField);
		}
		return metaField;
	}

	protected abstract MetaPackage createNativePackage();

	public OptionSet getOptionSet(String nativePackage)
	{
		return optionSets.get(nativePackage);
	}

	public void addOptionSet(OptionSet set)
	{
		optionSets.put(set.getName(), set);
	}

	/**
	 * Returns null for a name no package was registered under.
	 */
	public MetaPackage getMetaPackage(String cursor)
	{
		return packagesByName.get(cursor);
	}

	public void setNativeMetadataTimestamp(final String timestamp)
	{
		nativeMetadataTimestamp = timestamp;
	}

	public String getNativeMetadataTimestamp()
	{
		return nativeMetadataTimestamp;
	}

	// Return true if the new timestamp identifies a change in the native metadata
	public boolean hasNativeMetadataChanged(final String newTimestamp)
	{
		// With an empty or null new timestamp, a change is reported only when the stored one is
		// set; otherwise the two strings are compared.
		if (StringUtils.isEmpty(newTimestamp))
		{
			return !StringUtils.isEmpty(nativeMetadataTimestamp);
		}
		// For example, stored "A" and new "A" give false, while new "B" gives true; a null stored
		// value with a non-empty new value also gives true.
		return !newTimestamp.equals(nativeMetadataTimestamp);
	}

	/**
	 * Returns true if the native data in the input stream is
	 * compatible with this version of the driver.
	 */
	public boolean initialize(InputStream in, String fileName)
	{
		XMLInputFactory f = AbstractDataAdapter.newXMLInputFactoryInstance();

		try
		{
			// Closing this reader in the finally block does not close the input stream, which the
			// caller still owns.
			XMLStreamReader reader = f.createXMLStreamReader(in, "UTF-8");
			try
			{
			int type = reader.next();

			while (type != XMLStreamConstants.END_DOCUMENT)
			{
				if (type == XMLStreamConstants.START_ELEMENT)
				{
					this.requireElement(reader, "Native");
					// A nativeVersion of 0 is raised as an error instead of being reported as
					// incompatible.
					int version = this.getAttributeValue(reader, null, "version", 0);
					int nativeVersion = getAttributeValue(reader, null, "nativeVersion", 0);

					if (nativeVersion == 0)
					{
						throw ErrorFactory.error(9547, new Object[]{fileName, fileName});
					}

					// The format version must equal 12, the value persist writes, and
					// nativeVersion must equal getExpectedVersion(); either mismatch returns false
					// before any content is parsed.
					if (version != 12)
					{
						return false;
					}

					if (this.getExpectedVersion() != nativeVersion)
					{
						return false;
					}

					// Reads through this element's end tag, so the outer loop next reaches the end
					// of the document.
					parseNativeElement(reader);
				}
				type = reader.next();
			}
			}
			finally
			{
				reader.close();
			}
			return true;
		}
		catch (XMLStreamException xe)
		{
			throw ExceptionFactory.xmlStreamError(xe);
		}
	}

	/**
	 * Applies the config rules, then calls the
	 * final initializers of each package.
	 */
	public void postInitialize(RestSession session, ArrayList<Schema> schemas)
	{
		// Config rules are applied first, then each package's postInitialize runs in array order.
		applyConfigRules(schemas);

		for (int i = 0, count = packages.length; i < count; ++i)
		{
			packages[i].postInitialize(session);
		}
	}

	/**
	 * Override to integrate an extended
	 * data adapter configuration.
	 */
	public void parseNativeElement(XMLStreamReader reader)
		throws XMLStreamException
	{
		parseNativeAttributes(reader);

		// Each child parser must leave the reader on its own end tag, so the first END_ELEMENT
		// this loop sees belongs to Native.
		for (int type = reader.next(); type != XMLStreamConstants.END_ELEMENT; type = reader.next())
		{
			if (type == XMLStreamConstants.START_ELEMENT)
			{
				if ("Options".equals(reader.getLocalName()))
				{
					parseOptions(reader);
				}
				else if (!parseCustomElement(reader))
				{
					this.requireElement(reader, "Packages");
					parsePackages(reader);
				}
			}
		}
	}

	/**
	 * Runs while the reader is still on the Native start tag, before any child is read.
	 */
	protected void parseNativeAttributes(XMLStreamReader reader)
		throws XMLStreamException
	{
	}

	/**
	 * Returning true means the subclass consumed the element and left the reader on its end tag.
	 */
	protected boolean parseCustomElement(XMLStreamReader reader)
		throws XMLStreamException
	{
		return false;
	}

	protected void parseOptions(XMLStreamReader reader)
		throws XMLStreamException
	{
		for (int type = reader.next(); type != XMLStreamConstants.END_ELEMENT; type = reader.next())
		{
			if (type == XMLStreamConstants.START_ELEMENT)
			{
				requireElement(reader, "OptionSet");
				OptionSet set = new OptionSet();
				set.parse(reader);
				optionSets.put(set.name, set);
			}
		}
	}

	protected void parsePackages(XMLStreamReader reader)
		throws XMLStreamException
	{
		// Packages are collected into a new list and installed together, so the array afterwards
		// holds exactly what this Packages element lists.
		ArrayList<MetaPackage> temp = new ArrayList<>();
		MetaPackage pkg;

		for (int type = reader.next(); type != XMLStreamConstants.END_ELEMENT; type = reader.next())
		{
			if (type == XMLStreamConstants.START_ELEMENT)
			{
				this.requireElement(reader, "Package");
				pkg = createNativePackage();
				pkg.parse(reader);
				temp.add(pkg);
			}
		}
		setPackages(temp);
	}

	public final void setPackages(ArrayList<MetaPackage> lists)
	{
		this.packages = new MetaPackage[lists.size()];
		lists.toArray(this.packages);

		for (MetaPackage pkg : this.packages)
		{
			packagesByName.put(pkg.getName(), pkg);
		}
	}

	public final void addPackage(MetaPackage pkg)
	{
		packagesByName.put(pkg.getName(), pkg);
		MetaPackage[] temp;

		// A null or empty array becomes a one-element array; otherwise the array is copied into
		// one a slot longer, e.g. 3 packages become 4 with the new one at index 3.
		if (packages == null || packages.length == 0)
		{
			this.packages = new MetaPackage[]{pkg,};
		}
		else
		{
			temp = packages;
			packages = new MetaPackage[packages.length + 1];
			System.arraycopy(temp, 0, packages, 0, temp.length);
			packages[temp.length] = pkg;
		}
	}

	/**
	 * Writes the loaded package list and custom properties to an
	 * output stream, so they can be reloaded in a future session.
	 */
	public void persistToStream(OutputStream ostream)
	{
		try
		{
			XMLOutputFactory f = AbstractDataAdapter.newXMLOutputFactoryInstance();
			// XMLStreamWriter.close does not close the output stream, so the caller still owns it.
			XMLStreamWriter writer = new XmlWriterWrapper(f.createXMLStreamWriter(ostream, "UTF-8"));

			writer.writeStartDocument();

			if (logBuilder.isFineLoggable())
			{
				logBuilder.startLogMessage();
				logBuilder.addText(")|( Writing .native");
				logBuilder.log(Level.FINE, "MetaDatabase");
			}

			persist(writer);
			writer.writeEndDocument();
			writer.flush();
			writer.close();
		}
		catch (XMLStreamException xe)
		{
			throw ExceptionFactory.xmlStreamError(xe);
		}
	}

	private void persist(XMLStreamWriter writer)
		throws XMLStreamException
	{
		// The order here is attributes, native elements, Options, then Packages, which
		// parseNativeElement reads back.
		writer.writeStartElement("Native");
		// A null prefix declares the default namespace.
		writer.writeNamespace(null, "http://datadirect.com/cloud/native");
		writer.writeAttribute("version", Integer.toString(12));
		// These two attributes are what initialize checks, so a file written here reads back as
		// compatible while getExpectedVersion returns the same value.
		writer.writeAttribute("nativeVersion", Integer.toString(this.getExpectedVersion()));

		persistNativeAttributes(writer);
		persistNativeElements(writer);

		// Options is written only when a set exists; parsing treats it as optional.
		if (!optionSets.isEmpty())
		{
			writer.writeStartElement("Options");

			for (OptionSet set : optionSets.values())
			{
				set.persist(writer);
			}
			writer.writeEndElement();
		}
		writer.writeStartElement("Packages");

		for (MetaPackage pkg : packages)
		{
			pkg.persist(writer);
		}
		writer.writeEndElement();
		writer.writeEndElement();
	}

	/**
	 * Write native adapter specific attributes to the XML document element
	 */
	protected void persistNativeAttributes(XMLStreamWriter writer)
		throws XMLStreamException
	{
	}

	/**
	 * Write native adapter specific elements to the XML document
	 */
	protected void persistNativeElements(XMLStreamWriter writer)
		throws XMLStreamException
	{
	}

	public MetaObjectStore getPackage(int i)
	{
		// Each package is cast to MetaObjectStore, so packages served through these getters must
		// be of that type; an index outside 0 to getPackageCount() - 1 throws.
		return (MetaObjectStore) packages[i];
	}

	public int getPackageCount()
	{
		return packages.length;
	}

	public MetaObjectStore getPackage(String name)
	{
		return (MetaObjectStore) packagesByName.get(name);
	}

	protected void applyConfigRules(ArrayList<Schema> schemas)
	{
	}

	/**
	 * Capability defaults; a subclass overrides any it answers differently.
	 */
	public boolean combineReferenceFiltersWithContextFilter()
	{
		return true;
	}

	public int getDefaultRefreshMode()
	{
		return 0;
	}

	public void validateRefreshMode(int mode)
	{
		// Modes 0 to 4 inclusive pass, which includes the default 0; any other value raises error
		// 9087 naming REFRESH_MODE.
		switch (mode)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				break;

			default:
				throw ErrorFactory.error(9087, new Object[]{"REFRESH_MODE"});
		}
	}

	public boolean canDoRefreshOneTripForTable(TableMeta table)
	{
		return true;
	}

	public boolean canDoOrderBy()
	{
		return true;
	}

	public boolean canHaveReferencingOption()
	{
		return true;
	}

	public boolean supportCreateDropCacheWhenReadOnly()
	{
		return false;
	}

	/**
	 * getTypesSearchable passes its argument straight to getTypeSqlType, so these indexed
	 * accessors share one index.
	 */
	public abstract int getNativeTypeCount();

	public abstract String getNativeTypeName(int i);

	public abstract int getTypeIdCount();

	public abstract int getTypeId(int i);

	public abstract String getTypeName(int i);

	public abstract int getTypeSqlType(int i);

	public abstract Integer getTypePrecision(int i);

	public abstract Integer getTypeNullable(int i);

	public abstract String getTypeCreateParams(int i);

	public abstract Boolean getTypeCaseSensitive(int i);

	public abstract Boolean getTypesUnsignedAttribute(int i);

	public abstract Boolean getTypeFixedPrecScale(int i);

	public abstract Boolean getTypeAutoIncrement(int i);

	public abstract String getTypeLocalName(int i);

	public abstract Integer getTypeMinScale(int i);

	public abstract Integer getTypeMaxScale(int i);

	public abstract Integer getTypeNumPrecRadix(int i);

	public abstract Integer getTypeRank(int i);

	public abstract String getLiteralPrefix(int i);

	public abstract String getLiteralSuffix(int i);

	public abstract Integer getColumnPrecision(MetaField field);

	public abstract Integer getColumnScale(MetaField field);

	/**
	 * Written as nativeVersion by persist and required to match in initialize.
	 */
	public abstract int getExpectedVersion();

	public abstract String getRowIdColumnName();

	protected abstract void initializeNativeMetaData(RestSession session);

	/**
	 * Ignores isAdditive and does a plain initialization.
	 */
	protected void initializeNativeMetaDataWithAdditiveOption(RestSession session, boolean isAdditive)
	{
		this.initializeNativeMetaData(session);
	}

	public abstract String getDatabaseVersion();

	public abstract String getNativeAdapterVersion();

	/**
	 * @param type the type to perform the inquiry
	 * @return an integer representing the value (SQL_SEARCHABLE or SQL_UNSEARCHABLE)
	 */
	public Integer getTypesSearchable(int type)
	{
		// A searchable SQL type yields 3 and any other yields 0, the JDBC values typeSearchable
		// and typePredNone.
		int t = getTypeSqlType(type);

		if (SqlTypeInfo.isSearchable(t))
		{
			return NumericValues.getInteger(3);
		}
		return NumericValues.getInteger(0);
	}

	public boolean getPersistNativeFile()
	{
		return true;
	}

	public void schemaCompletedAction(RestSession sessionContext)
	{
		// nothing to do
	}

    public void updateDBObjects(IdentifierQuoter quoter)
    {
    }

	public Character getCatalogSchemaSeparator()
	{
		return null;
	}
}
