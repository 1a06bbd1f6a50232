/*
 * Keeps native metadata objects in the inherited store and decides which concrete object class to
 * create for it. Both create methods check whether the adapter's factory is a ZephyrDriver and
 * return a ZephyrNativeMetaObject in that case, otherwise a plain NativeMetaObject. Removal
 * updates the inherited objectsByKey map and objects collection together so the two views stay in
 * step.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObjectStore;

import java.util.Iterator;
import java.util.Map;

/**
 * Registry of native metadata objects.
 */
public class MetaObjectRegistry extends MetaObjectStore {

  protected final DriverApiBase factory;

  public MetaObjectRegistry(AbstractNativeAdapter nativeAdapter) {
    super(nativeAdapter);
    // The factory is read once from the adapter at construction, so the driver-type checks in the
    // create methods always test that value.
    this.factory = nativeAdapter.getFactory();
  }

  /**
   * Create top level metadata object (eg. catalog)
   */
  @Override
  public NativeMetaObject createNativeMetaObject() {

    if( factory instanceof com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ZephyrDriver ) {
      return new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ZephyrNativeMetaObject(this);
    }

    return new NativeMetaObject(this);
  }

  /**
   * @return factory
   */
  public DriverApiBase getFactory() {
    return this.factory;
  }

  /**
   * Removes a metadata object by its exact key.
   */
  public Object removeMetaObject(String key) {
    return removeMetaObject(key, false);
  }

  /**
   * Removes a metadata object by key, optionally ignoring case.
   */
  public Object removeMetaObject(String key, boolean caseInsensitive) {

    // Stays null when no key matches, and that null is what the caller gets back; the objects
    // collection is only touched once a match was found.
    MetaObject removed = null;

    if (!caseInsensitive) {
      removed = objectsByKey.get(key);
      objectsByKey.remove(key);
    }
    else {

      // Case-insensitive removal scans the entries and stops at the first key that matches, so
      // with keys Orders and ORDERS a call with orders removes only whichever the map's iteration
      // reaches first.
      Iterator<Map.Entry<String, MetaObject>> myIter = objectsByKey.entrySet().iterator();

      while(removed == null && myIter.hasNext()) {

        Map.Entry<String, MetaObject> listEntry = myIter.next();

        if (listEntry.getKey().equalsIgnoreCase(key)) {
          removed = listEntry.getValue();
          myIter.remove();
        }
      }
    }

    if (removed != null) {
      objects.remove(removed);
    }

    return removed;
  }

  public boolean existsIgnoreCase(String key) {

    boolean found = false;

    // Linear scan of every key, stopping at the first case-insensitive match; cost grows with the
    // number of stored objects.
    for (String objKey : objectsByKey.keySet()) {
      if (objKey.equalsIgnoreCase(key)) {
        found = true;
        break;
      }
    }

    return found;
  }

  /* Always creates a native metadata object; parent and field are not used */
  @Override
  public MetaObject createNativeMetaObject(MetaObject parent, com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractMetaField field) {

    // The parent and field arguments play no part in the choice; the new object receives only this
    // registry.
    if( factory instanceof com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ZephyrDriver ) {
      return new com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ZephyrNativeMetaObject(this);
    }

    return new NativeMetaObject(this);
  }

}
