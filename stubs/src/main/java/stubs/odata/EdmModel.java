package stubs.odata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Stand-in part: what the OData stand-in needs of a service's $metadata document (EDMX 1.0 for
 * OData 2, 4.0 for OData 4): the entity sets and singletons, their entity types, key properties
 * and property types.
 */
final class EdmModel {
    /** An entity or complex type (its qualified name): property types by name (complex members as "Name/Member"). */
    static final class Type {
        final String name;
        final List<String> keys = new ArrayList<>();
        final Map<String, String> properties = new LinkedHashMap<>();

        Type(String name) {
            this.name = name;
        }
    }

    final boolean v2;
    /** Entity set or singleton name to its entity type. */
    final Map<String, Type> sets = new LinkedHashMap<>();
    final Set<String> singletons = new HashSet<>();

    private EdmModel(boolean v2) {
        this.v2 = v2;
    }

    static EdmModel read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            XMLStreamReader r = XMLInputFactory.newFactory().createXMLStreamReader(in);
            r.nextTag();
            String version = r.getAttributeValue(null, "Version");
            EdmModel model = new EdmModel(version == null || !version.startsWith("4"));
            Map<String, Type> types = new HashMap<>();
            Map<String, String> setTypes = new LinkedHashMap<>();
            Type current = null;
            String namespace = null;
            while (r.hasNext()) {
                if (r.next() != XMLStreamConstants.START_ELEMENT) {
                    if (r.getEventType() == XMLStreamConstants.END_ELEMENT
                        && ("EntityType".equals(r.getLocalName()) || "ComplexType".equals(r.getLocalName()))) {
                        current = null;
                    }
                    continue;
                }
                switch (r.getLocalName()) {
                    case "Schema":
                        namespace = r.getAttributeValue(null, "Namespace");
                        break;
                    case "EntityType":
                    case "ComplexType":
                        current = new Type(namespace + "." + r.getAttributeValue(null, "Name"));
                        types.put(current.name, current);
                        break;
                    case "PropertyRef":
                        current.keys.add(r.getAttributeValue(null, "Name"));
                        break;
                    case "Property":
                        if (current != null) {
                            current.properties.put(r.getAttributeValue(null, "Name"), r.getAttributeValue(null, "Type"));
                        }
                        break;
                    case "EntitySet":
                        setTypes.put(r.getAttributeValue(null, "Name"), r.getAttributeValue(null, "EntityType"));
                        break;
                    case "Singleton":
                        setTypes.put(r.getAttributeValue(null, "Name"), r.getAttributeValue(null, "Type"));
                        model.singletons.add(r.getAttributeValue(null, "Name"));
                        break;
                    default:
                        break;
                }
            }
            for (Map.Entry<String, String> e : setTypes.entrySet()) {
                model.sets.put(e.getKey(), types.get(e.getValue()));
            }
            // complex members are flattened as "Property/Member" so a $filter path can name them
            for (Type t : types.values()) {
                for (Map.Entry<String, String> p : new ArrayList<>(t.properties.entrySet())) {
                    Type complex = types.get(p.getValue());
                    if (complex != null) {
                        for (Map.Entry<String, String> m : complex.properties.entrySet()) {
                            t.properties.putIfAbsent(p.getKey() + "/" + m.getKey(), m.getValue());
                        }
                    }
                }
            }
            return model;
        } catch (XMLStreamException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
    }

    /** Whether the EDM type holds numbers. */
    static boolean isNumeric(String edmType) {
        return edmType != null && (edmType.startsWith("Edm.Int") || edmType.equals("Edm.Decimal") || edmType.equals("Edm.Double")
            || edmType.equals("Edm.Single") || edmType.equals("Edm.Byte") || edmType.equals("Edm.SByte"));
    }
}
