package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import org.apache.olingo.commons.api.edm.EdmStructuredType;
import org.apache.olingo.odata2.api.edm.EdmComplexType;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmTypeKind;
import org.apache.olingo.odata2.api.edm.EdmTyped;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.FieldOwner;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaComplexField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaOwner;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaProperty;

import java.util.ArrayList;
import java.util.List;

/** A single-valued complex property: its member fields, which may be complex in turn. */
public class ComplexField implements MetaComplexField, MetaOwner {
    private final MetaOwner owner;
    private String name;
    private String odataType;
    private List<MetaProperty> fields = new ArrayList<>();

    public ComplexField(MetaOwner owner) {
        this.owner = owner;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    /** The type annotation of the complex value, e.g. "#ns.Address". */
    public String getODataType() {
        return odataType;
    }

    public List<MetaProperty> getFields() {
        return fields;
    }

    @Override
    public FieldOwner getContainer() {
        return owner;
    }

    /** The complex field this one is nested in when that one is nested too; see MetaObjectBase.getParent. */
    public MetaProperty getParent() {
        return owner instanceof ComplexField && ((ComplexField) owner).owner instanceof ComplexField ? (MetaProperty) owner : null;
    }

    @Override
    public MetaObject getOwner() {
        return getParentObject();
    }

    /** The object the outermost complex field belongs to. */
    public ODataMetaObject getParentObject() {
        return owner instanceof ODataMetaObject ? (ODataMetaObject) owner : ((ComplexField) owner).getParentObject();
    }

    void loadFromOData4Property(ConnectionContext connectionContext, org.apache.olingo.commons.api.edm.EdmProperty property,
                                MetaDataEnricher metaDataEnricher) {
        name = property.getName();
        EdmStructuredType type = (EdmStructuredType) property.getType();
        odataType = "#" + type.getFullQualifiedName().getFullQualifiedNameAsString();
        fields = ODataMetaObject.initializeFields(connectionContext, this, type, metaDataEnricher);
    }

    void loadFromOData2Property(ConnectionContext connectionContext, org.apache.olingo.odata2.api.edm.EdmProperty property) throws EdmException {
        name = property.getName();
        EdmComplexType type = (EdmComplexType) property.getType();
        odataType = type.getNamespace() + "." + type.getName();
        fields = new ArrayList<>();
        for (String propertyName : type.getPropertyNames()) {
            EdmTyped member = type.getProperty(propertyName);
            if (member.getType().getKind() == EdmTypeKind.COMPLEX) {
                ComplexField field = new ComplexField(this);
                field.loadFromOData2Property(connectionContext, (org.apache.olingo.odata2.api.edm.EdmProperty) member);
                fields.add(field);
            } else {
                InternalType internalType = connectionContext.getTypeFactory().mapEdmTypeToInternalType(member.getType());
                if (internalType != null) {
                    PxoProperty field = new PxoProperty(this, internalType);
                    field.loadFromOData2Property(connectionContext, (org.apache.olingo.odata2.api.edm.EdmProperty) member, false);
                    fields.add(field);
                }
            }
        }
    }
}
