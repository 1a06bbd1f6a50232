package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.InputStream;

import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;

/**
 * Always feeds its own XmlStreamWriterHandler. super.setHandler is used because this class's
 * setHandler ignores every handler.
 */
public class XmlSaxResult extends SAXResult {

  public static String footprint = "$Revision$";
  
  boolean closed = false;

  XmlStreamWriterHandler handler;

  XmlSaxResult() {
    super();
    handler = new XmlStreamWriterHandler();
    super.setHandler(handler);
  }

  /**
   * Throw away the ContentHandler that was passed in.
   * 
   * @param handler the handler to ignore.
   */
  public void setHandler(ContentHandler handler) {
    // the external content handler is ignored; the internal one stays in use
    return;
  }

  InputStream getInputStream() {
    return handler.getInputStream();
  }
}
