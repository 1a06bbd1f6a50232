/*
 * Implements the JDBC SQLXML object as a one-shot holder: the driver loads a fetched value through
 * setValue for the application to read once, or the application writes once through a setter or
 * setResult for the driver to read back through the package-level to* methods. value holds the
 * content and type records its kind, so each reader switches on type to turn it into a stream,
 * reader, string or XML source. The flags unread, unwritten, hasValue and freed enforce that order
 * in checkReadable and checkWritable, and free releases the content. XML parser factories, the
 * transformer and the StAX input factory are created lazily with secure-processing settings and
 * reused.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.LobConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ReaderFactory;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.StreamToReader;

public class SqlXmlValue implements SQLXML{

	static final String revision = "$Revision$";

	/**
	 * Holds the content; its runtime class matches type, and each reader casts it on that basis.
	 */
	Object value;
	int type;
	BaseExceptions exceptions;
	/**
	 * Scratch buffer for DOM and StAX results; created on first use and truncated before each
	 * reuse.
	 */
	BinaryBuffer buffer = null;
	
	/**
	 * Size in chars of each read in readToString.
	 */
	static final int CHUNK_SIZE = 65536;

	/**
	 * unread and unwritten start true and are cleared by the first read or write; hasValue marks
	 * content loaded by setValue rather than written by the caller.
	 */
	boolean unread;
	boolean unwritten;	
	boolean hasValue;
	
	boolean freed;
	
	/**
	 * Types 1 to 4 come from setValue (and 4 also from setString), 5 and 6 from setBinaryStream
	 * and setCharacterStream, and 7 to 10 from setResult.
	 */
	static final int TYPE_NONE                = 0;
	static final int TYPE_CLOB                = 1;
	static final int TYPE_BLOB                = 2;
	static final int TYPE_INPUT_STREAM        = 3;
	static final int TYPE_STRING              = 4;
	
	static final int TYPE_OUTPUT_STREAM       = 5;
	static final int TYPE_CHAR_WRITER         = 6;
	
	static final int TYPE_STREAM_RESULT       = 7;
	static final int TYPE_DOM_RESULT          = 8;
	static final int TYPE_SAX_RESULT          = 9;
	static final int TYPE_STAX_RESULT         = 10;
	
	protected SqlXmlValue( BaseExceptions exceptions )
	{
		value = null;
		type = TYPE_NONE;
		
		this.exceptions = exceptions;
		
		unread = true;
		unwritten = true;
		freed = false;
		hasValue = false;
	}
	
	/**
	 * Accepts a String, Clob, Blob or InputStream; anything else raises an error before value or
	 * the flags change.
	 */
	protected void setValue( Object val ) throws SQLException
	{
		if( val instanceof String )
			type = TYPE_STRING;
		else if( val instanceof Clob )
			type = TYPE_CLOB;
		else if( val instanceof Blob )
			type = TYPE_BLOB;
		else if( val instanceof InputStream )
			type = TYPE_INPUT_STREAM;
		else
			throw exceptions.createException(6008);
		
		value = val;
		hasValue = true;
		unwritten = false;
	}

	
	/**
	 * Reads need a type and an unfreed object, and a loaded value may be read once. Without
	 * setValue, reaching the else branch with a type means a setter has already cleared unwritten,
	 * so caller-written content fails here; the driver reads it through the to* methods instead.
	 */
	private void checkReadable() throws SQLException
	{
		if( type  == TYPE_NONE )
			throw exceptions.createException(6147);
		if( freed )
			throw exceptions.createException(6149);
		
		if( hasValue )
		{
			if( !unread )
				throw exceptions.createException(6148);
		}
		else if( !unread || !unwritten )
			throw exceptions.createException(6148);
	}
	
	/**
	 * Writing is allowed once, on an object with no loaded value that has not been read, written
	 * or freed.
	 */
	private void checkWritable() throws SQLException
	{
		if( hasValue )
			throw exceptions.createException(6148);
		
		if( (unread && unwritten ))
		{
			if( freed )
				throw exceptions.createException(6149);
		}
		else 
			throw exceptions.createException(6148);
	}
	
	/**
	 * A second call returns at once. Streams and writers are closed and LOBs freed, while strings
	 * and DOM, SAX and StAX results are just dropped. Any failure is wrapped in an SQLException
	 * and leaves freed false, so free can be called again.
	 */
	@Override
	public void free() throws SQLException {

		if( freed )
			return;
		
		try
		{
			switch(type)
			{
			case TYPE_CLOB: ((Clob) value).free(); break;
			case TYPE_BLOB: ((Blob) value).free(); break;
			case TYPE_INPUT_STREAM: ((InputStream) value).close(); break;
			case TYPE_OUTPUT_STREAM: ((OutputStream) value).close(); break;
			case TYPE_CHAR_WRITER: ((Writer) value).close(); break;
			case TYPE_STREAM_RESULT: ((StreamResult) value).getOutputStream().close(); break;
			}
			
			value = null;
			type = TYPE_NONE;
			freed = true;
			
			// Empties the buffer used by DOM and StAX results.
			if( buffer != null )
				buffer.truncate();			
		}
		catch( Exception e)
		{
			throw new SQLException("Error freeing SQLXML value: " + e.getMessage(), e );
		}
	}
	
	/**
	 * Driver-side read with no once-only check: it refuses freed objects, returns null for
	 * TYPE_NONE and marks the value read. Each case returns either the underlying stream or a
	 * stream over an in-memory copy.
	 */
	InputStream toInputStream() throws SQLException
	{
		InputStream is = null;
		
		if( freed )
			throw exceptions.createException(6149);
		
		switch( type )
		{
		case TYPE_NONE: break;
			
		case TYPE_CLOB:
			try
			{
				// The whole Clob is converted to bytes in memory before a stream is returned, so
				// its full size is held at once.
				LobConverter lobConverter = new LobConverter();
				Reader reader = ((Clob) value).getCharacterStream();
				long length = ((Clob)value).length();
				
				// Get result of conversion to a byte buffer
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				lobConverter.convertCharsToBytes( reader, length, baos);
				
				is = new ByteArrayInputStream( baos.toByteArray() );			
				// break sits inside the try and the catch always throws, so control never falls
				// into the next case.
				break;
			}
			catch (DrdaException e)
			{
				throw exceptions.convertException(e);
			}
		case TYPE_BLOB:
			is = ((Blob) value).getBinaryStream();
			break;
		case TYPE_INPUT_STREAM:
			is = ((InputStream) value);
			break;
		case TYPE_STRING:
			try
			{
				LobConverter lobConverter = new LobConverter();
				is = new ByteArrayInputStream( lobConverter.convertStringToBytes( (String) value ) );			
				break;
			}
			catch (DrdaException e)
			{
				throw exceptions.convertException(e);
			}			
		case TYPE_OUTPUT_STREAM:
			byte bytes[] = ((ByteArrayOutputStream) value).toByteArray();
			is = new ByteArrayInputStream( bytes );
			break;		
			
		case TYPE_CHAR_WRITER:
			// getBytes with no argument encodes with the platform default charset.
			bytes = ((CharArrayWriter) value).toString().getBytes();
			is = new ByteArrayInputStream( bytes );
			break;
			
		case TYPE_STREAM_RESULT:
			bytes = ((StreamResult) value).getOutputStream().toString().getBytes();
			is = new ByteArrayInputStream( bytes );
			break;
			
		case TYPE_DOM_RESULT:
			try
			{
				// transformToStream writes into buffer, so it must exist and be empty first; a
				// failed truncate is ignored.
				if( buffer == null )
					buffer = new BinaryBuffer();
				else
				{
					try { buffer.truncate(); } catch (DrdaException e) { }
				}
				
				is = transformToStream( (DOMResult) value );
				
				break;
			}
			catch (Exception e)
			{
				throw new SQLException("DOM Transformation error: " + e.getMessage());
			}
						
		case TYPE_SAX_RESULT:			
			is = ((XmlSaxResult) value).getInputStream();
			break;
			
		// The StAX writer made in newStAXResult wrote into buffer, so this reads that output back.
		case TYPE_STAX_RESULT:
			is = buffer.getInputStream();
			break;
			
		default:
			throw new SQLException("Invalid SQLXML object.  Data type is " + type );
		}
		
		unread = false;
		return is;
	}
	
	@Override
	public InputStream getBinaryStream() throws SQLException {
		checkReadable(); 
		return toInputStream();
	}
	
	/**
	 * Character-side counterpart of toInputStream, with the same freed check, null for TYPE_NONE
	 * and marking of the value as read.
	 */
	Reader toReader() throws SQLException
	{
		Reader reader = null;
		
		if( freed )
			throw exceptions.createException(6149);
		
		switch( type )
		{
		case TYPE_NONE: break;
			
		case TYPE_CLOB:
			reader = ((Clob) value).getCharacterStream();
			break;
			
		case TYPE_BLOB:
			// Binary content is turned into characters through StreamToReader.
			reader = new StreamToReader( ((Blob) value).getBinaryStream() );
			break;
			
		case TYPE_INPUT_STREAM:
			try
			{
				// The factory is initialized before createReader wraps the raw stream.
				ReaderFactory readerFactory = new ReaderFactory();
				readerFactory.initialize();
				reader = readerFactory.createReader( (InputStream) value );
				break;
			}
			catch (DrdaException e)
			{
				throw exceptions.convertException(e);
			}
		case TYPE_STRING:
			reader = new StringReader( (String) value );
			break;

		case TYPE_OUTPUT_STREAM:
			reader = new StringReader( ((OutputStream) value).toString() );
			break;
			
		case TYPE_CHAR_WRITER:
			reader = new CharArrayReader( ((CharArrayWriter) value).toCharArray() );
			break;
			
		case TYPE_STREAM_RESULT:
			// newStreamResult wraps a ByteArrayOutputStream, which this cast relies on.
			ByteArrayOutputStream baos = (ByteArrayOutputStream) ((StreamResult) value).getOutputStream();
			reader = new StringReader( baos.toString() );
			break;
			
		case TYPE_DOM_RESULT:
			try
			{
				if( buffer == null )
					buffer = new BinaryBuffer();
				else
				{
					try { buffer.truncate(); } catch (DrdaException e) { }
				}
				
				reader = new StreamToReader( transformToStream( (DOMResult) value ));				
				break;
			}
			catch (Exception e)
			{
				throw new SQLException("DOM Transformation error: " + e.getMessage());
			}		
			
		case TYPE_SAX_RESULT:			
			reader = new StreamToReader( ((XmlSaxResult) value).getInputStream() );
			break;
			
		case TYPE_STAX_RESULT:
			reader = new StreamToReader( buffer.getInputStream() );
			break;
			
		default:
			throw new SQLException("Invalid SQLXML object.  Data type is " + type );
		}
		
		unread = false;
		return reader;
	}
	
	@Override
	public Reader getCharacterStream() throws SQLException {
		checkReadable();
		return toReader();
	}
	
	/**
	 * Unlike toInputStream and toReader, there is no freed check and no TYPE_NONE case, so an
	 * empty or freed object (free resets type to TYPE_NONE) reaches default and throws.
	 */
	String toStringValue() throws SQLException
	{
		String str = null;
		
		switch( type )
		{			
		case TYPE_CLOB:
			// The Clob's characters are read straight into a string, while Blob and stream values
			// go through toReader first.
			Reader reader = ((Clob) value).getCharacterStream();
			str = readToString( reader );
			break;
			
		case TYPE_BLOB:
		case TYPE_INPUT_STREAM:
			reader = toReader();
			str = readToString( reader );
			break;
			
		case TYPE_STRING:
			str = (String) value;
			break;

		case TYPE_OUTPUT_STREAM:
			OutputStream os = (OutputStream) value;
			str = os.toString();
			break;
			
		case TYPE_CHAR_WRITER:
			str = ((CharArrayWriter) value).toString();
			break;
			
		case TYPE_STREAM_RESULT:
			str = ((StreamResult) value).getOutputStream().toString();
			break;
			
		case TYPE_DOM_RESULT:
			// Serialize the DOM tree directly when its implementation supports it
			DOMResult dr = (DOMResult) value;
			Node node = dr.getNode();
			// Any other node, including the null node of an unfilled DOMResult, leaves str null.
			if( (node instanceof org.w3c.dom.Document) && 
					(((org.w3c.dom.Document)node).getImplementation() instanceof DOMImplementationLS ))
			{
				DOMImplementationLS domImpl = (DOMImplementationLS) ((Document)node).getImplementation();
				LSSerializer lsSerializer = domImpl.createLSSerializer();
				str = lsSerializer.writeToString(node);
			}
			break;
			
		case TYPE_SAX_RESULT:			
			str = readToString( new StreamToReader( ((XmlSaxResult) value).getInputStream() ) );
			break;
			
		case TYPE_STAX_RESULT:
			str = readToString( new StreamToReader( buffer.getInputStream() ) );
			break;
			
		default:
			throw new SQLException("Invalid SQLXML object.  Data type is " + type );
		}

		unread = false;
		return str;
	}
	
	@Override
	public String getString() throws SQLException {
		checkReadable();		
		return toStringValue();		
	}
	
	/**
	 * Appends up to CHUNK_SIZE chars per read until read returns -1; 100000 chars typically arrive
	 * as 65536 then 34464.
	 */
	private String readToString( Reader reader ) throws SQLException
	{
		char chunk[] = new char[CHUNK_SIZE];
		StringBuilder result = new StringBuilder();
		int pos = 0;
		
		try
		{
			while( (pos = reader.read(chunk)) >= 0 )
			{
				result.append( chunk, 0, pos );
			}
		}
		catch (IOException e)
		{
			throw new SQLException("Error getting string value: " + e );
		}
		
		return result.toString();
	}

	/**
	 * The class must equal one of the four source classes exactly, so a subclass is rejected. The
	 * chosen to* method builds the source, and unread is cleared only after it succeeds.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Source> T getSource(Class<T> arg) throws SQLException {
		
		checkReadable();
		T source = null;
		
		if( arg == StreamSource.class )
		{
			source = (T) toStreamSource();
		}
		else if( arg ==  DOMSource.class )
		{
			source = (T) toDOMSource();
		}		
		else if( arg ==  SAXSource.class )
		{
			source = (T) toSAXSource();
		}
		else if( arg ==   StAXSource.class )
		{
			source = (T) toStAXSource();
		}
		else
			throw new SQLException("Specified source (" + arg +") is not supported");
		
		unread = false;
		
		return source;
	}
	
	/**
	 * Only content from setValue, setString, setBinaryStream or setCharacterStream has a case;
	 * result types reach default and throw.
	 */
	private StreamSource toStreamSource() throws SQLException
	{
		StreamSource source = null;
		
		switch( type )
		{
		case TYPE_CLOB:
			source = new StreamSource( ((Clob) value).getCharacterStream() );
			break;
			
		case TYPE_BLOB:
		case TYPE_INPUT_STREAM:
			source = new StreamSource( toReader() );
			break;
			
		case TYPE_STRING:
			StringReader sr = new StringReader((String)value);
			source = new StreamSource( sr );
			break;

		case TYPE_OUTPUT_STREAM:
			source = new StreamSource( toReader() );
			break;
			
		case TYPE_CHAR_WRITER:
			source = new StreamSource( toReader() );
			break;
			
		default:
			throw new SQLException("Invalid SQLXML object.  Data type is " + type );
		}
		
		return source;
	}
	
	private Transformer transformer = null;
	
	/**
	 * On first call the transformer is built by running transformToStream with null, which
	 * configures it and returns before writing anything.
	 */
	Transformer getTransformer() throws SQLException, TransformerException
	{
		if( transformer == null )
		{
			// Create or reuse transformer but do not write anything
			transformToStream( null );
		}
		
		return transformer;
		
	}
	
	/**
	 * Synchronized so the lazily built transformer is created once per object; later calls reset
	 * it instead. Given a DOMResult, its node is serialized into buffer, which the caller must
	 * already have prepared, and a stream over buffer is returned.
	 */
	synchronized InputStream transformToStream( DOMResult result ) throws SQLException, TransformerException
	{		
		if( transformer == null )
		{
			TransformerFactory tf = null;
			try
			{
				tf = TransformerFactory.newInstance();
				// Secure processing is enabled on the factory before any transformer is created
				// from it.
				tf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			}
			catch( TransformerConfigurationException e )
			{
				throw new SQLException("Unable to create secure Transformer Factory", e );
			}
			
			try
			{
				transformer = tf.newTransformer();
			}
			catch( TransformerConfigurationException e )
			{
				throw new SQLException("Unable to create secure Transformer", e );
			}
			
		}
		else
			transformer.reset();
		
		if( result == null )
			return null;
		
		DOMSource source = new DOMSource( result.getNode() );
		// buffer's output stream is wrapped in a UTF-8 writer, so the bytes read back are UTF-8.
		transformer.transform(source, new StreamResult( new OutputStreamWriter( buffer.getOutputStream(), StandardCharsets.UTF_8 )) );
		return buffer.getInputStream();
	}

	private DocumentBuilderFactory documentBuilderFactory = null;

	/**
	 * Created once per object and reused; DOCTYPE declarations, external entities and entity
	 * expansion are turned off.
	 */
	private synchronized DocumentBuilderFactory getDocumentBuilderFactory() throws SQLException
	{
		if( documentBuilderFactory == null )
		{
			documentBuilderFactory = DocumentBuilderFactory.newInstance();

			try
			{
				documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA,"");
				documentBuilderFactory.setExpandEntityReferences(false);
			}
			catch( ParserConfigurationException e )
			{
				throw new SQLException("Unable to create secure Document Builder Factory", e );
			}		
		}

		return documentBuilderFactory;
	}

	/**
	 * Parses the whole content into a DOM tree through the InputSource from toSAXSource, so it
	 * accepts the same content types and fails the same way for result types.
	 */
	DOMSource toDOMSource() throws SQLException
	{
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document document = null;
		DOMSource source = null;
		try
		{
			dbf = getDocumentBuilderFactory();
			db = dbf.newDocumentBuilder();
			document = db.parse( toSAXSource().getInputSource() );
			source = new DOMSource( document );
		}
		catch( ParserConfigurationException e )
		{
			throw new SQLException("Unable to create secure Document Builder", e );
		}
		catch (SAXException e) 
		{
			throw new SQLException("Unable to parse XML using SAX", e );
		} 
		catch (IOException e)
		{
			throw new SQLException("Error from SAX parser reading XML", e );
		}
		
		return source;

	}
	
	private SAXParserFactory saxParserFactory = null;

	private synchronized SAXParserFactory getSAXParserFactory() throws SQLException
	{
		if( saxParserFactory == null)
		{
			saxParserFactory = SAXParserFactory.newInstance();		
			try
			{
				saxParserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch( SAXNotRecognizedException e )
			{
				throw new SQLException("SAX Parser does not recognize required security feature when creating SAX Factory", e );
			}
			catch( SAXNotSupportedException e )
			{
				throw new SQLException("SAX Parser does not implement required security feature when creating SAX Factory", e );
			}
			catch( ParserConfigurationException e )
			{
				throw new SQLException("Unable to create secure SAX Factory", e );
			}
		}
		
		return saxParserFactory;
	}
	
	/**
	 * A fresh parser is made from the shared factory on each call, then the value is wrapped in an
	 * InputSource; result types reach default and throw.
	 */
	SAXSource toSAXSource() throws SQLException
	{
		InputSource	is = null;
		SAXParser parser = null;
		
		try
		{		
			SAXParserFactory spf = getSAXParserFactory();
			parser = spf.newSAXParser();
			parser.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			parser.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		}
		catch( ParserConfigurationException e )
		{
			throw new SQLException("Unable to create secure SAX Parser", e );
		}
		catch( SAXException e )
		{
			throw new SQLException("Unable to instantiate secure SAX Parser", e );
		}
		
		switch( type )
		{
		case TYPE_CLOB:
			is = new InputSource(((Clob) value).getCharacterStream());
			break;
			
		case TYPE_BLOB:
		case TYPE_INPUT_STREAM:
			is = new InputSource( toReader() );
			break;
			
		case TYPE_STRING:
			StringReader sr = new StringReader((String)value);
			is = new InputSource(sr);
			break;

		case TYPE_OUTPUT_STREAM:
			is = new InputSource( toReader() );
			break;
			
		case TYPE_CHAR_WRITER:
			is = new InputSource( toReader() );
			break;

		default:
			throw new SQLException("Invalid SQLXML object.  Data type is " + type );
		}
		
		try
		{
			// The SAXSource pairs the configured parser's XMLReader with that input, so a consumer
			// parses with the same settings.
			return new SAXSource(parser.getXMLReader(), is);
		}
		catch( SAXException e )
		{
			throw new SQLException("Unable to instantiate secure SAX Reader", e );
		}
	}
	
	private XMLInputFactory xmlInputFactory = null;
	
	/**
	 * Lazily builds a StAX input factory with DTDs and external entities turned off; an
	 * implementation that rejects either property raises an SQLException.
	 */
	private synchronized XMLInputFactory getXMLInputFactory() throws SQLException
	{
		if( xmlInputFactory == null )
		{
			try
			{
				xmlInputFactory = XMLInputFactory.newInstance();
				
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			}
			catch( FactoryConfigurationError e )
			{
				throw new SQLException("Unable to create secure StAX Factory", e );
			}
			catch (IllegalArgumentException e)
			{
				throw new SQLException("StAX Factory does not implement required security feature", e );
			}
		}
		
		return xmlInputFactory;
	}

	StAXSource toStAXSource() throws SQLException
	{
		XMLStreamReader xsr = null;
		
		try
		{
			// Each content type gets an XMLStreamReader from the shared factory, over a reader of
			// the value.
			switch( type )
			{
			case TYPE_CLOB:
				xsr = getXMLInputFactory().createXMLStreamReader(((Clob) value).getCharacterStream() );
				break;
				
			case TYPE_BLOB:
			case TYPE_INPUT_STREAM:
				xsr = getXMLInputFactory().createXMLStreamReader( toReader() );
				break;
				
			case TYPE_STRING:
				xsr = getXMLInputFactory().createXMLStreamReader(new StringReader((String)value) );
				break;
	
			case TYPE_OUTPUT_STREAM:
				xsr = getXMLInputFactory().createXMLStreamReader( toReader() );
				break;
				
			case TYPE_CHAR_WRITER:
				xsr = getXMLInputFactory().createXMLStreamReader( toReader() );
				break;
				
			case TYPE_STREAM_RESULT:
			case TYPE_DOM_RESULT:
			case TYPE_SAX_RESULT:
			case TYPE_STAX_RESULT:
				break;

			default:
				throw new SQLException("Invalid SQLXML object.  Data type is " + type );
			}
		}
		catch (XMLStreamException e)
		{
			throw new SQLException("Unable to create secure XML Stream Reader", e );
		}

		return new StAXSource(xsr);
	}

	/**
	 * Each setter first passes checkWritable, then installs an in-memory sink and clears unwritten
	 * so no second write is allowed; the driver later reads the sink through the to* methods.
	 */
	@Override
	public OutputStream setBinaryStream() throws SQLException {
		
		checkWritable();
		
		value = new ByteArrayOutputStream();
		
		type = TYPE_OUTPUT_STREAM;
		unwritten = false;
		return (OutputStream) value;
	}

	@Override
	public Writer setCharacterStream() throws SQLException {

		checkWritable();
		
		value = new CharArrayWriter();
		
		type = TYPE_CHAR_WRITER;
		unwritten = false;
		return (Writer) value;
	}

	/**
	 * Stores the string as given; later reads wrap it in a StringReader or convert it with
	 * LobConverter.
	 */
	@Override
	public void setString(String value) throws SQLException {

		checkWritable();

		this.value = value;
		type = TYPE_STRING;
		unwritten = false;
	}

	/**
	 * As in getSource, the class must match exactly. unwritten is cleared only once a result has
	 * been built, so an unsupported class leaves the object writable.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Result> T setResult(Class<T> arg) throws SQLException {
				
		checkWritable();
		
		T result = null;
		
		if( arg == StreamResult.class )
		{
			result = (T) newStreamResult();
		}
		else if( arg ==  DOMResult.class )
		{
			result = (T) newDOMResult();
		}		
		else if( arg ==  SAXResult.class )
		{
			result = (T) newSAXResult();
		}
		else if( arg ==   StAXResult.class )
		{
			result = (T) newStAXResult();
		}
		else
			throw new SQLException("Specified result (" + arg +") is not supported");
		
		unwritten = false;
		
		return result;
	}
	
	private StreamResult newStreamResult()
	{
		value = new StreamResult( new ByteArrayOutputStream() );
		type = SqlXmlValue.TYPE_STREAM_RESULT;
		return (StreamResult) value;
	}
	
	private DOMResult newDOMResult()
	{
		value = new DOMResult();
		type = SqlXmlValue.TYPE_DOM_RESULT;
		return (DOMResult) value;
	}
	
	private SAXResult newSAXResult()
	{
		// The XmlSaxResult is later read back through its getInputStream.
		value = new XmlSaxResult();
		type = SqlXmlValue.TYPE_SAX_RESULT;
		return (SAXResult) value;
	}
	
	/**
	 * Prepares buffer as in the DOM path, then points a StAX writer at it through a UTF-8 writer;
	 * any failure from the output factory becomes an SQLException carrying only its message.
	 */
	private StAXResult newStAXResult() throws SQLException
	{
		if( buffer == null )
			buffer = new BinaryBuffer();
		else
		{
			try { buffer.truncate(); } catch (DrdaException e) { }
		}
		
		OutputStream os = buffer.getOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
		
		try
		{
			value = new StAXResult( XMLOutputFactory.newInstance().createXMLStreamWriter( writer ));
		}
		catch (Exception e)
		{
			throw new SQLException( e.getMessage() );
		}
		
		type = SqlXmlValue.TYPE_STAX_RESULT;
		return (StAXResult) value;
	}
}
