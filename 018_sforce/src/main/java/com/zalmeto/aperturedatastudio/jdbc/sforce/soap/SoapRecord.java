/*
 * Reads a SOAP response into one flat, insertion-ordered map from slash-joined element paths to
 * text. parse reads everything inside the first result element, and parseArray makes one record
 * per matching element found after result. Stored values start as strings. getBoolean and
 * getInteger convert on first read and write the converted value back, and getString turns such a
 * value back into a string the same way. List and string-array access are not supported.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.ResponseSource;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class SoapRecord extends XmlElement
{

   /**
    * Returns an empty record when no result element is found. XML and factory errors both surface
    * as IOException, and the stream is closed either way.
    */
   public static SoapRecord parse( ResponseSource source ) throws IOException
   {
      SoapRecord result = new SoapRecord();

      try( InputStream input = source.getInputStream() )
      {
         try
         {
            XMLStreamReader parser = XmlUtil.newXMLInputFactoryInstance().createXMLStreamReader( input );

            if( XmlElement.skipToElement( parser, "result" ) )
            {
               result.parseChildren( parser, "result" );
            }
         }
         catch( XMLStreamException e )
         {
            throw new IOException( e );
         }
         catch( FactoryConfigurationError e )
         {
            throw new IOException( e );
         }
      }

      return result;
   }

   /**
    * Loops while skipToElement reports another element with the given name, reading each into its
    * own record; the array is empty when there are none. For example, two records elements each
    * holding Name give two records keyed Name.
    */
   public static SoapRecord[] parseArray( ResponseSource source, String element ) throws IOException
   {
      List<SoapRecord> results = new LinkedList<>();

      try( InputStream input = source.getInputStream() )
      {
         try
         {
            XMLStreamReader parser = XmlUtil.newXMLInputFactoryInstance().createXMLStreamReader( input );

            if( XmlElement.skipToElement( parser, "result" ) )
            {
               while( XmlElement.skipToElement( parser, element ) )
               {
                  SoapRecord tmp = new SoapRecord();
                  // With a null endElement, parsing ends only at the end tag that empties the path
                  // stack, which is the record element's own closing tag.
                  tmp.parseChildren( parser, null );
                  results.add( tmp );
               }
            }
         }
         catch( XMLStreamException e )
         {
            throw new IOException( e );
         }
         catch( FactoryConfigurationError e )
         {
            throw new IOException( e );
         }
      }

      return results.toArray( new SoapRecord[results.size()] );
   }

   private Map<String, Object> fields = new LinkedHashMap<>();

   /**
    * Keys are paths relative to where parsing began, e.g. <Owner><Name>Ann</Name></Owner> stores
    * Owner/Name = Ann. Text is collected from the latest start tag and stored when the matching
    * end tag is reached.
    */
   protected void parseChildren( XMLStreamReader parser, String endElement ) throws XMLStreamException
   {
      StringBuilder buffer = new StringBuilder();
      // Element paths joined with '/'
      Deque<String> parents = new LinkedList<>();

      while( parser.hasNext() )
      {
         String localName;
         switch( parser.next() )
         {
            case XMLEvent.START_ELEMENT:
               // A start tag whose path equals endElement ends parsing before it is entered, e.g.
               // a top-level child named result when called with result.
               localName = parents.isEmpty() ? parser.getLocalName() : parents.peek() + '/' + parser.getLocalName();
               if( localName.equals( endElement ) )
               {
                  return;
               }
               // push and pollFirst both work on the head of the list, so it acts as a stack of
               // open paths.
               parents.push( localName );
               buffer.setLength( 0 );
               break;

            case XMLEvent.END_ELEMENT:
               localName = parents.pollFirst();
               // A null pop means this end tag closes the element that parsing started inside.
               if( localName == null || localName.equals( endElement ) )
               {
                  return;
               }

               // Elements without text store nothing, so getters return null for them.
               if( buffer.length() > 0 )
               {
                  // A repeated path, such as two sibling Tag elements with text, makes setValue
                  // throw.
                  setValue( localName, buffer.toString() );
                  buffer.setLength( 0 );
               }
               break;

            case XMLEvent.CDATA:
            case XMLEvent.CHARACTERS:
            case XMLEvent.SPACE:
               buffer.append( parser.getText() );
               break;
         }
      }
   }

   @Override
   public void setValue( String key, Object value )
   {
      // A key accepts a new value only while it is absent or null. Nulls are stored as-is, and any
      // other value is stored as its string.
      if( fields.get( key ) == null )
      {
         fields.put( key, value == null ? null : value.toString() );
      }
      else
      {
         throw new IllegalArgumentException( "Need to use array for [" + key + ']' );
      }
   }

   @Override
   public Boolean getBoolean( String key )
   {
      // Converts a non-Boolean value with toBoolean and caches the result, so later reads skip the
      // conversion.
      Object value = fields.get( key );
      if( value != null && !(value instanceof Boolean) )
      {
         value = toBoolean( value.toString() );
         fields.put( key, value );
      }
      return (Boolean) value;
   }

   @Override
   public Integer getInteger( String key )
   {
      Object value = fields.get( key );
      if( value != null && !(value instanceof Integer) )
      {
         value = toInteger( value.toString() );
         fields.put( key, value );
      }
      return (Integer) value;
   }

   @Override
   public String getString( String key )
   {
      Object value = fields.get( key );
      // A cached Boolean or Integer becomes its string form here and replaces the stored value.
      if( value != null && !(value instanceof String) )
      {
         value = value.toString();
         fields.put( key, value );
      }
      return (String) value;
   }

   @Override
   public List<XmlElement> getList( String key )
   {
      // The flat map holds no nested lists or arrays.
      throw new UnsupportedOperationException( getClass().getName() + ".getList(String)" );
   }

   @Override
   public List<XmlElement> getListAlways( String key )
   {
      throw new UnsupportedOperationException( getClass().getName() + ".getListAlways(String)" );
   }

   @Override
   public String[] getStrings( String key )
   {
      throw new UnsupportedOperationException( getClass().getName() + ".getStrings(String)" );
   }

}
