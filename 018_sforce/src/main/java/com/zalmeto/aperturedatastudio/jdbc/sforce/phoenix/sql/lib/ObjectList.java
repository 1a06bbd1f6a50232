package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.sql.lib;

import java.util.LinkedList;

/**
 * A list of objects kept in insertion order.
 */
public class ObjectList extends LinkedList<Object>
{
   private static final long serialVersionUID = 1L;
}
