package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import java.util.HashMap;

/**
 * Bundle indexes by locale and bundle name.
 */
public class ResourceCache extends HashMap<Object, Object> {
}
