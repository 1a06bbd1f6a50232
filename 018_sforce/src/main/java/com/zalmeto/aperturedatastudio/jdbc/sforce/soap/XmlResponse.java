/*
 * Builds a tree of nodes from a SOAP response and reads typed values from it. parse skips to the
 * element with the given name, and parseElements fills the root with everything inside it. Each
 * node's values is null or an ElementMap from child name to a String, a String[] for repeated text
 * children, an ElementList of child nodes, or a Boolean or Integer cached by a getter. Getters
 * convert lazily and write conversions back, and toString renders the map again as tags.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.ResponseSource;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public class XmlResponse extends XmlElement
{

   /**
    * If the named element is absent, the returned node has null values and every getter returns
    * null.
    */
   public static XmlResponse parse( ResponseSource source, String name ) throws IOException
   {
      XmlResponse result = new XmlResponse();

      try( InputStream input = source.getInputStream() )
      {
         try
         {
            XMLStreamReader parser = XmlUtil.newXMLInputFactoryInstance().createXMLStreamReader( input );

            if( XmlElement.skipToElement( parser, name ) )
            {
               parseElements( parser, result );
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

   private static final String xsiUri = SoapNamespace.XSI.getUri();

   /**
    * Private list and map subtypes that parsing, setValue and getListAlways create for child nodes
    * and per-node entries.
    */
   private static class ElementList extends ArrayList<XmlResponse>
   {
   }

   private static class ElementMap extends LinkedHashMap<String, Object>
   {
   }

   /**
    * Walks events with a stack of open parents, where element is the node for the innermost open
    * tag. On each end tag the node is either stored as a text value or added to its parent's list,
    * depending on what came just before it.
    */
   private static void parseElements( XMLStreamReader parser, XmlResponse root ) throws XMLStreamException
   {
      StringBuilder buffer = new StringBuilder();
      Deque<XmlResponse> parents = new LinkedList<>();
      XmlResponse parent;
      XmlResponse element = root;
      boolean xsiNil = false;
      // Kind of the previous event, used at each end tag to tell text-only elements from elements
      // with children.
      byte lastEvent = XMLEvent.START_DOCUMENT;

      while( parser.hasNext() )
      {
         switch( parser.next() )
         {
            case XMLEvent.START_ELEMENT:
               parent = element;
               element = new XmlResponse();
               parents.push( parent );
               if( parent.values == null )
               {
                  parent.values = new ElementMap();
               }
               // A null placeholder fixes the key's position in the map at its first occurrence;
               // if the element turns out nil, it stays null.
               if( !((ElementMap) parent.values).containsKey( parser.getLocalName() ) )
               {
                  ((ElementMap) parent.values).put( parser.getLocalName(), null );
               }
               // Only the latest start tag's xsi:nil is kept; an element with nil true is not
               // stored at all.
               xsiNil = "true".equals( parser.getAttributeValue( xsiUri, "nil" ) );
               buffer.setLength( 0 );
               lastEvent = XMLEvent.START_ELEMENT;
               break;

            case XMLEvent.END_ELEMENT:
               // An empty stack means this end tag closes the element that parse skipped to, so
               // the tree is complete.
               parent = parents.pollFirst();
               if( parent == null )
               {
                  return;
               }

               String localName = parser.getLocalName();
               if( !xsiNil )
               {
                  // Elements with only text (or nothing) become values, others nested elements
                  if( ( lastEvent == XMLEvent.CHARACTERS && element.values == null ) || lastEvent == XMLEvent.START_ELEMENT )
                  {
                     addValue( parent, localName, buffer.toString() );
                  }
                  else
                  {
                     ((ElementList) ((ElementMap) parent.values).computeIfAbsent( localName, key -> new ElementList() ))
                        .add( element );
                  }
               }
               // Back in the parent, clear the text and nil flag so the parent's end tag is judged
               // only on what follows.
               buffer.setLength( 0 );
               xsiNil = false;
               element = parent;

               lastEvent = XMLEvent.END_ELEMENT;
               break;

            case XMLEvent.CDATA:
            case XMLEvent.CHARACTERS:
            case XMLEvent.SPACE:
               buffer.append( parser.getText() );
               lastEvent = XMLEvent.CHARACTERS;
               break;
         }
      }
   }

   /**
    * Merges a text value. The first is stored as a String, a second turns it into a two-element
    * array, and each further value copies the array one longer; e.g. a, b, c give [a, b, c]. A
    * repeated Id equal to the stored one is dropped. A key already holding a list or a cached
    * Boolean or Integer throws IllegalStateException.
    */
   private static void addValue( XmlResponse element, String name, String value )
   {
      ElementMap map = ((ElementMap) element.values);
      Object old = map.get( name );
      if( old == null )
      {
         map.put( name, value );
      }
      else if( old instanceof String )
      {
         if( !"Id".equals( name ) || !value.equals( old ) )
         {
            // Add a second value to turn into a String[]
            map.put( name, new String[] {(String) old, value} );
         }
      }
      else if( old instanceof String[] )
      {
         String[] oldArray = (String[]) (String[]) old;
         String[] newArray = Arrays.copyOf( oldArray, oldArray.length + 1 );
         newArray[newArray.length - 1] = value;
         map.put( name, newArray );
      }
      else
      {
         throw new IllegalStateException();
      }
   }

   /**
    * Null until a child is parsed or a value is set, then an ElementMap.
    */
   private Object values = null;

   /**
    * Converts a String entry with toBoolean and caches it; String[] and list entries give null.
    */
   @Override
   public Boolean getBoolean( String key )
   {
      if( values instanceof Map )
      {
         ElementMap map = (ElementMap) values;
         Object value = map.get( key );
         if( value instanceof String )
         {
            value = toBoolean( value.toString() );
            map.put( key, value );
         }
         if( value instanceof Boolean )
         {
            return (Boolean) value;
         }
      }

      return null;
   }

   @Override
   public Integer getInteger( String key )
   {
      if( values instanceof Map )
      {
         ElementMap map = (ElementMap) values;
         Object value = map.get( key );
         // Same lazy conversion as getBoolean; a cached Integer is returned directly.
         if( value instanceof String )
         {
            value = toInteger( value.toString() );
            map.put( key, value );
         }
         if( value instanceof Integer )
         {
            return (Integer) value;
         }
      }

      return null;
   }

   @Override
   public String getString( String key )
   {
      // Returns text entries as-is and other non-map entries through toString, so a cached Boolean
      // true reads back as "true".
      if( values instanceof Map )
      {
         Object value = ((ElementMap) values).get( key );
         if( value instanceof String )
         {
            return (String) value;
         }
         else if( value == null )
         {
            return null;
         }
         else if( !(value instanceof Map) )
         {
            return value.toString();
         }
      }
      return null;
   }

   /**
    * Returns child nodes only when the key holds a list; text entries and missing keys give null.
    */
   @Override
   public List<XmlElement> getList( String key )
   {
      if( values instanceof Map )
      {
         Object value = ((ElementMap) values).get( key );
         if( value instanceof List )
         {
            return (List<XmlElement>) (List<?>) value;
         }
      }
      return null;
   }

   /**
    * Creates the map and an empty list when missing, so callers can add child nodes. A key already
    * holding text throws IllegalArgumentException.
    */
   @Override
   public List<XmlElement> getListAlways( String key )
   {
      final ElementMap map;
      if( values == null )
      {
         map = new ElementMap();
         values = map;
      }
      else if( values instanceof Map )
      {
         map = (ElementMap) values;
      }
      else
      {
         throw new IllegalArgumentException();
      }

      Object value = map.computeIfAbsent( key, k -> new ElementList() );

      if( value instanceof List )
      {
         return (List<XmlElement>) (List<?>) value;
      }
      else
      {
         throw new IllegalArgumentException();
      }
   }

   /**
    * A single String is wrapped in a new one-element array; a String[] entry is returned as the
    * stored array itself.
    */
   @Override
   public String[] getStrings( String key )
   {
      if( values instanceof Map )
      {
         Object value = ((ElementMap) values).get( key );
         if( value instanceof String )
         {
            return new String[] {(String) value};
         }
         else if( value instanceof String[] )
         {
            return (String[]) (String[]) value;
         }
      }
      return null;
   }

   /**
    * Renders each entry as <key>value</key>, repeating the tag for each list item or array element
    * and recursing into child nodes. For example, Name=Ann and Tag=[a, b] give
    * <Name>Ann</Name><Tag>a</Tag><Tag>b</Tag>. Entries still holding the null placeholder render
    * as null between tags.
    */
   @Override
   public String toString()
   {
      if( values == null )
      {
         return "null";
      }
      else if( values instanceof Map )
      {
         StringBuilder result = new StringBuilder();

         for( Map.Entry<String, Object> entry : ((ElementMap) values).entrySet() )
         {
            if( entry.getValue() instanceof List )
            {
               for( Object value : (List<?>) entry.getValue() )
               {
                  result.append( '<' ).append( entry.getKey() ).append( '>' )
                     .append( value.toString() )
                     .append( "</" ).append( entry.getKey() ).append( '>' );
               }
            }
            else if( entry.getValue() instanceof String[] )
            {
               for( String s : (String[]) (String[]) entry.getValue() )
               {
                  result.append( '<' ).append( entry.getKey() ).append( '>' )
                     .append( s )
                     .append( "</" ).append( entry.getKey() ).append( '>' );
               }
            }
            else
            {
               result.append( '<' ).append( entry.getKey() ).append( '>' )
                  .append( entry.getValue() )
                  .append( "</" ).append( entry.getKey() ).append( '>' );
            }
         }

         return result.toString();
      }
      else
      {
         return values.toString();
      }
   }

   /**
    * Creates the map when needed, then merges with the same rules as parsing, so setting the same
    * key twice yields a String[].
    */
   @Override
   public void setValue( String key, Object value )
   {
      if( values == null )
      {
         values = new ElementMap();
      }
      addValue( this, key, value == null ? null : value.toString() );
   }

}
