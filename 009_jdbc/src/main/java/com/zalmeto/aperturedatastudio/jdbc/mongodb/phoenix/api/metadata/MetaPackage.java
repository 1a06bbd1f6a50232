package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A named package of the native metadata: a container of meta objects that is read from and
 * written to the "Package" element of the native metadata file.
 */
public abstract class MetaPackage extends AbstractColumn {

    /** A new, empty top-level object of this package's kind. */
    public abstract MetaObject createNativeMetaObject();

    /** The object of that name; null when there is none. */
    public abstract MetaObject getMetaObject(String name);

    /** Reads the package from its "Package" element, through the element's end tag. */
    public abstract void parse(XMLStreamReader reader) throws XMLStreamException;

    /** Writes the package as a "Package" element. */
    public abstract void persist(XMLStreamWriter writer) throws XMLStreamException;

    /** Finishes the package once the session's configuration rules are applied. */
    public abstract void postInitialize(RestSession session);
}
