package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

/**
 * The type of the object a request reads or writes, as its request context reports it.
 */
public class ObjectType {
}
