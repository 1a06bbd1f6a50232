package com.zalmeto.aperturedatastudio.jdbc.sforce.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * Reusable text buffer for reading the value of the element the parser is on.
 */
public class SfBuffer
{
   private final StringBuilder text = new StringBuilder();

   /**
    * Reads the text of the current element up to its end tag, which becomes the current event. An
    * element with xsi:nil="true" gives null.
    */
   public String parseToString( XMLStreamReader parser ) throws XMLStreamException
   {
      boolean nil = "true".equals( parser.getAttributeValue( SoapNamespace.XSI.getUri(), "nil" ) );
      text.setLength( 0 );
      int depth = 0;
      while( parser.hasNext() )
      {
         switch( parser.next() )
         {
            case XMLEvent.START_ELEMENT:
               depth++;
               break;
            case XMLEvent.END_ELEMENT:
               if( depth-- == 0 )
               {
                  return nil ? null : text.toString();
               }
               break;
            case XMLEvent.CHARACTERS:
            case XMLEvent.CDATA:
            case XMLEvent.SPACE:
               text.append( parser.getText() );
               break;
            default:
         }
      }
      return nil ? null : text.toString();
   }
}
