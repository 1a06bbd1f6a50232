package com.zalmeto.aperturedatastudio.rightnowcloud.resources;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.BundleList;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ResourceCache;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The ResourceManager is used to get string resources from ResourceBundles.
 * <p>
 * In order to use this class, first get the bundle index for the bundle in question;
 * next use this index to retrieve the string.
 *
 */
public final class ResourceManager {
  /**
   * Every static field below except the constants is read and written only while holding lock, so
   * the locale, the index cache and the bundle list change together.
   */
  static String revision =   "$" + "Revision" + "$";

  private static final Object lock = new Object();
  private static Locale locale = Locale.getDefault();
  private static ResourceCache bundleIndexCache = new ResourceCache();
  private static BundleList bundleList = new BundleList();
  
  private static final String resourcePath = "com/zalmeto/aperturedatastudio/rightnowcloud/resources/";

  // ResourceBundle.getBundle(String, Locale, ClassLoader), or null if it is not available
  private static final Method getBundleMethod = findGetBundleMethod();

  private ResourceManager() {
    super();
  }

  /**
   * Gets the locale in which this class is currently operating.
   * <p>
   * @return the Locale that this class is currently operating in
   */
  public static Locale getLocale() {
    synchronized (lock) {
      return locale;
    }
  }
  
  /**
   * Sets the locale in which this ResourceManager currently operates.
   * <p>
   * NOTE: You do not have to call this in order to set the locale to the default.
   * That is done in this class's static initializer.  This is only here to allow
   * a change of locale.
   * <p>
   * @param localeIn - the Locale to set this manager
   */
  public static void setLocale(Locale localeIn) throws IllegalArgumentException {
    synchronized (lock) {
      if (localeIn == null) throw new IllegalArgumentException("null locale");
      locale = localeIn;
    }
  }

  /**
   * Retrieves the bundle index for a given resource bundle name.
   * The bundle index can only be retrieved for resource bundles whose base path
   * is on the resourcePath.
   * <p>
   * NOTE: this process is thread safe.
   * <p>
   * @param baseName - the base name for the resource bundle.  This is the
   *                    resource bundle name minus country code, and extension.
   * @param classLoader - indicates the classloader to use
   *                      (if <B>null</B>, will use default).
   * @return the bundle index to pass to {@link #getString} or -1
   * if the bundle could not be provided.
   */
  public static int getBundleIndex(String baseName, ClassLoader classLoader) {
    // Only names under resourcePath can be resolved; baseName is appended without a separator.
    String bundleName = resourcePath + baseName;
    Integer bundleIndex = null;
    
    synchronized (lock) {
      // create key to index into index cache
      String key = locale.toString() + bundleName;
      bundleIndex = (Integer) bundleIndexCache.get(key);
      
      // are we already cached?
      if (bundleIndex == null) {
        try {
          ResourceBundle _bundle = loadBundle(bundleName, locale, classLoader);

          // update bundleIndex for subsequent retrievals
          bundleList.add(_bundle);
          // Bundles are only ever appended, never removed, so an index handed out stays valid for
          // the life of the class even after setLocale.
          bundleIndex = new Integer(bundleList.size() - 1);
        
          bundleIndexCache.put(key, bundleIndex);
        }
        catch (Exception e) {
          // the bundle could not be loaded; -1 is returned
        }
      }
    }
    return (bundleIndex == null) ? -1 : bundleIndex.intValue();
  }

  /**
   * Gets the string identified by <I>key</I> from the resource bundle referenced by
   * <I>bundleIndex</I>.
   * <p>
   * NOTE: this process is thread safe.
   * <p>
   * @param bundleIndex - the bundle index indicating the ResourceBundle from which to retrieve
   *                     the string
   * @param key - the key that identifies the string
   * @return the string identified by the key
   */
  public static String getString(int bundleIndex, String key) {
    ResourceBundle _bundle = null;
    String result = null;
    synchronized(lock) {
      // Out-of-range indexes, including -1 from a failed getBundleIndex, and a null key give a
      // null result instead of an exception.
      if ((bundleIndex >= 0) && (bundleIndex < bundleList.size()) && (key != null)) {
        _bundle = (ResourceBundle) bundleList.get(bundleIndex);
      }
    }
    
    if (_bundle == null) {
      result = null;
    }
    else {
      // The lookup runs outside the lock; a missing key returns null rather than throwing.
      try {
        result = _bundle.getString(key);
      }
      catch (Exception e) {
        result = null;
      }
    }
    return result;
  }

  private static Method findGetBundleMethod() {
    Class c = ResourceBundle.class;
    Class[] parms = new Class[] {String.class, Locale.class, ClassLoader.class};
    try {
      return c.getMethod("getBundle", parms);
    }
    catch (Exception ignore) {}

    return null;
  }

  /**
   * Loads a resource bundle, using the given class loader when one is supplied.
   */
  public static ResourceBundle loadBundle(String baseName, Locale localeIn, ClassLoader classLoader) throws NullPointerException, MissingResourceException {
    if (classLoader == null) return ResourceBundle.getBundle(baseName, localeIn);
    // With no class loader, or no three-argument getBundle found, the default-loader form is used.
    if (getBundleMethod == null) return ResourceBundle.getBundle(baseName, localeIn);
    try {
      return (ResourceBundle) (getBundleMethod.invoke(null, new Object[] {baseName, localeIn, classLoader}));
    }
    catch (Exception ignore) {}
    return ResourceBundle.getBundle(baseName, localeIn);
  }

}
