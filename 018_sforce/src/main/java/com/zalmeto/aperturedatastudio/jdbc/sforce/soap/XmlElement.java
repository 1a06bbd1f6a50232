package com.zalmeto.aperturedatastudio.jdbc.sforce.soap;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * A parsed response element whose values are read by key.
 */
public abstract class XmlElement
{
   /**
    * True if the parser is on a start tag with the local name or moves forward to the next one;
    * false if the document ends first.
    */
   public static boolean skipToElement( XMLStreamReader parser, String name ) throws XMLStreamException
   {
      if( parser.isStartElement() && parser.getLocalName().equals( name ) )
      {
         return true;
      }
      while( parser.hasNext() )
      {
         if( parser.next() == XMLEvent.START_ELEMENT && parser.getLocalName().equals( name ) )
         {
            return true;
         }
      }
      return false;
   }

   public static boolean isElement( XMLStreamReader parser, String name ) throws XMLStreamException
   {
      return skipToElement( parser, name );
   }

   protected Boolean toBoolean( String text )
   {
      return Boolean.valueOf( text.trim() );
   }

   protected Integer toInteger( String text )
   {
      return Integer.valueOf( text.trim() );
   }

   public abstract void setValue( String key, Object value );

   public abstract Boolean getBoolean( String key );

   public abstract Integer getInteger( String key );

   public abstract String getString( String key );

   public abstract List<XmlElement> getList( String key );

   public abstract List<XmlElement> getListAlways( String key );

   public abstract String[] getStrings( String key );
}
