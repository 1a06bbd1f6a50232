package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmEntityType;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmMultiplicity;
import org.apache.olingo.odata2.api.edm.EdmProperty;
import org.apache.olingo.odata2.api.edm.EdmType;
import org.apache.olingo.odata2.api.edm.EdmTypeKind;
import org.apache.olingo.odata2.api.edm.EdmTyped;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaContainer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/** One entity set of a service: a table whose fields are its properties. */
public class ODataSchema implements MetaContainer {
    protected final ODataPackage owner;
    protected String name;
    /** The OData2 entity set this schema was built from; null for other versions. */
    protected EdmEntitySet edmEntitySet2;
    protected List<Object> fields = new ArrayList<>();

    public ODataSchema(ODataPackage owner) {
        this.owner = owner;
    }

    void initializeOData2(ODataSession session, EdmEntitySet edmEntitySet, ODataMetadataListener listener) throws EdmException {
        name = edmEntitySet.getName();
        edmEntitySet2 = edmEntitySet;
        EdmEntityType edmEntityType = edmEntitySet.getEntityType();
        List<String> propertyNames = edmEntityType.getPropertyNames();
        List<Object> mobjs = new ArrayList<>(propertyNames.size());

        for (String propertyName : propertyNames) {
            EdmTyped edmTyped = edmEntityType.getProperty(propertyName);
            EdmType type = edmTyped.getType();
            // Single-valued complex properties become nested objects; the rest are mapped by type.
            if (type.getKind() == EdmTypeKind.COMPLEX && edmTyped.getMultiplicity() != EdmMultiplicity.MANY) {
                ComplexTypeMetaObject field = new ComplexTypeMetaObject(this);
                field.initializeFromOData2Property(session, (EdmProperty) edmTyped);
                mobjs.add(field);
            } else {
                EdmProperty edmProperty = (EdmProperty) edmTyped;
                ODataInternalType internalType = mapOData2PropertyToInternalType(session, edmProperty);
                if (internalType == null) {
                    logUnsupported(session, propertyName, type.getName());
                    continue;
                }
                ODataProperty prop = new ODataProperty(this, internalType);
                prop.initializeOData2(session, edmProperty, false);
                listener.onProperty(session, prop);
                mobjs.add(prop);
            }
        }
        fields = mobjs;
    }

    /** @return the internal type, or null when the EDM type is not supported */
    public ODataInternalType mapOData2PropertyToInternalType(ODataSession session, EdmProperty edmProperty) throws EdmException {
        return ODataInternalType.forEdmName(edmProperty.getType().getName());
    }

    /**
     * Builds the fields of an OData4 structured type for the owner, in declared order. Properties
     * the listener skips and properties of unsupported types are left out.
     */
    public static List<Object> initializeFields(ODataSession session, MetaContainer owner, EdmStructuredType edmType,
                                                ODataMetadataListener listener) {
        List<String> propertyNames = edmType.getPropertyNames();
        List<Object> fields = new ArrayList<>(propertyNames.size());
        for (String propertyName : propertyNames) {
            org.apache.olingo.commons.api.edm.EdmProperty edmProperty = edmType.getStructuralProperty(propertyName);
            if (listener.isPropertySkipped(session, edmType, edmProperty)) {
                continue;
            }
            org.apache.olingo.commons.api.edm.EdmType type = edmProperty.getType();
            if (type.getKind() == org.apache.olingo.commons.api.edm.constants.EdmTypeKind.COMPLEX
                    && !edmProperty.isCollection()) {
                ComplexTypeMetaObject field = new ComplexTypeMetaObject(owner);
                field.initializeFromProperty(session, edmProperty, listener);
                fields.add(field);
            } else {
                ODataInternalType internalType = ODataInternalType.forEdmName(type.getName());
                if (internalType == null) {
                    logUnsupported(session, propertyName, type.getName());
                    continue;
                }
                ODataProperty prop = new ODataProperty(owner, internalType);
                prop.initializeOData4(session, edmProperty, false);
                listener.onProperty(session, prop);
                fields.add(prop);
            }
        }
        return fields;
    }

    private static void logUnsupported(ODataSession session, String propertyName, String edmTypeName) {
        LogBuilder logBuilder = session.getLogBuilder();
        if (logBuilder.isConfigLoggable()) {
            logBuilder.startLogMessage("Unsupported type");
            logBuilder.addLogPair("property", propertyName).addLogPair("edmType", edmTypeName);
            logBuilder.log(Level.CONFIG, "ODataSchema.initialize");
        }
    }

    public boolean isOData2() {
        return edmEntitySet2 != null;
    }

    public String getName() {
        return name;
    }

    /**
     * The primitive properties of the entity set with the fields of its complex properties
     * flattened, in declared order, each under its path of property names, e.g. [Address, Street].
     */
    public Map<List<String>, ODataProperty> getLeafProperties() {
        Map<List<String>, ODataProperty> leaves = new LinkedHashMap<>();
        addLeaves(fields, new ArrayList<>(), leaves);
        return leaves;
    }

    private static void addLeaves(List<Object> fields, List<String> path, Map<List<String>, ODataProperty> leaves) {
        for (Object field : fields) {
            List<String> fieldPath = new ArrayList<>(path);
            if (field instanceof ComplexTypeMetaObject) {
                fieldPath.add(((ComplexTypeMetaObject) field).getName());
                addLeaves(((ComplexTypeMetaObject) field).getFields(), fieldPath, leaves);
            } else {
                fieldPath.add(((ODataProperty) field).getName());
                leaves.put(fieldPath, (ODataProperty) field);
            }
        }
    }

    /** The properties and complex-typed objects of the entity set, in declared order. */
    public List<Object> getFields() {
        return fields;
    }
}
