package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.SizedBufferedReader;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilDebug;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * This class is an adapter between the public interface Clob and all different
 * implementations of an AbstractClob.
 * 
 * This object provides its own synchronization on the connection, or on itself
 * when there is no connection.
 */
public class NativeClobAdapter implements java.sql.Clob
{
	private static String footprint = "$Revision$";

	private AbstractClob nativeClob;
	private InputStream lastInputStream;
	private Reader lastReader;
	private Object lastOutput;
	private boolean pendingInit;
	BaseConnection connection;
	Object lock;
	BaseExceptions exceptions;

	/**
	 * Create an adapter for {@code nativeClob}.
	 * 
	 * @param nativeClob the AbstractClob implementation to adapt
	 * @param connection the connection used to create nativeClob
	 * @param exceptions the exc object used to create SQLExceptions
	 * 
	 * @throws SQLException if one occurs accessing nativeClob
	 */
	public NativeClobAdapter(AbstractClob nativeClob, BaseConnection connection,
		BaseExceptions exceptions) throws SQLException
	{
		this(nativeClob, connection, true, exceptions);
		this.connection = connection;
		if (connection != null)
			this.lock = connection;
		else
			this.lock = this;
	}

	/**
	 * With init false, a non-seekable Clob is made read-only here. With init true, that step waits
	 * for the first position call.
	 */
	public NativeClobAdapter(AbstractClob nativeClob, BaseConnection connection, boolean init,
		BaseExceptions exceptions) throws SQLException
	{
		UtilDebug.assertTrue("Must supply a native Clob implementation", nativeClob != null);
		UtilDebug.assertTrue("Must supply a BaseExceptions object", exceptions != null);
		this.nativeClob = nativeClob;
		this.pendingInit = init;
		this.exceptions = exceptions;
		this.connection = connection;
		// Locking on the connection when there is one serialises Clob work with other work on it;
		// without one the adapter locks itself.
		if (connection != null)
			this.lock = connection;
		else
			this.lock = this;
		lastInputStream = null;
		lastReader = null;
		lastOutput = null;
		// Must come after the fields above, because initNativeClob reads pendingInit and
		// exceptions.
		initNativeClob();
	}
	
	/**
	 * Removes every ClobWrapper layer and stops at the first object that is not one.
	 */
	public AbstractClob getNativeClob()
	{
		AbstractClob result = nativeClob;
		while (result instanceof ClobWrapper)
		{
			ClobWrapper clobWrapper = (ClobWrapper)result;
			result = clobWrapper.getWrapped();
		}
		return result;
	}

	/**
	 * Return the length of this Clob.
	 * 
	 * @see java.sql.Clob#length()
	 */
	@Override
    public long length( ) throws SQLException
	{
		long result = 0;

		// The Clob is unusable once nativeClob is null (freed or failed) or the connection has no
		// client context or its connectionState is 1.
		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}

			try
			{
				result = nativeClob.length( );
			}
			catch (SQLException e)
			{
				// On a connection failure the connection is marked failed and nativeClob cleared,
				// so every later call here fails with 6009. Other SQLExceptions pass through
				// unchanged.
				if ( connection != null && connection.isConnectionFailure(e) )
				{
					connection.markConnectionFailed((ErrorHandler) null);
					nativeClob = null;
					throw exceptions.createException(6150);
				}
				else
				{
					throw e;
				}
			}
		}

		return result;
	}

	/**
	 * Return a substring of the Clob.
	 * 
	 * @see java.sql.Clob#getSubString(long, int)
	 */
	@Override
    public String getSubString( long pos, int length ) throws SQLException
	{
		String result = null;
		
		// pos is one-based as in java.sql.Clob.
		if ( (pos <= 0) ||
				 (length < 0) )
		{
			throw exceptions.createException( 6069, new String[] {"Clob.getSubString"} );
		}

		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}

			// length() takes the same lock again; Java monitors are reentrant.
			long actualLength = length();
			
			// Ensure pos and pos + length are within bounds
			if ( (pos - 1) > actualLength )
			{
				throw exceptions.createException(6077);
			}
			// Clipped, not rejected. For a Clob of 10 chars, pos 8 and length 5 give 3 chars. pos
			// 11 gives an empty string.
			if ( (pos - 1) + length > actualLength )
			{
				// restrict length to the end of the Clob
				length = (int)(actualLength - (pos - 1));
			}

			// Allocate room for the characters
			char[] chars = new char[length]; 
			int charsRead = 0;
			
			try
			{
				charsRead = nativeClob.read(chars, 0, pos, length);
				// Only the characters actually read are kept.
				result = new String(chars, 0, charsRead);
			}
			catch (SQLException e)
			{
				if ( connection != null && connection.isConnectionFailure(e) )
				{
					connection.markConnectionFailed((ErrorHandler) null);
					nativeClob = null;
					throw exceptions.createException(6150);
				}
				else
				{
					throw e;
				}
			}
		}

		return result;
	}

	/**
	 * Return a stream containing the characters of the Clob.
	 * 
	 * @see java.sql.Clob#getCharacterStream()
	 */
	@Override
    public Reader getCharacterStream( ) throws SQLException
	{
		LobReader result = null;

		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}

			long clobLength = nativeClob.length();

			Reader clobReader = new ClobReader(this, nativeClob, exceptions );
			// Buffered only when non-empty, with the buffer sized to the Clob.
			if ( connection != null && connection.clientContext.bufferLobStreams() && clobLength > 0 )
				clobReader = new SizedBufferedReader(clobReader, clobLength);

			result = new LobReader(clobReader, clobLength, connection, exceptions);
			// Closes any reader opened earlier by this or openCharacterStream; one reader stays
			// open at a time.
			trackReader(result);
		}

		return result;
	}

	/**
	 * Return a stream containing the characters of the Clob. A LobReader is only
	 * put around the stream when the Clob is updatable.
	 * 
	 * @param closeClobOnClose whether closing the stream closes the Clob
	 */
	public Reader openCharacterStream(boolean closeClobOnClose) throws SQLException
	{
		Reader result = null;

		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}

			ClobReader clobReader = new ClobReader(this, nativeClob, exceptions );

			Reader preferredReader = clobReader;
			if ( connection != null && connection.clientContext.bufferLobStreams() )
			{
				// No length is fixed here, so the buffer is given no limit.
				preferredReader = new SizedBufferedReader(clobReader, Long.MAX_VALUE);
			}
			// Set on the inner ClobReader, which is what closes the Clob, not on the buffer around
			// it.
			clobReader.closeClobOnClose = closeClobOnClose;

			Reader clobStream = null;
			// Only an updatable Clob gets the length-checked LobReader.
			if (nativeClob.isUpdatable())
			{
				long clobLength = nativeClob.length();
				clobStream = new LobReader(preferredReader, clobLength, connection, exceptions);
			}
			else
			{
				clobStream = preferredReader;
			}
			trackReader(clobStream);
			result = clobStream;
		}

		return result;
	}

	
	/**
	 * Return a stream containing bytes representing ASCII chars of the Clob.
	 * 
	 * @see java.sql.Clob#getAsciiStream()
	 */
	@Override
    public InputStream getAsciiStream( ) throws SQLException
	{
		InputStream result = null;

		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}

			long clobLength = nativeClob.length();

			// An empty Clob gets an untracked empty stream, so an earlier ASCII stream stays open.
			// This also avoids BufferedInputStream with size 0, which throws.
			if (clobLength == 0)
				return new ByteArrayInputStream(new byte[0]);

			ClobInputStream clobInput = null;
			clobInput = new ClobInputStream(this, nativeClob, exceptions );
			InputStream preferredInputStream = clobInput;
			if ( connection != null && connection.clientContext.bufferLobStreams() )
			{
				// 5000 chars give a 5000-byte buffer; 1,000,000 give 131072. The value is never
				// above 131072, so the int cast cannot overflow.
				int bufferSize = (int) (clobLength < 131072L ? clobLength : 131072L); // Cap the size at 128K
				preferredInputStream = new BufferedInputStream(clobInput, bufferSize);
			}

			ClobStream clobStream = new ClobStream(preferredInputStream, clobLength, connection, exceptions);
			trackInputStream(clobStream);
			result = clobStream;
		}

		return result;
	}

	/**
	 * Return a stream containing bytes representing ASCII chars of the Clob.
	 * 
	 * @param closeClobOnClose whether closing the stream closes the Clob
	 * @return the stream, empty when the Clob is empty
	 * @throws SQLException
	 */
	public InputStream openAsciiStream( boolean closeClobOnClose ) throws SQLException
	{
		InputStream result = null;

		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}

			long clobLength = nativeClob.length();

			if (clobLength == 0)
				return new ByteArrayInputStream(new byte[0]);
			
			ClobInputStream clobInput = new ClobInputStream(this, nativeClob, exceptions );
			
			InputStream preferredInputStream = clobInput;
			if ( connection != null && connection.clientContext.bufferLobStreams() )
			{
				int bufferSize = (int) (clobLength < 131072L ? clobLength : 131072L); // Cap the size at 128K
				preferredInputStream = new BufferedInputStream(clobInput, bufferSize);
			}
			// Set on the inner stream, which is what closes the Clob.
			clobInput.closeClobOnClose = closeClobOnClose;
			
			ClobStream clobStream = new ClobStream(preferredInputStream, clobLength, connection, exceptions);
			trackInputStream(clobStream);
			result = clobStream;
		}

		return result;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Clob#position(java.lang.String, long)
	 */
	@Override
    public long position( String pattern, long start ) throws SQLException
	{
		long result = -1;

		if ( (pattern == null) ||
				   (start <= 0) )
		{
			throw exceptions.createException( 6069, new String[] {"Clob.position"} );
		}

		// Ensure start within bounds of Clob
		if (start > length()) 
		{
			throw exceptions.createException(6077);
		}
		
		// The first position call finishes initialisation deferred by the constructor, including
		// the read-only wrap of a non-seekable Clob.
		synchronized ( lock )
		{
			if ( pendingInit )
			{
				// finish the deferred initialization of the Clob
				pendingInit = false;
				initNativeClob();
			}
		}

		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}

			try
			{
				result = nativeClob.indexOf( pattern, start );
			}
			catch (SQLException e)
			{
				if ( connection != null && connection.isConnectionFailure(e) )
				{
					connection.markConnectionFailed((ErrorHandler) null);
					nativeClob = null;
					throw exceptions.createException(6150);
				}
				else
				{
					throw e;
				}
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Clob#position(java.sql.Clob, long)
	 */
	@Override
    public long position( Clob pattern, long start ) throws SQLException
	{
		long result = -1;

		if ( (pattern == null) ||
				 (start <= 0) )
		{
			throw exceptions.createException( 6069, new String[] {"Clob.position"} );
		}

		// Ensure start within bounds of Clob
		if (start > length()) 
		{
			throw exceptions.createException(6077);
		}
		
		synchronized ( lock )
		{
			if ( pendingInit )
			{
				// finish the deferred initialization of the Clob
				pendingInit = false;
				initNativeClob();
			}
		}

		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}

			// The whole pattern Clob is read into a String before searching.
			int length = (int)pattern.length();
			
			try
			{
				result = nativeClob.indexOf( pattern.getSubString(1, length), start );
			}
			catch (SQLException e)
			{
				if ( connection != null && connection.isConnectionFailure(e) )
				{
					connection.markConnectionFailed((ErrorHandler) null);
					nativeClob = null;
					throw exceptions.createException(6150);
				}
				else
				{
					throw e;
				}
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Clob#setAsciiStream(long)
	 */
	@Override
    public OutputStream setAsciiStream( long pos ) throws SQLException
	{
		OutputStream result = null;

		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}


			if ( pos <= 0 )
			{
				throw exceptions.createException( 6069, new String[] {"setAsciiStream"} );
			}
			
			// The stream gets the same lock, so its writes serialise with this adapter.
			result = new ClobOutputStream(this, nativeClob, pos, lock, exceptions);
			// Closes the OutputStream or Writer opened earlier; only one stays open at a time.
			trackOutput(result);
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Clob#setCharacterStream(long)
	 */
	@Override
    public Writer setCharacterStream( long pos ) throws SQLException
	{
		Writer result = null;

		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}


			if ( pos <= 0 )
			{
				throw exceptions.createException( 6069, new String[] {"setCharacterStream"} );
			}
			
			result = new ClobWriter(this, nativeClob, pos, lock, exceptions);
			trackOutput(result);
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Clob#setString(long, java.lang.String)
	 */
	@Override
    public int setString( long pos, String str ) throws SQLException
	{
		// str must not be null.
		return setString(pos, str, 0, str.length());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Clob#setString(long, java.lang.String, int, int)
	 */
	@Override
    public int setString( long pos, String str, int offset, int len ) throws SQLException
	{
		int numChars = 0;

		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}

			// Returns before the argument checks, so len 0 with a bad pos or offset is not
			// rejected.
			if (len == 0)
				return 0;

			if  ( (pos <= 0) ||
						(offset < 0) ||
						(offset + len > str.length()) )
			{
				throw exceptions.createException( 6069, new String[] {"setString"} );
			}
			
			char[] chars =str.toCharArray();

			try
			{
				numChars = nativeClob.write(pos, chars, offset, len);
			}
			catch (SQLException e)
			{
				if ( connection != null && connection.isConnectionFailure(e) )
				{
					connection.markConnectionFailed((ErrorHandler) null);
					nativeClob = null;
					throw exceptions.createException(6150);
				}
				else
				{
					throw e;
				}
			}
		}

		return numChars;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.sql.Clob#truncate(long)
	 */
	@Override
    public void truncate( long len ) throws SQLException
	{
		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}

			// Truncating to the current length is allowed. length() re-enters the lock.
			if (len < 0 || len > length())
			{
				throw exceptions.createException( 6069, new String[] {"truncate"} );
			}
			
			try
			{
				nativeClob.truncate(len);
			}
			catch (SQLException e)
			{
				if ( connection != null && connection.isConnectionFailure(e) )
				{
					connection.markConnectionFailed((ErrorHandler) null);
					nativeClob = null;
					throw exceptions.createException(6150);
				}
				else
				{
					throw e;
				}
			}
		}
	}

	/**
	 * Streams are closed before the native Clob. Clearing nativeClob makes later calls fail with
	 * 6009 and a second free skip the native close.
	 */
	private void close( ) throws SQLException
	{
		closeInputStream();
		closeReader();
		closeOutput();
		if ( nativeClob != null )
		{
			nativeClob.close();
			nativeClob = null;
		}
	}

	private boolean isOpen()
	{
		return (nativeClob != null);
	}
	
	private void initNativeClob() throws SQLException
	{
		// Chunking applies only for a positive hint; zero or negative leaves the Clob as is.
		int lengthHint = (int) nativeClob.getLengthHint();
		if (lengthHint > 0)
			nativeClob = new ChunkedClob(lengthHint, nativeClob, exceptions );
		// While init is pending, a non-seekable Clob is not yet made read-only.
		if (!pendingInit && !nativeClob.isSeekable())
		{
			// once initialization is done, a non-seekable Clob is made read-only
			nativeClob = new ReadOnlyClob(nativeClob, exceptions );
		}
	}
	
	/**
	 * Close a previous Reader if there is one and track a new one.
	 */
	private void trackReader(Reader reader)
	{
		closeReader();
		this.lastReader = reader;
	}
	
	/**
	 * Close a previous InputStream if there is one and track a new one.
	 */
	private void trackInputStream(InputStream input)
	{
		closeInputStream();
		this.lastInputStream = input;
	}
	
	/**
	 * Close the previous InputStream now that we're done with it.
	 */
	private void closeInputStream()
	{
		if (lastInputStream != null)
		{
			try
			{
				lastInputStream.close();
			}
			catch (IOException ex)
			{
				// Ignore failed cleanup
			}
			lastInputStream = null;
		}
	}

	/**
	 * Close the previous Reader now that we're done with it.
	 */
	private void closeReader()
	{
		if (lastReader != null)
		{
			try
			{
				lastReader.close();
			}
			catch (IOException ex)
			{
				// Ignore failed cleanup
			}
			lastReader = null;
		}
	}
	
	private void trackOutput(Object output)
	{
	    // close a previous OutputStream or Writer if there's one
		closeOutput();
		this.lastOutput = output;
	}
	
	private void closeOutput()
	{
		if (lastOutput != null)
		{
			try
			{
				if (lastOutput instanceof OutputStream)
					((OutputStream)lastOutput).close();
				else if (lastOutput instanceof Writer)
					((Writer)lastOutput).close();
				else
					UtilDebug.assertTrue("Invalid lastOutputStream object", false);
			}
			catch (IOException ex)
			{
				// Ignore failed cleanup
			}
			lastOutput = null;
		}
	}

	/* (non-Javadoc)
	 * @see java.sql.Clob#free()
	 */
	@Override
    public void free() throws SQLException {
		close();

	}
	
	/* (non-Javadoc)
	 * @see java.sql.Clob#getCharacterStream(long, long)
	 */
	@Override
    public java.io.Reader getCharacterStream(long pos, long len) throws SQLException {
		LobReader result = null;
		
		if ( (pos <= 0) ||
				 (len < 0) )
		{
			throw exceptions.createException( 6069, new String[] {"Clob.getCharacterStream"} );
		}

		synchronized ( lock )
		{
			// Check that the Clob is still valid:
			if ( ( nativeClob == null ) ||
					 ((connection != null) &&
						( ( connection.clientContext == null ) ||
						   ( connection.clientContext.connectionState == 1) ) ) )
			{
				throw exceptions.createException( 6009 );
			}

			// Ensure pos and pos + length are within bounds
			long actualLength = nativeClob.length();
			// Unlike getSubString, a range past the end is rejected, not clipped. For 10 chars,
			// pos 8 and len 5 reach 12 and fail with 6069.
			if ( (pos - 1) > actualLength )
			{
				throw exceptions.createException(6077);
			}
			if ( (pos - 1) + len > actualLength )
			{
				throw exceptions.createException(6069, new String[] {"Clob.getCharacterStream"});
			}

			ClobReader clobReader = new ClobReader(this, nativeClob, pos, len, exceptions);
			Reader preferredReader = clobReader;
			if ( connection != null && connection.clientContext.bufferLobStreams() )
			{
				// The buffer is sized to the requested range, not the whole Clob.
				preferredReader = new SizedBufferedReader(clobReader, len);
			}
			result = new LobReader(preferredReader, len, connection, exceptions);
			trackReader(result);
		}

		return result;
	}

} // End NativeClobAdapter Class
