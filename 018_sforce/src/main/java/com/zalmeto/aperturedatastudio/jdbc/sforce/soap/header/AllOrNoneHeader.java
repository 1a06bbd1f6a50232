/*
 * Appends an AllOrNoneHeader element, holding the given flag as the text true or false, to the
 * message the writer is building.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header;

import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SfReaderBase;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;

public class AllOrNoneHeader {
   public AllOrNoneHeader(SfReaderBase writer, boolean allOrNone) {
      writer.startElement("AllOrNoneHeader", "xmlns", SoapNamespace.METADATA.getUri());
      writer.writeElement("allOrNone", Boolean.toString(allOrNone));
      writer.pop();
   }
}
