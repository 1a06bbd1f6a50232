package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A package of the native metadata that holds its meta objects in order and by name. A package
 * starts out as the default and new one.
 */
public abstract class MetaObjectStore extends MetaPackage {

    /** The native metadata this package belongs to. */
    protected AbstractNativeMetaData nativeMetaData;

    protected final ArrayList<MetaObject> objects = new ArrayList<MetaObject>();

    /** The objects by name; with duplicate names the one added last. */
    protected final Map<String, MetaObject> objectsByKey = new HashMap<String, MetaObject>();

    private boolean isDefault = true;
    private boolean isNew = true;

    protected MetaObjectStore(AbstractNativeAdapter nativeMetaData) {
        this.nativeMetaData = nativeMetaData;
    }

    public AbstractNativeMetaData getMetaData() {
        return nativeMetaData;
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

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    /** A new object of this package's kind for the field of a parent object. */
    public abstract MetaObject createNativeMetaObject(MetaObject parent, AbstractMetaField field);

    /**
     * Reads the name, whether this is the default package (an absent attribute means the same as
     * the native package of the metadata) and the "Object" elements; the objects are added once
     * all are read.
     */
    @Override
    public void parse(XMLStreamReader reader) throws XMLStreamException {
        isNew = false;
        name = reader.getAttributeValue(null, "name");
        setDefault(getAttributeValue(reader, null, "isDefault", nativeDefault()));
        ArrayList<MetaObject> read = new ArrayList<MetaObject>();
        for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                requireElement(reader, "Object");
                MetaObject object = createNativeMetaObject();
                object.parse(reader);
                read.add(object);
            }
        }
        addMetaObjects(read);
    }

    /** Writes the "Package" element; isDefault only where it differs from the native package. */
    @Override
    public void persist(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement("Package");
        writer.writeAttribute("name", name);
        if (isDefault() != nativeDefault()) {
            writer.writeAttribute("isDefault", Boolean.toString(isDefault()));
        }
        for (MetaObject object : objects) {
            object.persist(writer);
        }
        writer.writeEndElement();
    }

    /** Finishes every object of the package. */
    @Override
    public void postInitialize(RestSession session) {
        for (MetaObject object : objects) {
            object.postInitialize(session);
        }
    }

    public int getObjectCount() {
        return objects.size();
    }

    public List<MetaObject> getMetaObjects() {
        return objects;
    }

    public MetaObject getMetaObject(int i) {
        return objects.get(i);
    }

    @Override
    public MetaObject getMetaObject(String name) {
        return objectsByKey.get(name);
    }

    public void addMetaObjects(List<? extends MetaObject> list) {
        for (MetaObject object : list) {
            addMetaObject(object);
        }
    }

    public void addMetaObject(MetaObject object) {
        objects.add(object);
        objectsByKey.put(object.getName(), object);
    }

    private boolean nativeDefault() {
        MetaPackage nativePackage = nativeMetaData.nativePackage;
        return !(nativePackage instanceof MetaObjectStore) || ((MetaObjectStore) nativePackage).isDefault();
    }

    @Override
    public String toString() {
        return isDefault() ? name + " (default)" : name;
    }
}
