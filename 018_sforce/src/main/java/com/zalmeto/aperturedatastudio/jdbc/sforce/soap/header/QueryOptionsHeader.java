/*
 * Appends a QueryOptions header in the partner namespace whose batchSize child holds the given
 * integer as decimal text, so 200 becomes the text 200.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header;

import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SfReaderBase;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;

public class QueryOptionsHeader {
   public QueryOptionsHeader(SfReaderBase writer, int batchSize) {
      writer.startElement("QueryOptions", "xmlns", SoapNamespace.PARTNER.getUri());
      writer.writeElement("batchSize", Integer.toString(batchSize));
      writer.pop();
   }
}
