/*
 * Holds one choice of an option set: a stored value, a display label and a default marker, read
 * from and written to an Option XML element. Each reader leaves the stream on the element's end,
 * which lets OptionSet.readXml go on to the next sibling.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class OptionItem extends BaseMetadata {
   private static String footprint = "$Revision$";
   private String value;
   private String label;
   private boolean defaultFlag;

   /**
    * Copies the three fields through other's getters; the inherited BaseMetadata state is not
    * copied.
    */
   public void copyFrom(OptionItem other) {
      this.value = other.getValue();
      this.label = other.getLabel();
      this.defaultFlag = other.isDefault();
   }

   /**
    * Keeps label null when absent, and reads defaultValue with Boolean.parseBoolean, so any text
    * except true, in any case, gives false.
    */
   protected void readXmlWithDefault(XMLStreamReader reader) throws XMLStreamException {
      this.value = reader.getAttributeValue((String)null, "value");
      this.label = reader.getAttributeValue((String)null, "label");
      String defaultAttribute = reader.getAttributeValue((String)null, "defaultValue");
      this.defaultFlag = false;
      if(defaultAttribute != null) {
         this.defaultFlag = Boolean.parseBoolean(defaultAttribute);
      }

      // Event 2 is the StAX END_ELEMENT; persist writes Option empty, so the first end met is this
      // element's own.
      for(int eventType = reader.getEventType(); eventType != 2; eventType = reader.next()) {
         ;
      }

   }

   /**
    * The reader OptionSet uses: a missing label takes the value, so label is null only when value
    * is.
    */
   protected void readXml(XMLStreamReader reader) throws XMLStreamException {
      this.value = reader.getAttributeValue((String)null, "value");
      this.label = reader.getAttributeValue((String)null, "label");
      if(this.label == null) {
         this.label = this.value;
      }

      this.defaultFlag = this.getAttributeValue(reader, (String)null, "defaultValue", false);

      for(int eventType = reader.getEventType(); eventType != 2; eventType = reader.next()) {
         ;
      }

   }

   /**
    * Writes an empty Option element; value must be non-null, since it is compared with the label.
    * The label is written only when it differs from the value, which readXml restores from the
    * value; defaultValue appears only when true.
    */
   void persist(XMLStreamWriter writer) throws XMLStreamException {
      writer.writeEmptyElement("Option");
      writer.writeAttribute("value", this.value);
      if(this.label != null && !this.value.equals(this.label)) {
         writer.writeAttribute("label", this.label);
      }

      if(this.defaultFlag) {
         writer.writeAttribute("defaultValue", "true");
      }

   }

   public String getValue() {
      return this.value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getLabel() {
      return this.label;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public boolean isDefault() {
      return this.defaultFlag;
   }

   public void setDefault(boolean defaultFlag) {
      this.defaultFlag = defaultFlag;
   }
}
