package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This class is a factory which builds BaseConnection objects and the product-specific
 * objects they need. The BaseClassCreator used for this is chosen from the
 * DDTEK.includeFinalizers system property.
 */
public class ConnectionFactory
{
	/**
	 * Set once by the static initializer below; every connection built by createConnection uses
	 * it.
	 */
	public static BaseClassCreator creator = null;
	
	static
	{
		boolean createWrappers = true;
		
		// Only an explicit "false" for DDTEK.includeFinalizers selects the direct creator.
		String useFinalizers = readSystemProperty( "DDTEK.includeFinalizers" );
		// equalsIgnoreCase is false for null, so an unset or unreadable property, or any value
		// other than "false" in any case, keeps the wrapper creator.
		if ( "FALSE".equalsIgnoreCase( useFinalizers ) )
			createWrappers = false;

		if ( createWrappers )
			creator = new WrapperCreator();
		else
			creator = new DirectClassCreator();
	}

	private static String readSystemProperty( final String prop )
	{
		// Any failure while reading the property, including a SecurityException, yields null,
		// which the caller treats as the property not being set.
		try
		{
			// doPrivileged runs the read with this class's permissions, so callers without
			// permission to read properties do not stop it.
			return AccessController.doPrivileged
			(
				new PrivilegedAction<String>()
				{
					@Override
                    public String run() { return System.getProperty( prop ); }
				}
			);
		}
		catch (Throwable t) { return null; }
	}
	
	/**
	 * use the supplied Driver object to get the name of the Driver class on this client.
	 * Subtract the string "Driver" from the end of it.
	 *
	 * @param d an instance of the Driver class for the relevant JDBC product.
	 *
	 * @return a String containing the base name for this product.
	 */
	protected static String getDriverName(BaseDriver d)
	{
		// Get the class name of this driver on the client and strip the word "Driver" from
		// the end.
		String clientClassName = d.getClass().getName();
		// For a driver class "a.b.FooDriver" this gives "Foo".
		return extractClassName(clientClassName, "Driver");
	}

	/**
	 * this routine is the primary access routine for BaseConnection objects on the client.
	 * A Driver object is supplied from which the product identification is derived in
	 * order for the client-side connection to be constructed.
	 *
	 * @param d an instance of the Driver class for the relevant JDBC product.
	 *
	 * @return a partially created instance of the relevant BaseConnection class.
	 */
	protected static BaseConnection connect(BaseDriver d)
	{
		// Get the class name of this driver on the client and strip the word "Driver" from
		// the end.
		String productID = getDriverName(d);
		return createConnection( productID );
	}

	/**
	 * This method will return a new BaseConnection object for the supplied product ID.
	 * The ClientContext object for the BaseConnection object is created here.
	 * 
	 * @param productID the base name of the product.
	 * 
	 * @return a reference to the BaseConnection object.
	 */
	public static BaseConnection createConnection( String productID )
	{
		// The connection exists before its ClientContext is set. The context is null when
		// newConnectionImpl cannot load or create its class.
		BaseConnection connection = creator.createConnection();

		// Instantiate this ClientContext
		connection.clientContext = newConnectionImpl(productID);
		connection.productId = productID;
		return connection;
	}
	
	/**
	 * For productID "Foo" this loads com.zalmeto.aperturedatastudio.jdbc.foo.FooImplConnection.
	 * Any failure returns null instead of throwing.
	 */
	public static ClientContext newConnectionImpl(String productID)
	{
		try
		{
			// The class name is the productID followed by "ImplConnection"
			String innerClassName  = productID + "ImplConnection";
			// The class lives in the package named after the lower-cased productID.
			String outerClassName = productID.toLowerCase() + "." + innerClassName;
			// The resulting qualified name of the class is:
			String qualifiedInnerClassName = "com.zalmeto.aperturedatastudio.jdbc." + outerClassName;
			// Get a reference to the class with that name
			Class<?> cls = Class.forName(qualifiedInnerClassName);
			// This requires that the class have an accessible no-argument constructor.
			Object o = cls.newInstance();
			return (ClientContext)o;
		}
		catch (Exception ex)
		{
			// This also catches a loaded class that is not a ClientContext, because
			// ClassCastException is an Exception.
			return null;
		}
	}

	/**
	 * This method attempts to create a URLParser instance from the driver's name.  This allows
	 * different implementations of URLParser based on driver and vendor names.  If a specific
	 * vendor implementation is not found then the generic version is returned.
	 * @param productID the base name of the product
	 * @return the URL parser, or null if the specific class could not be instantiated
	 */
	public static BaseURLParser newUrlParser( String productID )
	{
		// Only a missing class falls back to the generic parser. A class that exists but cannot be
		// instantiated leaves null. A class of the wrong type lets ClassCastException reach the
		// caller.
		BaseURLParser urlp = null;
		try
		{
			// The class name is the productID followed by "URLParser"
			String innerClassName  = productID + "URLParser";
			// The class lives in the package named after the lower-cased productID.
			String outerClassName = productID.toLowerCase() + "." + innerClassName;
			// The resulting qualified name of the class is:
			String qualifiedInnerClassName = "com.zalmeto.aperturedatastudio.jdbc." + outerClassName;
			// Get a reference to the class with that name
			Class<?> cls = Class.forName(qualifiedInnerClassName);
			// This requires that the class have an accessible no-argument constructor.
			Object o = cls.newInstance();
			urlp = (BaseURLParser) o;
		}
		catch (ClassNotFoundException ex)
		{			
			urlp = new BaseURLParserConnectDrivers() ;			
		}
		catch (InstantiationException ex)
		{
		}
		catch (IllegalAccessException ex)
		{
		}

		return urlp;
	}

	/**
	 * this routine will return the last segment of the input class name,
	 * up to the last occurrence of the string 'stripString'.
	 *
	 * @param inString the input string containing the class name
	 * @param stripString the string to be stripped
	 *
	 * @return a new String containing the class name only, minus the qualifying text and the
	 *         stripString value.
	 */
	public static String extractClassName( String inString, String stripString )
	{
		// Keeps the text between the last '.' and the last stripString: "a.b.FooDriver" with
		// "Driver" gives "Foo". If stripString is absent, the end index is -1 and substring throws
		// StringIndexOutOfBoundsException.
		return inString.substring(inString.lastIndexOf('.')+1, inString.lastIndexOf(stripString));
	}

	public static boolean hasSunSql()
	{
		final String JAVA_SQL = "sun.sql";

		return "com.zalmeto.aperturedatastudio".indexOf(JAVA_SQL) != -1;
	}
	
	public static boolean lacksSunSql()
	{
		final String JAVA_SQL = "sun.sql";

		// Always the opposite of hasSunSql.
		return "com.zalmeto.aperturedatastudio".indexOf(JAVA_SQL) == -1;
	}

}
