/*
 * Creates connections and URL parsers from a driver short name. The short name is cut from a
 * driver class name ending in Driver. It is then lower-cased into a package name and joined with a
 * class suffix to load the implementation by reflection. The static block chooses the wrapper
 * factory once, when the class loads, from a system property. openConnection then uses that
 * factory to create the connection object before attaching the loaded implementation.
 */
package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * <p>
 *  ConnectionFactory class
 * </p>
 *
 */
public class ConnectionFactory {

  /**
   * Set once by the static block; openConnection and the wrapper creation depend on it.
   */
  public static BaseClassCreator creator = null;

  static {
    boolean flag = true;

    String include = getSystemProperty("DDTEK.includeFinalizers");
    // Only the value FALSE, in any letter case, selects the base factory. A missing or different
    // value keeps DefaultWrapperFactory.
    if ("FALSE".equalsIgnoreCase(include)) {
      flag = false;
    }

    if (flag){
      creator  = new DefaultWrapperFactory();
    }
    else {
      creator = new BaseWrapperFactory();
    }
  }

  private static String getSystemProperty(final String key) {
    try {
      // Reads the property inside a privileged action. Any Throwable, including a denied read,
      // returns null, which the static block treats as not FALSE.
      return AccessController.doPrivileged(new PrivilegedAction<String>() {
        public String run() {
          return System.getProperty(key);
        }
      });
    }
    catch (Throwable t) {
      return null;
    }
  }

  protected static String getDriverShortName(
    BaseDriver theDriver) {
    // Cuts out the text between the last dot and the last Driver; for example, a.b.FooDriver gives
    // Foo.
    return extractName(theDriver.getClass().getName(), "Driver");
  }

  protected static BaseConnection createConnection(
    BaseDriver theDriver) {
    return openConnection(getDriverShortName(theDriver));
  }

  public static BaseConnection openConnection(
    String connClassName) {
    // The factory creates the connection object. A failure to load the implementation is rethrown
    // as an unchecked exception with the class name in the message.
    BaseConnection conn = creator.newConnection();
    try {
      conn.implConnection = loadImplConnection(connClassName);
    } catch (Exception e) {
      throw new IllegalStateException("Cannot create implementation connection for " + connClassName, e);
    }
    conn.driverName = connClassName;
    return conn;
  }

  /**
   * Method createImplConnection.
   * @param connClassName the string name of the jdbc driver
   * @return ImplConnection
   */
  public static ImplConnection createImplConnection(String connClassName) {
    try {
      // From "Foo" this loads "com.zalmeto.aperturedatastudio.jdbc.foo.FooImplConnection". Any
      // failure to load or build it yields null.
      return loadImplConnection(connClassName);
    } catch (Exception e) {
      return null;
    }
  }

  private static ImplConnection loadImplConnection(String connClassName) throws Exception {
    // newInstance needs an accessible no-argument constructor on the named class.
    return (ImplConnection)Class.forName("com.zalmeto.aperturedatastudio.jdbc." + connClassName.toLowerCase() + '.' + connClassName + "ImplConnection").newInstance();
  }
  /**
   * Method createUrlParser.
   * @param connClassName the string name of the jdbc driver
   * @return BaseURLParser
   */
  public static BaseURLParser createUrlParser(String connClassName)
  {
	  BaseURLParser urlParser = null;
	  try {
		  // Uses the same naming rule with the URLParser suffix. Only a missing class falls back
		  // to BaseURLParserConnectDrivers; instantiation or access failures return null.
		  urlParser = (BaseURLParser)Class.forName("com.zalmeto.aperturedatastudio.jdbc." + connClassName.toLowerCase() + '.' + connClassName + "URLParser").newInstance();
	  }
	  catch (java.lang.ClassNotFoundException ex) { urlParser = new BaseURLParserConnectDrivers(); }
	  catch (java.lang.InstantiationException ex) { }
	  catch (java.lang.IllegalAccessException ex) { }
	  return urlParser;
   }

  public static String extractName(String fullClassName,
    String suffixStr) {
    // If the suffix is absent, lastIndexOf returns -1 and substring throws
    // StringIndexOutOfBoundsException.
    return fullClassName.substring(
      fullClassName
        .lastIndexOf('.') + 1,
      fullClassName
        .lastIndexOf(suffixStr));
  }

  public static boolean containsSunSql() {
    final String fullClassName = "com.zalmeto.aperturedatastudio";
    return fullClassName.indexOf("sun.sql") != -1;
  }

  public static boolean notContainsSunSql() {
    final String fullClassName = "com.zalmeto.aperturedatastudio";
    return fullClassName.indexOf("sun.sql") == -1;
  }

}
