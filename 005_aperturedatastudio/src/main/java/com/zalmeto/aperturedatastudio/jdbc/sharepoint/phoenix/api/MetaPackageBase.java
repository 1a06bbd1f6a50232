package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaPackage;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/** A package (schema) of objects; a driver's package says how its objects are made. */
public abstract class MetaPackageBase extends MetaPackage {
    protected final MetaContainer owner;
    protected String name;
    protected boolean isDefault;
    protected final List<MetadataHolder> objects = new ArrayList<>();

    protected MetaPackageBase(MetaContainer owner) {
        this.owner = owner;
    }

    public abstract MetadataHolder createNativeMetaObject();

    public MetaContainer getMetaData() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void addMetaObjects(ArrayList<MetadataHolder> metaObjects) {
        objects.addAll(metaObjects);
    }

    @Override
    public int getObjectCount() {
        return objects.size();
    }

    @Override
    public MetaObject getMetaObject(int index) {
        return objects.get(index);
    }

    /** The object of that name, or null. */
    @Override
    public MetadataHolder getMetaObject(String objectName) {
        for (MetadataHolder object : objects) {
            if (object.getName().equals(objectName)) {
                return object;
            }
        }
        return null;
    }

    /** Writes this package as a "package" element with its objects. */
    public void persist(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("package");
        writer.writeAttribute("name", name);
        persistNativeAttributes(writer);
        for (MetadataHolder object : objects) {
            object.persist(writer);
        }
        writer.writeEndElement();
    }

    /** Reads the name, then the objects, from the reader positioned on a "package" start tag. */
    protected void parse(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        while (reader.nextTag() == XMLStreamReader.START_ELEMENT) {
            MetadataHolder object = createNativeMetaObject();
            object.parse(reader);
            objects.add(object);
        }
    }

    /** Writes the attributes of a driver's package; the base has none. */
    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
    }
}
