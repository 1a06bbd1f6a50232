/*
 * Holds a named, ordered list of OptionItem choices, read and written as an OptionSet element with
 * one Option child per item. Lookups scan the list in order and return the first match, or null
 * when nothing matches; NativeField keeps a reference to a set and saves only its name.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class OptionSet extends BaseMetadata {
   /**
    * Kept in XML order; duplicates are allowed, and lookups return the first.
    */
   protected ArrayList<OptionItem> options = new ArrayList();

   protected void readXml(XMLStreamReader reader) throws XMLStreamException {
      this.name = reader.getAttributeValue((String)null, "name");

      // Events 1 and 2 are the StAX START_ELEMENT and END_ELEMENT. Each child start must be an
      // Option or require throws. OptionItem.readXml stops on that Option's end, so the loop's
      // next END_ELEMENT is the set's own; text and other events are skipped.
      for(int event = reader.next(); event != 2; event = reader.next()) {
         if(event == 1) {
            reader.require(1, (String)null, "Option");
            OptionItem option = new OptionItem();
            option.readXml(reader);
            this.options.add(option);
         }
      }
   }

   void persist(XMLStreamWriter writer) throws XMLStreamException {
      writer.writeStartElement("OptionSet");
      writer.writeAttribute("name", this.name);
      int size = this.options.size();

      // Writes the options in list order, so a later read gives the same order.
      for(int i = 0; i < size; ++i) {
         OptionItem option = this.options.get(i);
         option.persist(writer);
      }

      writer.writeEndElement();
   }

   public int getOptionCount() {
      return this.options.size();
   }

   /**
    * An index out of range, including any index on an empty set, gives null instead of throwing.
    */
   public OptionItem getOption(int index) {
      OptionItem option = null;
      int optionCount = this.getOptionCount();
      if(optionCount > 0 && index >= 0 && index < optionCount) {
         option = this.options.get(index);
      }

      return option;
   }

   /**
    * Calls equals on each option's value, so every value must be non-null; a null argument matches
    * nothing and gives null.
    */
   public OptionItem findByValue(String value) {
      OptionItem result = null;
      boolean found = false;
      int optionCount = this.getOptionCount();

      for(int i = 0; !found && i < optionCount; ++i) {
         OptionItem option = this.getOption(i);
         if(option.getValue().equals(value)) {
            found = true;
            result = option;
         }
      }

      return result;
   }

   /**
    * Same scan by label; options read by readXml take their value as label when none is given, so
    * their labels are non-null when their values are.
    */
   public OptionItem findByLabel(String label) {
      OptionItem result = null;
      boolean found = false;
      int optionCount = this.getOptionCount();

      for(int i = 0; !found && i < optionCount; ++i) {
         OptionItem option = this.getOption(i);
         if(option.getLabel().equals(label)) {
            found = true;
            result = option;
         }
      }

      return result;
   }

   public void addOption(OptionItem option) {
      this.options.add(option);
   }
}
