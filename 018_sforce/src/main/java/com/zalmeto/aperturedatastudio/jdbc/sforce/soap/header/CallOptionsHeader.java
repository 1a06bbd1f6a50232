/*
 * Appends a CallOptions header in the given namespace, with a fixed client value and, for the
 * partner namespace only, a nil defaultNamespace child.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header;

import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SfReaderBase;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;

public class CallOptionsHeader {
   public CallOptionsHeader(SfReaderBase writer, SoapNamespace namespace) {
      writer.startElement("CallOptions", "xmlns", namespace.getUri());
      writer.startElement("client");
      writer.writeText("YOUR_CLIENT_ID");
      writer.pop();
      // The partner API additionally gets an explicitly nil default namespace
      if ((namespace == SoapNamespace.PARTNER)) {
         writer.startElement("defaultNamespace", "xmlns:xsi", SoapNamespace.XSI.getUri(), "xsi:nil", "true");
         writer.pop();
      }

      // Closes CallOptions; the earlier pops close client and defaultNamespace, so the writer is
      // back at the depth it had before the constructor ran.
      writer.pop();
   }
}
