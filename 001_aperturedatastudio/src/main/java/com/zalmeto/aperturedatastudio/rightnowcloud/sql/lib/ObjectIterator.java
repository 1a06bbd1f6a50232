package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

/**
 * Iterator over the elements of the engine's collections; nextInt gives the
 * next element of a collection of integers.
 */
public interface ObjectIterator {

    boolean hasNext();

    Object next();

    int nextInt();
}
