/*
 * Represents a complex-type property as a flattened metadata object whose fields come from either
 * an OData v4 or an OData2 EDM property. The OData2 path walks the type's properties in declared
 * order, recursing into single-valued complex properties and turning the rest into ODataProperty
 * fields when the schema can map their type; unmappable ones are logged and dropped. Schema lookup
 * and the outermost enclosing name are resolved by walking up parents, and the complex type name
 * round-trips through the metadata file as a namespaced attribute.
 */
package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import org.apache.olingo.commons.api.edm.EdmComplexType;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmMultiplicity;
import org.apache.olingo.odata2.api.edm.EdmType;
import org.apache.olingo.odata2.api.edm.EdmTypeKind;
import org.apache.olingo.odata2.api.edm.EdmTyped;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaContainer;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaObjectKind;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.StructureMode;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.StructuredMetaObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ComplexTypeMetaObject extends StructuredMetaObject {

    public static final String ODATA_TYPE_KEY = "@odata.type";
    /**
     * Attribute name read and written under ODataMetaData.NAMESPACE_URI.
     */
    public static final String COMPLEX_TYPE_NAME_ATTR = "complexTypeName";

    /** Name of the complex type, as persisted in the metadata file. */
    public String getComplexTypeName() {
        return complexTypeName;
    }

    public void setComplexTypeName(String complexTypeName) {
        this.complexTypeName = complexTypeName;
    }

    protected String complexTypeName;

    public ComplexTypeMetaObject(MetaContainer parent) {
        super(parent, MetaObjectKind.UDT, 0);
    }

    public void initializeFromProperty(ODataSession session, EdmProperty edmProp, ODataMetadataListener listener) {
        this.name = edmProp.getName();
        EdmComplexType edmComplexType = (EdmComplexType) edmProp.getType();
        this.typeName = edmComplexType.getName();

        // Flatten the fields of the complex type.
        this.setStructureMode(StructureMode.FLATTEN, 0);
        // The v4 path hands field creation to ODataSchema.initializeFields, which receives the
        // listener.
        setFields(ODataSchema.initializeFields(session, this, edmComplexType, listener));
    }

    void initializeFromOData2Property(ODataSession session, org.apache.olingo.odata2.api.edm.EdmProperty edmProp) throws EdmException {

        this.name = edmProp.getName();
        org.apache.olingo.odata2.api.edm.EdmComplexType edmComplexType = (org.apache.olingo.odata2.api.edm.EdmComplexType) edmProp.getType();
        this.typeName = edmComplexType.getName();

        // Flatten the fields of the complex type.
        this.setStructureMode(StructureMode.FLATTEN, 0);

        // Convert the properties into meta objects, in declared order.
        List<String> properties = edmComplexType.getPropertyNames();
        List mobjs = new ArrayList<>(properties.size());

        // For each property of this complex type...
        for (String propName : properties) {
            EdmTyped edmTyped = edmComplexType.getProperty(propName);
            EdmType edmTyping = edmTyped.getType();
            Object mobj;

            // Only single-valued complex properties become nested objects; complex collections
            // (MANY) fall through to the scalar mapping below.
            if (edmTyping.getKind() == EdmTypeKind.COMPLEX && edmTyped.getMultiplicity() != EdmMultiplicity.MANY) {
                ComplexTypeMetaObject fields = new ComplexTypeMetaObject(this);
                // The nested object has this as parent, so its getSchema resolves through this
                // object.
                fields.initializeFromOData2Property(session, (org.apache.olingo.odata2.api.edm.EdmProperty) edmTyped);
                mobjs.add(fields);
            }
            else {
                // Relies on ownerSchema being an ODataSchema.
                ODataSchema schema = (ODataSchema) this.ownerSchema;
                ODataInternalType internalType;

                org.apache.olingo.odata2.api.edm.EdmProperty odata2Prop = (org.apache.olingo.odata2.api.edm.EdmProperty) edmTyped;
                internalType = schema.mapOData2PropertyToInternalType(session, odata2Prop);
                // A null internal type means the type is unsupported, so the property is skipped
                // and the field list can be shorter than the property list.
                if (internalType != null) {
                    ODataProperty prop = new ODataProperty(schema, internalType);
                    prop.initializeOData2(session, odata2Prop, true);
                    mobj = prop;
                    mobjs.add(mobj);
                }
                else {
                    LogBuilder logBuilder = session.getLogBuilder();
                    if (logBuilder.isConfigLoggable()) {
                        logBuilder.startLogMessage("Unsupported type");
                        // The "entitySet" pair carries the complex type's name, not an entity set
                        // name.
                        logBuilder.addLogPair("entitySet", edmComplexType.getName())
                                .addLogPair("property", propName)
                                .addLogPair("edmType", edmTyping.getName());
                        logBuilder.log(Level.CONFIG, "OData2MetaObject.initialize");
                    }
                }
            }
        }
        setFields(mobjs);
    }

    /**
     * @return name of the outermost complex type that encloses this one.
     */
    public String getPathName() {
        // Recurses up enclosingObject; if A encloses B encloses this object, A's name is returned.
        if (null != enclosingObject) {
            return ((ComplexTypeMetaObject)enclosingObject).getPathName();
        }
        return name;
    }

    public ODataSchema getSchema() {
        // Returns the container when it is an ODataSchema; otherwise asks the parent, which must
        // be a ComplexTypeMetaObject.
        return getContainer() instanceof ODataSchema ? (ODataSchema) getContainer() : ((ComplexTypeMetaObject) getParent()).getSchema();
    }

    public boolean isOData2() {
        return getSchema().isOData2();
    }

    @Override
    protected void parseNativeAttributes(XMLStreamReader in) throws XMLStreamException {
        super.parseNativeAttributes(in);
        // Yields null when the attribute is absent.
        complexTypeName =in.getAttributeValue(ODataMetaData.NAMESPACE_URI, COMPLEX_TYPE_NAME_ATTR);
    }

    @Override
    protected void persistNativeAttributes(XMLStreamWriter out) throws XMLStreamException {
        super.persistNativeAttributes(out);
        // A null name writes no attribute, so parsing the file yields null again.
        if(null != complexTypeName ) {
            out.writeAttribute("po",
                               ODataMetaData.NAMESPACE_URI,
                    COMPLEX_TYPE_NAME_ATTR,
                               complexTypeName);
        }

    }
}
