/*
 * Base for readers that turn a SOAP query response into a QueryResult. Subclasses implement parse.
 * parseQueryResult reads a result body, collecting done, queryLocator, size and records. Each
 * record goes to parseSObject, which in turn recurses into nested QueryResult and sObject
 * children. Scalar field values are converted by the accessor of the matching field in the SFORCE
 * schema entry, falling back to strings. All element text is read through the one SfBuffer owned
 * by the reader.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfAccessorContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfAccessorString;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfAccessorTimestamp;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfBuffer;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfMetaData;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfMetaField;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfWebServiceSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.MetaSchema;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.SObjectRecord;

import java.io.IOException;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public abstract class SoapQueryReader extends SfReaderBase
{

   protected final SfMetaData metaData;
   protected final MetaSchema sforceMeta;
   protected final int apiVersion;
   protected final SfBuffer buffer;

   protected SoapQueryReader( ConnectionConfig config, SfWebServiceSession session )
   {
      super( config, session );

      metaData = (SfMetaData) config.getMetaMap().getMetaData();
      // Schema used to look up field metadata by a record's type name.
      sforceMeta = config.getMetaMap().getEntry( "SFORCE" ).getSchema();
      apiVersion = session.apiVersion;
      // One buffer per reader, reused for every element text this reader parses.
      buffer = new SfBuffer();
   }

   @Override
   protected void serialize()
   {
   }

   protected abstract QueryResult parse( ApiResponse source ) throws IOException;

   /**
    * Reads children until an end tag whose local name is endElement, or the end of the stream, and
    * returns what was gathered either way. Elements other than done, queryLocator, size and
    * records are ignored, though their children are still visited.
    */
   protected QueryResult parseQueryResult( XMLStreamReader parser, String endElement ) throws XMLStreamException
   {
      QueryResult result = new QueryResult();

      while( parser.hasNext() )
      {
         switch( parser.next() )
         {
            case XMLEvent.START_ELEMENT:
               switch( parser.getLocalName() )
               {
                  case "done":
                     // done is true only for the exact text "true"; null or any other text gives
                     // false.
                     result.setDone( "true".equals( buffer.parseToString( parser ) ) );
                     break;
                  case "queryLocator":
                     result.setQueryLocator( buffer.parseToString( parser ) );
                     break;
                  case "size":
                     String size = buffer.parseToString( parser );
                     // A null size becomes 0; non-numeric text throws NumberFormatException.
                     result.setSize( size == null ? 0 : Integer.parseInt( size ) );
                     break;
                  case "records":
                     // The current local name is "records", so parseSObject stops at this record's
                     // own closing tag.
                     SObjectRecord sObject = parseSObject( parser, parser.getLocalName() );
                     if( sObject != null )
                     {
                        result.getRecords().add( sObject );
                     }
                     break;
               }
               break;
            case XMLEvent.END_ELEMENT:
               if( parser.getLocalName().equals( endElement ) )
               {
                  return result;
               }
         }
      }

      return result;
   }

   /**
    * Fills a record in document order. The type and the first Id go to their own properties, and
    * every other child is appended to the values list, so values are positional.
    */
   protected SObjectRecord parseSObject( XMLStreamReader parser, String endElement ) throws XMLStreamException
   {
      SObjectRecord result = new SObjectRecord();
      List<Object> content = result.getValues();
      SfMetaObject sfMeta = null;
      // Only the first Id sets the record id; later Id elements fall through and are stored as
      // ordinary values.
      boolean firstId = true;
      // One context per record, bound to this parser and shared by every accessor call below.
      SfAccessorContext context = new SfAccessorContext( (SfSession) session, parser );

      while( parser.hasNext() )
      {
         switch( parser.next() )
         {
            case XMLEvent.START_ELEMENT:
               final String name = parser.getLocalName();
               switch( name )
               {
                  case "type":
                     result.setType( buffer.parseToString( parser ) );
                     // Values read before the type element have a null sfMeta, so parseValue reads
                     // them as strings.
                     sfMeta = (SfMetaObject) sforceMeta.getMetaObject( result.getType() );
                     // continue targets the while loop, so the type is not also added to the
                     // values.
                     continue;
                  case "Id":
                     if( firstId )
                     {
                        result.setId( buffer.parseToString( parser ) );
                        firstId = false;
                        continue;
                     }
               }

               // The xsi:type attribute picks how the child is read. A missing or xsd-prefixed
               // type, e.g. xsd:string, means a scalar, while QueryResult and sf:sObject mean
               // nested structures.
               final String xsiType = parser.getAttributeValue( SoapNamespace.XSI.getUri(), "type" );
               if( xsiType == null || xsiType.startsWith( "xsd:" ) )
               {
                  content.add( parseValue( sfMeta, name, xsiType, context ) );
                  continue;
               }

               // a child element
               if( xsiType.equals( "QueryResult" ) )
               {
                  // A nested result is read up to the close of this child element and stored as
                  // one value.
                  content.add( parseQueryResult( parser, parser.getLocalName() ) );
                  continue;
               }
               if( xsiType.equals( "sf:sObject" ) )
               {
                  content.add( parseSObject( parser, parser.getLocalName() ) );
                  continue;
               }
               // Any other xsi:type stops the whole parse.
               throw new XMLStreamException(
                  String.format( "Unexpected XSI type: %s processing SObject: %s: %s", xsiType, result.getType(),
                     result.getId() )
               );
            case XMLEvent.END_ELEMENT:
               if( parser.getLocalName().equals( endElement ) )
               {
                  return result;
               }
               break;
            // A truncated stream returns the partial record instead of failing.
            case XMLEvent.END_DOCUMENT:
               return result;
            default:
               // just keep parsing
         }
      }

      return result;
   }

   /**
    * Converts the text at the parser's current position. dateTime types go through the timestamp
    * accessor and are kept as its string form. Otherwise the field's own accessor is used, or the
    * string accessor when the record type or the field has no metadata. For example, xsi:type
    * xsd:dateTime takes the first branch whatever the field is.
    */
   private Object parseValue( SfMetaObject sObject, String fieldName, String xsiType, SfAccessorContext context )
   {
      if( xsiType != null && xsiType.endsWith( "dateTime" ) )
      {
         return SfAccessorTimestamp.INSTANCE.toJava( buffer, null, context ).toString();
      }

      SfMetaField field = sObject == null ? null : (SfMetaField) sObject.getField( fieldName );
      if( field == null )
      {
         return SfAccessorString.INSTANCE.toJava( buffer, null, context );
      }
      else
      {
         return field.accessor.toJava( buffer, field, context );
      }
   }
}
