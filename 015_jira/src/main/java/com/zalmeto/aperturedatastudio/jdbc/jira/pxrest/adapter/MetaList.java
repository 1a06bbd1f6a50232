/*
 * Holds the metadata for a list, map or user-defined-type column and writes it into a JSON schema
 * document. Array bounds and counts are read from and written to XML attributes. Each attribute is
 * left out when it holds its default, so a round trip restores the same values. appendJson first
 * builds the member key from the name, the label and a map or array suffix. It then picks one
 * rendering for the value: a plain type string, a flattened object of nested fields, a "JSON"
 * marker for lists kept as one value, or a nested object filled by calling appendJson on each
 * child.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.CoreUtil;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetaElement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetaNames;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetaNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetaParent;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ListTransform;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.TransformMode;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.TypeSpec;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ScannerConfig;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class MetaList extends MetaNode
  implements AdapterConstants, Directives, JsonRenderable
{
  /**
   * Integer.MAX_VALUE marks a lower bound that was never set; persisting skips it and parsing
   * restores it.
   */
  private int lowerBound = Integer.MAX_VALUE;
  private int upperBound;
  private int arrayCount;
  private int objectCount;

  MetaList(MetaParent parent, ColumnType type, int occurrence)
  {
    super(parent, type, occurrence);

    switch (type) {
    case LIST:
      // A positive occurrence fixes the list to exactly that many elements, e.g. occurrence 3
      // gives bounds 3..3; zero or a negative value keeps the unbounded defaults.
      if (occurrence > 0) {
        this.lowerBound = occurrence;
        this.upperBound = occurrence;
      }

      this.arrayCount = 5;

      break;
    case UDT:
      this.objectCount = 5;
      break;
    default:
      break;
    }
  }

  protected MetaList(MetaNode meta)
  {
    super(meta);

    // The source must itself be a MetaList, otherwise these casts throw ClassCastException.
    this.lowerBound = ((MetaList)meta).lowerBound;
    this.upperBound = ((MetaList)meta).upperBound;
    this.arrayCount = ((MetaList)meta).arrayCount;
    this.objectCount = ((MetaList)meta).objectCount;
  }

  @Override
  protected void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException
  {
    // These defaults match the values persistNativeAttributes leaves out, so absent attributes
    // come back as the unset state.
    this.lowerBound = getAttributeValue(reader, null, "lower", Integer.MAX_VALUE);
    this.upperBound = getAttributeValue(reader, null, "upper", 0);
    this.arrayCount = getAttributeValue(reader, null, "arrays", 0);
    this.objectCount = getAttributeValue(reader, null, "objects", 0);
  }

  public void setBounds(int lowerArray, int upperArray, int objects)
  {
    // The third argument goes into the array count; the object count stays as it was.
    this.lowerBound = lowerArray;
    this.upperBound = upperArray;
    this.arrayCount = objects;
  }

  /** An opaque list is kept as one JSON value. */
  public void setOpaque(boolean opaque)
  {
    // Passing false leaves any transform already set in place.
    if (opaque) {
      setTransform(ListTransform.JSONIFY, 0);
    }
  }

  public void setObjectCount(int objectContainer)
  {
    this.objectCount = objectContainer;
  }

  public int getLowerBound() {
    return this.lowerBound;
  }

  public int getUpperBound() {
    return this.upperBound;
  }

  public int getArrayCount() {
    return this.arrayCount;
  }

  public int getObjectCount() {
    return this.objectCount;
  }

  @Override
  protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException
  {
    // 2147483647 is Integer.MAX_VALUE, the unset lower bound.
    if (this.lowerBound != 2147483647) {
      writer.writeAttribute("lower", Integer.toString(this.lowerBound));
    }
    if (this.upperBound != 0) {
      writer.writeAttribute("upper", Integer.toString(this.upperBound));
    }
    if (this.arrayCount != 0) {
      writer.writeAttribute("arrays", Integer.toString(this.arrayCount));
    }
    if (this.objectCount != 0)
      writer.writeAttribute("objects", Integer.toString(this.objectCount));
  }

  @Override
  public void appendJson(ObjectNode document, ScannerConfig config)
  {
    StringBuilder key = new StringBuilder();
    boolean skipfirst = false;

    // Artificial names and the "~" name are not written, so the key may start with just the label
    // or suffix, or be empty.
    if ((!MetaNames.isArtificialName(this.name)) && 
      (!getName().equals("~"))) {
      key.append(TypeSpec.escape(getName()));
    }
    if (getLabel() != null) {
      key.append('<').append(TypeSpec.escape(getLabel())).append('>');
    }

    switch (this.columnType) {
    case MAP:
      // Child 0 of a map is its key field. It is written inside the key braces and skipped when
      // children are rendered below.
      skipfirst = true;

      key.append('{');

      RestField field = (RestField)getChild(0);

      key.append(ColumnSpecParser.formatSpec(field, false, true));

      if (!CoreUtil.isEmpty(field.getLabel())) {
        key.append('<').append(TypeSpec.escape(field.getLabel())).append('>');
      }

      key.append('}');

      break;
    case LIST:
      // A list kept as one JSON value gets no bracket suffix.
      if (resolveTransform(config.schemaFormat, config.arrayNormalizationThreshold, false) == TransformMode.JSONIFY)
        break;
      key.append('[');
      // Example: name tags with an array limit of 3 yields the key tags[3]; a limit of zero or
      // less yields tags[].
      int lcount = getArrayLimit();
      if (lcount > 0) {
        key.append(lcount);
      }
      key.append(']');
      break;
    default:
      break;
    }

    String result = key.toString();

    // A list holding one scalar collapses to a type string. With omit-when-empty set, it becomes
    // an object carrying that string under #type.
    if ((this.columnType == ColumnType.LIST) && (childCount() == 1) && (getChild(0).isLeaf()))
    {
      RestField fieldNode = (RestField)getChild(0);
      String rendering = ColumnSpecParser.formatSpec(fieldNode, false, fieldNode.isRequired());

      if (isOmitWhenEmpty()) {
        ObjectNode hashNode = CoreUtil.MAPPER.createObjectNode();
        hashNode.put("#omitwhenempty", false);
        hashNode.put("#type", rendering);
        document.set(result, hashNode);
      }
      else {
        document.put(result, rendering);
      }
    }
    else if ((this.columnType == ColumnType.LIST) && (childCount() == 1) && (((MetaList)getChild(0)).columnType == ColumnType.UDT))
    {
      // A list whose single child is a user-defined type is flattened: the UDT's fields are
      // written straight into the list's object, skipping the UDT level.
      ObjectNode values = CoreUtil.MAPPER.createObjectNode();
      document.set(result, values);

      if (isOmitWhenEmpty()) {
        values.put("#omitwhenempty", false);
      }

      MetaList child = (MetaList)getChild(0);

      for (int i = 0; i < child.childCount(); ++i)
        ((JsonRenderable)child.getChild(i)).appendJson(values, config);
    }
    else if ((this.columnType == ColumnType.MAP) && (getChild(1).isComplex()) && (((MetaList)getChild(1)).getColumnType() == ColumnType.UDT))
    {
      // For a map whose value child is a UDT, that UDT's fields fill the map's object; this path
      // needs the map to have at least two children.
      ObjectNode values = CoreUtil.MAPPER.createObjectNode();
      document.set(result, values);

      if (isOmitWhenEmpty()) {
        values.put("#omitwhenempty", false);
      }

      for (MetaElement fieldNode : ((MetaList)getChild(1)).getFields())
      {
        ((JsonRenderable)fieldNode).appendJson(values, config);
      }
    }
    else if (resolveTransform(config.schemaFormat, config.arrayNormalizationThreshold, false) == TransformMode.JSONIFY)
    {
      ObjectNode dummy = null;

      if (((JsonTable)this.table).hasWritePaths()) {
        // A flag is emitted only when it equals the key-column status. For a key column, #insert
        // appears when the column is insertable; for a non-key column, it appears when it is not.
        // E.g. a non-key read-only column gets #insert false and #update false.
        boolean keyColumn = getKeyIndex() != -1;

        if (isInsertable() == keyColumn)
        {
          dummy = CoreUtil.MAPPER.createObjectNode();
          dummy.put("#insert", isInsertable());
        }

        if (isUpdatable() == keyColumn)
        {
          if (dummy == null) dummy = CoreUtil.MAPPER.createObjectNode();
          dummy.put("#update", isUpdatable());
        }

      }

      // With no flags the member is just the string JSON.
      if (dummy == null)
      {
        document.put(result, "JSON");
      }
      else
      {
        dummy.put("#type", "JSON");
        document.set(result, dummy);
      }
    }
    else {
      ObjectNode chain = CoreUtil.MAPPER.createObjectNode();

      document.set(result, chain);

      if (isOmitWhenEmpty()) {
        chain.put("#omitwhenempty", false);
      }

      // Every other case renders each child recursively into a nested object, starting at index 1
      // for maps to skip the key field.
      for (int i = skipfirst ? 1 : 0; i < childCount(); ++i)
        ((JsonRenderable)getChild(i)).appendJson(chain, config);
    }
  }
}
