/*
 * Describes one column of an OData entity or nested element and carries the OData-specific facts
 * the driver needs to read and write it. An initFromProperty overload fills name, nullability and
 * size from OData v4 or v2 metadata, using session configuration defaults where facets are absent.
 * postInitialize then pushes length, precision and scale into the inherited type info. Values
 * become query literals, Java values or Olingo client properties through the data type's
 * AbstractValueAccessor. The extra flags are written to and read from XML as namespaced
 * attributes, each left out when it holds its default.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmFacets;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.NativeContainer;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.NativeField;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.NativeSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataConnectionProps;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * 	JDBC metadata for a Fields/Properties of a table/entity.
 */
public class PxoDataProperty extends NativeField implements ODataField
{
	/**
	 * These defaults must match the defaults used when parsing XML, because
	 * persistNativeAttributes writes an attribute only when its value differs from them.
	 */
	private boolean validForRead = true;
	private boolean validForCreate = true;
	private boolean validForUpdate = true;
	private FullQualifiedName typeName;
	protected String navigation;
	private boolean stringUri;
	private String bindName;
	private boolean canSelectSolo = true;
	/**
	 * NONE is the default parameter kind and is never written out.
	 */
	private FieldRequirement parameterKind = FieldRequirement.NONE;
	private boolean useParameterValue;

	/**
	 * 	Internal native constructor for internal usage.
	 */
	protected PxoDataProperty(NativeContainer aOwner, NativeField aParent)
	{
		super(aOwner, aParent);
	}

	public PxoDataProperty(ODataConnectionProps aProps, TypeDescriptor aType)
	{
		super(aProps, aType.getNativeType());
		// Copies size and filter flags from the type descriptor; the field starts nullable until
		// metadata says otherwise.
		flags = aType.flags;
		scale = aType.scale;
		length = aType.length;
		fixedLength = aType.fixedLength;
		setNullable(true);
	}

	/**
	 * Turns a boxed facet value that may be null into an int, using the given fallback for null.
	 */
	private static int unboxOrDefault(Integer aValue, int aDefault)
	{
		return (aValue == null)? aDefault : aValue;
	}

	/**
	 * 	Initializes itself from metadata information.
	 *
	 * 	@param aSession the current pxodata session.
	 * 	@param aProp the original metadata information from the OData source.
	 * 	@param aClearFlags a flag specifies whether to clear the filtering bitmap (flags).
	 */
	void initFromProperty(ODataSession aSession, EdmProperty aProp, boolean aClearFlags)
	{
		// Each branch sizes the field from the v4 facet and uses the session setting when the
		// facet is null; for example, a string with no MaxLength and MaxVarcharSize 4000 gets
		// length 4000.
		int type = this.dataType.getTypeCode();

		if (type == 1)
		{
			int maxVarcharSize = aSession.getConfigOptions().getInteger("MaxVarcharSize");
			length = unboxOrDefault(aProp.getMaxLength(), maxVarcharSize);
			// String fields also get filter flags from the session; aClearFlags later resets them
			// to zero, which makes the field unfilterable.
			flags = aSession.getOData4StringFilterFlags(this, aProp);
		}
		else if (type == 16)
		{
			int maxVarcharSize = aSession.getConfigOptions().getInteger("MaxVarcharSize");
			length = unboxOrDefault(aProp.getMaxLength(), maxVarcharSize);
		}
		else if (type == 11)
		{
			int maxBufferSize = aSession.getMaxBinarySize();
			length = unboxOrDefault(aProp.getMaxLength(), maxBufferSize);
		}
		else if (this.dataType.getSqlType() == 3)
		{
			int prec = aSession.getConfigOptions().getInteger("DefaultDecimalPrecision");
			int scale = aSession.getConfigOptions().getInteger("DefaultDecimalScale");
			fixedLength = unboxOrDefault(aProp.getPrecision(), prec);
			this.scale = unboxOrDefault(aProp.getScale(), scale);
		}
		else if (this.dataType.getSqlType() == 93)
		{
			int scale = aSession.getConfigOptions().getInteger("DefaultDatetimeScale");
			this.scale = unboxOrDefault(aProp.getPrecision(), scale);
			// Scale 0 gives a fixed length of 19; scale 3 gives 20 + 3 = 23.
			this.fixedLength = (this.scale == 0)? 19 : 20 + this.scale;
		}

		setName(aProp.getName());
		setNullable(aProp.isNullable());

		if (aClearFlags)
			flags = 0;

		// Enum types keep their qualified name so it can be persisted as the typeName attribute.
		if (aProp.getType() instanceof EdmEnumType)
		{
			EdmEnumType enumType = (EdmEnumType) aProp.getType();
			typeName = enumType.getFullQualifiedName();
		}
	}

	public void initFromProperty(ODataSession aSession, org.apache.olingo.odata2.api.edm.EdmProperty aProp, boolean aClearFlags)
		throws EdmException
	{
		// The v2 variant sets the name first and guards each facet read because the facets can be
		// null; with no facets every size comes from session defaults. It has no branch for type
		// code 16 and records no enum type name.
		setName(aProp.getName());
		EdmFacets facets = aProp.getFacets();
		if (this.dataType.getTypeCode() == 1)
		{
			int maxVarcharSize = aSession.getConfigOptions().getInteger("MaxVarcharSize");
			length = (facets != null)? unboxOrDefault(aProp.getFacets().getMaxLength(), maxVarcharSize) : maxVarcharSize;
			flags = aSession.getOData2StringFilterFlags(this, aProp);
		}
		else if (this.dataType.getTypeCode() == 11)
		{
			int maxBufferSize = aSession.getMaxBinarySize();
			length = (facets != null)? unboxOrDefault(aProp.getFacets().getMaxLength(), maxBufferSize) : maxBufferSize;
		}
		else if (this.dataType.getSqlType() == 3)
		{
			int prec = aSession.getConfigOptions().getInteger("DefaultDecimalPrecision");
			int scale = aSession.getConfigOptions().getInteger("DefaultDecimalScale");
			fixedLength = (facets != null)? unboxOrDefault(aProp.getFacets().getPrecision(), prec) : prec;
			this.scale = (facets != null)? unboxOrDefault(aProp.getFacets().getScale(), scale) : scale;
		}
		else if (this.dataType.getSqlType() == 93)
		{
			int scale = aSession.getConfigOptions().getInteger("DefaultDatetimeScale");
			this.scale = (facets != null)? unboxOrDefault(aProp.getFacets().getPrecision(), scale) : scale;
			this.fixedLength = (this.scale == 0)? 19 : 20 + this.scale;
		}

		// Nullable unless facets exist and explicitly say false.
		setNullable(facets == null || aProp.getFacets().isNullable() == null || aProp.getFacets().isNullable());

		if (aClearFlags)
			flags = 0;
	}

	public void appendValue(StringBuilder aBuilder, Object aValue, ODataSession aSession)
	{
		// A null value is written as the literal null without consulting the converter.
		if (aValue == null)
		{
			aBuilder.append("null");
			return;
		}

		AbstractValueAccessor converter = (AbstractValueAccessor) dataType.getAccessor();
		aBuilder.append(converter.toLiteral(aValue, this, aSession));
	}

	public Object toJavaValue(Object aValue, ODataSession aSession)
	{
		// Null passes through unchanged; any other value goes to the converter for its Java form.
		if (aValue == null)
			return null;

		AbstractValueAccessor converter = (AbstractValueAccessor) dataType.getAccessor();
		return converter.toRawValue(aValue, this, aSession);
	}

	@Override
	protected void postInitialize(NativeSession aSession)
	{
		// SQL types 3 and 93 always push fixedLength and scale. Other types push only a positive
		// length, and only for type codes 1 and 11; in every other case the inherited type info is
		// left as it is.
		if (dataType.getSqlType() != 3 && dataType.getSqlType() != 93)
		{
			if (length > 0 && (dataType.getTypeCode() == 1 || dataType.getTypeCode() == 11))
				setTypeInfo(dataType.getNativeType(), length, 0);
		}
		else
		{
			setTypeInfo(dataType.getNativeType(), fixedLength, scale);
		}
		// Runs after setTypeInfo so the inherited initialization sees the adjusted sizes.
		super.postInitialize(aSession);
	}

	/**
	 * 	Provides the custom display name for the Property.
	 *
	 * 	@return display name
	 */
	public String getDisplayName()
	{
		// A field backed by a base element uses that element's display name; otherwise it uses the
		// plain field name.
		if (baseElement != null)
			return ((PxoDataElement) baseElement).getDisplayName();
		else
			return name;
	}

	/**
	 * 	Converts itself into the Olingo representation.
	 *
	 * 	@param aValue the value to be used for the payload.
	 * 	@param aFactory the Olingo factory that produces the proper client side entity representation.
	 * 	@param aSession the relative pxodata session.
	 * 	@return the converted value
	 */
	public ClientProperty toClientProperty(Object aValue, ClientObjectFactory aFactory, ODataSession aSession)
	{
		if (bindName != null)
		{
			String targetName = ((ODataMetadataSet) getRootObject()).getRelation(bindName).getTargetObject().getName();
			String bindValue = targetName + "(" + aValue + ")";
			ClientPrimitiveValue clientValue = aFactory.newPrimitiveValueBuilder().setValue(bindValue).build();
			return aFactory.newPrimitiveProperty(bindName + "@odata.bind", clientValue);
		}
		else
		{
			// Unbound fields keep their own name; a null value is sent as a property with a null
			// primitive value.
			ClientPrimitiveValue clientValue = null;
			if (aValue != null)
			{
				AbstractValueAccessor converter = (AbstractValueAccessor) dataType.getAccessor();
				clientValue = converter.toPrimitiveValue(aValue, this, aFactory, aSession);
			}

			return aFactory.newPrimitiveProperty(name, clientValue);
		}
	}

	public AbstractValueAccessor getConverter()
	{
		return (AbstractValueAccessor) dataType.getAccessor();
	}

	/**
	 * 	Gets the binding name.
	 *
	 * 	@return the binding name
	 */
	String getBindName()
	{
		return bindName;
	}

	void setBindName(String aName)
	{
		// A non-null bind name switches toClientProperty to @odata.bind output and is persisted as
		// the bind attribute.
		bindName = aName;
	}

	@Override
	protected void persistNativeAttributes(XMLStreamWriter aWriter) throws XMLStreamException
	{
		super.persistNativeAttributes(aWriter);
		// The po prefix and this namespace must match what parseNativeAttributes reads.
		String ns = "http://vendor.example/cloud/native/pxodata";
		if (bindName != null)
			aWriter.writeAttribute("po", ns, ATTR_BIND, bindName);
		if (!validForRead)
			aWriter.writeAttribute("po", ns, ATTR_IS_VALID_FOR_READ, "false");
		if (!validForCreate)
			aWriter.writeAttribute("po", ns, ATTR_IS_VALID_FOR_CREATE, "false");
		if (!validForUpdate)
			aWriter.writeAttribute("po", ns, ATTR_IS_VALID_FOR_UPDATE, "false");
		if (typeName != null)
			aWriter.writeAttribute("po", ns, ATTR_TYPE_NAME, typeName.getFullQualifiedNameAsString());
		if (navigation != null)
			aWriter.writeAttribute("po", ns, ATTR_NAVIGATION, navigation);
		if (stringUri)
			aWriter.writeAttribute("po", ns, ATTR_IS_STRING_URI, "true");
		if (parameterKind != FieldRequirement.NONE)
			aWriter.writeAttribute("po", ns, ATTR_PARAMETER, parameterKind.getLabel());
		if (useParameterValue)
			aWriter.writeAttribute("po", ns, ATTR_USE_PARAMETER_VALUE, "true");
		if (!canSelectSolo)
			aWriter.writeAttribute("po", ns, ATTR_CAN_SELECT_SOLO, "false");
	}

	@Override
	protected void parseNativeAttributes(XMLStreamReader aReader) throws XMLStreamException
	{
		super.parseNativeAttributes(aReader);
		String ns = "http://vendor.example/cloud/native/pxodata";
		// Attributes missing from the XML fall back to the same defaults the fields are declared
		// with, so a write followed by a read restores the state.
		bindName = aReader.getAttributeValue(ns, ATTR_BIND);
		validForRead = getAttributeValue(aReader, ns, ATTR_IS_VALID_FOR_READ, true);
		validForCreate = getAttributeValue(aReader, ns, ATTR_IS_VALID_FOR_CREATE, true);
		validForUpdate = getAttributeValue(aReader, ns, ATTR_IS_VALID_FOR_UPDATE, true);
		String name = aReader.getAttributeValue(ns, ATTR_TYPE_NAME);
		if (name != null)
			typeName = new FullQualifiedName(name);
		navigation = aReader.getAttributeValue(ns, ATTR_NAVIGATION);
		stringUri = getAttributeValue(aReader, ns, ATTR_IS_STRING_URI, false);
		parameterKind = FieldRequirement.fromString(aReader.getAttributeValue(ns, ATTR_PARAMETER));
		useParameterValue = getAttributeValue(aReader, ns, ATTR_USE_PARAMETER_VALUE, false);
		canSelectSolo = getAttributeValue(aReader, ns, ATTR_CAN_SELECT_SOLO, true);
	}

	public boolean isValidForRead()
	{
		return validForRead;
	}

	public void setValidForRead(boolean b)
	{
		this.validForRead = b;
	}

	public boolean isValidForCreate()
	{
		return validForCreate;
	}

	public void setValidForCreate(boolean b)
	{
		this.validForCreate = b;
	}

	public boolean isValidForUpdate()
	{
		return validForUpdate;
	}

	public void setValidForUpdate(boolean b)
	{
		this.validForUpdate = b;
	}

	public FullQualifiedName getTypeName()
	{
		return typeName;
	}

	public String getNavigation()
	{
		return navigation;
	}

	public void setNavigation(String navigation)
	{
		this.navigation = navigation;
	}

	public boolean hasNavigation()
	{
		return navigation != null;
	}

	public void setStringUri(boolean stringUri)
	{
		this.stringUri = stringUri;
	}

	public boolean isStringUri()
	{
		return stringUri;
	}

	@Override
	public boolean isFilterable(int aNumberOfFilterableFields)
	{
		boolean result = false;
		// A field with zero filter flags is never filterable, whatever the inherited check would
		// say.
		if (0 != flags)
			result = super.isFilterable(aNumberOfFilterableFields);
		return result;
	}

	public ODataMetadataSet getMetadataRoot()
	{
		// Nested fields climb through their parent elements until they reach the owning
		// ODataMetadataSet.
		if (getMetaOwner() instanceof ODataMetadataSet)
			return (ODataMetadataSet) getMetaOwner();
		else
			return ((PxoDataElement) getParent()).getMetadataRoot();
	}

	public boolean isOData2()
	{
		return getMetadataRoot().isOData2();
	}

	/**
	 * 	Returns parameter kind of the prop.
	 */
	public FieldRequirement getParameterKind()
	{
		return parameterKind;
	}

	public void setParameterKind(FieldRequirement aKind)
	{
		parameterKind = aKind;
	}

	public void setUseParameterValue(boolean aUseParameterValue)
	{
		useParameterValue = aUseParameterValue;
	}

	public boolean isUseParameterValue()
	{
		return useParameterValue;
	}

	public boolean isSelectableSolo()
	{
		return canSelectSolo;
	}

	public void setSelectableSolo(boolean b)
	{
		canSelectSolo = b;
	}

	/**
	 * XML attribute names for the persisted state; renaming one means values persisted under the
	 * old name are no longer read back.
	 */
	public static final String ATTR_BIND = "bind";
	public static final String ATTR_IS_VALID_FOR_READ = "isValidForRead";
	public static final String ATTR_IS_VALID_FOR_CREATE = "isValidForCreate";
	public static final String ATTR_IS_VALID_FOR_UPDATE = "isValidForUpdate";
	public static final String ATTR_TYPE_NAME = "typeName";
	public static final String ATTR_NAVIGATION = "navigation";
	public static final String ATTR_IS_STRING_URI = "isStringUri";
	public static final String ATTR_PARAMETER = "parameter";
	public static final String ATTR_USE_PARAMETER_VALUE = "useParameterValue";
	public static final String ATTR_CAN_SELECT_SOLO = "canSelectSolo";
}
