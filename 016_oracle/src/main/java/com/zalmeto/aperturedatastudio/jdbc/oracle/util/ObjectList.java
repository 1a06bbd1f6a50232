package com.zalmeto.aperturedatastudio.jdbc.oracle.util;

import java.util.Vector;

/**
 * An untyped growable list (elementAt, addElement, setSize, size); callers cast what they get.
 */
public class ObjectList extends Vector<Object> {

    private static final long serialVersionUID = 1L;
}
