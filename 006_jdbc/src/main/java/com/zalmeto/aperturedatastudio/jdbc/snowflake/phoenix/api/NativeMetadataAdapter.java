/*
 * Abstract database adapter that holds a driver factory and connection options, together with a
 * base URI, a retry delay, connection properties and REST actions. Those settings are written as
 * XML attributes and elements in a native namespace and read back by the matching parse methods. A
 * catalog is built from the driver's property keys, and tables whose keys mark them as views have
 * their SQL recorded as pending views for case-insensitive lookup. Type metadata queries take a
 * type index and delegate to the driver's type factory at that index; literal prefixes and
 * suffixes follow from the type's SQL type code.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.ddtek.portal.api.MetadataAPI;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeMetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.TableType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.Table;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public abstract class NativeMetadataAdapter extends NativeMetaDatabase implements MetadataAPI
{
	protected final AbstractDriver           factory;
	protected final ConnectionOptions        configOptions;

	protected String              baseUri;
	protected int                 fixedRetryDelay;
	
	protected Map<String, String  > connectionProperties;	
	/**
	 * Actions are grouped by a key that combines a response code with the operation ordinal; see
	 * parseCustomElement.
	 */
	protected Map<Integer, List<RestAction>> restActionMap;

	
	public    static final  String     DELETE_FLAG_ATTR   = "deleteFlag";
	public    static final  String     TIMESTAMP_ATTR     = "timestamp";
	public    static final  String     FORMATTING_ATTR    = "formatting";
	public    static final  String     REGEX_ATTR         = "regex";
	public    static final  String     BASE_ATTR          = "base";    	
	public    static final  String     CONN_ATTR          = "conn";    	
	public    static final  String     DELAY_ATTR         = "delay";    	 	
	public    static final  String     ECHOED_ATTR        = "echoed";    	 	 	
	public    static final  String     NOT_KEY_ATTR       = "notKey";    	
	public    static final  String     HEADER_ATTR        = "header";    	
	
	/**
	 * Declared on the written element by persistNativeAttributes under the prefix "z".
	 */
	public    static final  String     NATIVE_NAMESPACE_URI    = "http://datadirect.com/cloud/native/zephyr";
	public    static final  String     NATIVE_NAMESPACE_PREFIX = "z";
	

   	public NativeMetadataAdapter (MetaDatabase parentDb, AbstractDriver factory, ConnectionOptions configOptions)
	{
		super(parentDb);
		connectionProperties = null;
		restActionMap        = null;
	
		this.factory       = factory;
		this.configOptions = configOptions;
	
		this.baseUri          = null;
		// -1 marks the delay as unset.
		this.fixedRetryDelay  = -1;
	}
	
	public final AbstractDriver getFactory  () { return factory;      }    

	public final ConnectionOptions getConfigOptions() { return configOptions; }
	
	public final String       getBaseUri     ()      { return baseUri;         }
	public void setBaseURI   (String baseUri) { this.baseUri         = baseUri; }	
		
	/**
	 * Anything below -1 is clamped, so every negative value means unset, and reading an unset
	 * delay gives 1000; for example, setting -5 stores -1 and reads back 1000, while 0 stays 0.
	 */
	public void   setFixedRetryDelay   (int val    ) { fixedRetryDelay    = Math.max(-1, val);           }
	public int    getFixedRetryDelay   (           ) { return fixedRetryDelay >= 0 ? fixedRetryDelay : 1000; }
	
	/*
	 *	Native Attribute Generation
	 */
	protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException
	{

		writer.writeNamespace(NATIVE_NAMESPACE_PREFIX, NATIVE_NAMESPACE_URI);	

		if (!StringUtils.isEmpty(baseUri)) writer.writeAttribute(BASE_ATTR, baseUri);
		
		// Only a delay that has been set is written.
		if (fixedRetryDelay >= 0) writer.writeAttribute(DELAY_ATTR, Integer.toString(fixedRetryDelay));
		
		if (connectionProperties != null)
		{
			// Properties are written as conn1, conn2, ... with the value "key:value", numbered in
			// the map's iteration order.
			int i = 0;
			for (Map.Entry<String, String> entry : connectionProperties.entrySet())
			{
				writer.writeAttribute(CONN_ATTR+(++i), entry.getKey() + ':' + entry.getValue());
			}
		}
	}
	   
	@Override
	protected void persistNativeElements(XMLStreamWriter writer) throws XMLStreamException 
	{             
		if (restActionMap != null)
		{
			for (Map.Entry<Integer, List<RestAction>> entry : restActionMap.entrySet())
			{
				// Each action is written together with its combined key.
				for (RestAction action : entry.getValue()) action.writeTo(writer, entry.getKey());
			}
		}
	}

	@Override
	public void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		super.parseNativeAttributes(reader);

		String value = reader.getAttributeValue(null, BASE_ATTR);
		// An empty base attribute is held as null, the same as an absent one.
		baseUri = StringUtils.isEmpty(value) ? null : value;

		fixedRetryDelay = getAttributeValue(reader, null, DELAY_ATTR, -1);

		// Reads conn1, conn2, ... until the first missing number; the split is at the first ':',
		// so "user:a:b" gives key "user" and value "a:b".
		int i = 1;
		while ((value = reader.getAttributeValue(null, CONN_ATTR+i)) != null)
		{
			int p = value.indexOf(':');
			setConnectionProperty(value.substring(0, p), value.substring(p+1));
			i++;
		}
	}

	@Override
	protected boolean parseCustomElement(XMLStreamReader reader) throws XMLStreamException 
	{
		if (!reader.getLocalName().equals("Action")) return false;

		int code = getAttributeValue(reader, null, "code", 0);
		
		// Key = code + 1000 × operation ordinal, so code 404 with ordinal 2 gives 2404; keys stay
		// distinct only while codes are below 1000. Enum.valueOf throws on an unknown or absent
		// operation name.
		int key = code + 1000 * CommandType.valueOf
				(reader.getAttributeValue(null, "operation")).ordinal();

		if (restActionMap == null) restActionMap = new HashMap<>();
		
		List<RestAction> list = restActionMap.get(key);
		if (list == null)
		{
			// Actions with the same key keep the order in which they appear in the XML.
			list = new LinkedList<>();
			restActionMap.put(key, list);
		}
		
		list.add(RestAction.fromReader(reader));

		// Advances to the closing Action tag so that parsing resumes after this element.
		while (reader.next() != XMLStreamConstants.END_ELEMENT || !reader.getLocalName().equals("Action")) {}
		
		return true;
	}

	public void setConnectionProperty(String name, String value)
	{
		// Old scalar and indexed entries for the name are cleared first, so a null value simply
		// deletes the property.
		removeConnectionProperty(name);
		if (value == null) return;

		if (connectionProperties == null) connectionProperties = new HashMap<>();
		connectionProperties.put(name, value);
	}

	public void setConnectionProperty(String name, String[] value)
	{
		removeConnectionProperty(name);
		if (value == null || value.length == 0) return;

		int i = 0;			
		// Stored as name[0], name[1], ...; null entries are skipped without using up an index, so
		// {"a", null, "b"} gives name[0]="a" and name[1]="b".
		for (String str : value) if (str != null) setConnectionProperty(name + '[' + i++ + ']', str);
	}

	public Object getConnectionProperty(String name)
	{
		if (connectionProperties == null) return null;

		// A scalar entry takes precedence; otherwise the indexed entries are collected from [0] up
		// to the first gap and returned as a String[].
		String value = connectionProperties.get(name);
		if (value != null) return value;

		value = connectionProperties.get(name + "[0]");
		if (value == null) return null;

		ArrayList<String> list = new ArrayList<>();

		int i = 1;
		while (value != null)
		{
			list.add(value);
			value = connectionProperties.get(name + '[' + i + ']');
			i++;
		}

		return list.toArray(new String[list.size()]);
	}

	public boolean hasConnectionProperty(String name)
	{
		return connectionProperties != null && 
	          (connectionProperties.containsKey(name) || connectionProperties.containsKey(name + "[0]"));
	}

	private void removeConnectionProperty(String name)
	{
		if (connectionProperties == null) return;

		connectionProperties.remove(name);

		// Iterates over a copy of the keys so that entries can be removed during the loop.
		for (String key : new HashSet<>(connectionProperties.keySet()))
		{
			// Removes every indexed entry for the name, such as "opt[0]" and "opt[1]" for "opt".
			if (key.startsWith(name + '[')) connectionProperties.remove(key);
		}

		// An emptied map is dropped to null, so no conn attributes are written and lookups return
		// early.
		if (connectionProperties.size() == 0) connectionProperties = null;
	}

	protected NativeCatalog createMetaPackageFromProperties()
	{
		// The catalog is named after the driver name in upper case.
		NativeCatalog pkg = (NativeCatalog) createNativePackage();
		pkg.setName(factory.getDriver().toUpperCase());

		List<Table> tables = new ArrayList<>();

		// Pending views are reset so that only views found in this pass are recorded.
		pendingViews = null;
		for (Map.Entry<?, ?> entry : factory.getProperties().entrySet())
		{
			String key = (String) entry.getKey();
			// Only keys ending in *path1, *virtual, *view or *bulk make a table; its name is the
			// text before the first '*', so "orders*path1" gives the table "orders".
			if (!key.endsWith("*path1") && !key.endsWith("*virtual") && 
				!key.endsWith("*view" ) && !key.endsWith("*bulk"   )) continue;

			String name = key.substring(0, key.indexOf('*'));
			Table  tbl  = new Table(pkg, factory.getProperties(), name);
			if (key.endsWith("*view"))
			{
				// For a *view key the property value is recorded as the view's SQL and the table
				// is marked as a VIEW.
				addPendingView(name, (String) entry.getValue());
				tbl.setTableType(TableType.VIEW);
			}
			tables.add(tbl);
		}

		if (!tables.isEmpty()) pkg.addObjects(tables);

		return pkg;
	}

	private Map<String,String> pendingViews     = null;
	/**
	 * Upper-case copies of the pending view names, created together with pendingViews, let
	 * hasPendingView ignore case.
	 */
	private Set<String       > pendingViewNames = null;
	public  final Map<String,String> getPendingViews()
	{ 
		// Returns null when there are no views, and otherwise a copy in insertion order, so
		// callers cannot change the stored map.
		if (pendingViews == null) return null;
		
		Map<String,String> views = new LinkedHashMap<String,String>();
		views.putAll(pendingViews);
		return views; 
	}
	
	public final void addPendingView(String name, String sql)
	{
		if (pendingViews == null)
		{
			pendingViews     = new LinkedHashMap<String,String>();
			pendingViewNames = new HashSet<String>();
		}
		
		pendingViews    .put(name, sql);
		pendingViewNames.add(name.toUpperCase());
	}


	
	public final boolean hasPendingView(String name) 
	{ 
		return pendingViews != null && pendingViewNames.contains(name.toUpperCase());
	}	

	/*
	 * Native Objects
	 */
	@Override
	protected MetaPackage createNativePackage()
	{
		return new NativeCatalog(this);
	}
	
	/*
	 * Native Type Objects
	 */
	@Override
	public int getNativeTypeCount()
	{
		// Without a factory the adapter reports no types.
		if (factory == null) return 0;
		return factory.getTypeFactory().getCount();
	}

	@Override public String  getNativeTypeName (int n) 
	{   
		return factory.getTypeFactory().getTypeAt(n).getNativeName(); 
	}

	@Override public int    getTypeIdCount     ()      { return getNativeTypeCount(); }
	/**
	 * A type's id is simply its index in the type factory.
	 */
	@Override public int    getTypeId          (int n) { return n;                    }

	@Override public String  getTypeName       (int n) { return factory.getTypeFactory().getTypeAt(n).getTypeName   (); }
	@Override public int     getTypeSqlType    (int n) { return factory.getTypeFactory().getTypeAt(n).getSqlType     (); }
	public           int     getJavaType       (int n) { return factory.getTypeFactory().getTypeAt(n).getJavaType    (); }
	public           com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType getPxSqlType       (int n) { return factory.getTypeFactory().getTypeAt(n).getPxType       (); }
	@Override public Integer getTypePrecision  (int n) { return factory.getTypeFactory().getTypeAt(n).getPrecision   (); }
	/**
	 * The type's nullability is reported through the DatabaseMetaData typeNullable and typeNoNulls
	 * constants.
	 */
	@Override public Integer getTypeNullable   (int n) { return factory.getTypeFactory().getTypeAt(n).isNullable    () ? DatabaseMetaData.typeNullable : DatabaseMetaData.typeNoNulls; }
	@Override public String  getTypeCreateParams(int n) { return null;                                                    }
	@Override public Boolean getTypeCaseSensitive(int n) { return factory.getTypeFactory().getTypeAt(n).isCaseSensitive(); }
	@Override public Boolean getTypesUnsignedAttribute(int n) { return factory.getTypeFactory().getTypeAt(n).isUnsigned     (); }
	@Override public Boolean getTypeFixedPrecScale   (int n) { return false; }	
	@Override public Boolean getTypeAutoIncrement    (int n) { return factory.getTypeFactory().getTypeAt(n).isAutoIncrement   (); }
	@Override public String  getTypeLocalName        (int n) { return getNativeTypeName(n); }
	@Override public Integer getTypeMinScale         (int n) { return factory.getTypeFactory().getTypeAt(n).getMinScale(); }
	@Override public Integer getTypeMaxScale         (int n) { return factory.getTypeFactory().getTypeAt(n).getMaxScale(); }
	@Override public Integer getTypeNumPrecRadix     (int n) { return factory.getTypeFactory().getTypeAt(n).getNumPrecRadix(); }
	@Override public Integer getTypeRank             (int n) { return factory.getTypeFactory().getTypeAt(n).getRank       (); }
	@Override public Integer getColumnPrecision (NativeField column) 
	{ 
		// A precision of 0 falls back to the column's length.
		return column.getPrecision() == 0 ? column.getLength() : column.getPrecision(); 
	}
	
	@Override public Integer getColumnScale(NativeField column)
	{
		// only these type codes report a scale
		switch (column.getInternalType())
		{
			case -6 :
			case 2  :
			case 3  :
			case 4  :
			case 5  :
			case 6  :
			case 8  :
			case 25 :
			case 92 :
			case 93 :
			case 94 :
			// The scale is boxed through ValueConverter.internInteger; every other code gets null.
			case 95 : return ValueConverter.internInteger(column.getScale());
			default : return null;
		}
	}


	@Override
	public String getLiteralPrefix(int n) 
	{ 
		int    sqlType = getTypeSqlType(n);
		ColumnType ctype   = ColumnType.forTypeCode(sqlType);

		// These are the java.sql.Types codes for DATE (91), TIME (92) and TIME WITH TIME ZONE
		// (94), and TIMESTAMP (93) and TIMESTAMP WITH TIME ZONE (95).
		switch (sqlType)
		{
			case 91:
				return "DATE \'";
			case 92:
			case 94:
				return "TIME \'";
			case 93:
			case 95:
				return "TIMESTAMP \'";
			default:
				if (ctype.isBinary()) return "X\'";
				// Non-binary types get the same text as their suffix: a quote for character, LOB
				// and national types, and null otherwise.
				return getLiteralSuffix(n);
		}
	}

	@Override
	public String getLiteralSuffix(int n) 
	{ 
		ColumnType ctype = ColumnType.forTypeCode(getTypeSqlType(n));
		
		return ctype.isBinary() || ctype.isCharacter() || ctype.isLob() || ctype.isNational() ? "\'" : null;
	}

	public abstract int      getExpectedVersion  ();
	public abstract String   getRowIdColumnName  ();
	public abstract String   getDatabaseVersion  ();

	@Override
	public String getNativeAdapterVersion  () { return factory.getBuildNumber(); }

	public void setRestActionMap(Map<Integer, List<RestAction>> actions) 
	{
		this.restActionMap = actions;
	}

	/**
	 * The context and request are not used; the stored map is returned as is and may be null.
	 */
	public Map<Integer, List<RestAction>> getConfigRESTActionMap(AbstractPhoenixSession ctx, HttpRequestBase baseRequest) 
	{
		return this.restActionMap;
	}

	/**
	 * Null means there are no metadata procedures.
	 */
	public List<String> getMetadataProcedures() { return null; }
}
