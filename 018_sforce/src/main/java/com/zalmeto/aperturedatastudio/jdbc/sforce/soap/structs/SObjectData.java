package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs;

import java.util.ArrayList;
import java.util.List;

/**
 * The field values of a record, in document order.
 */
public class SObjectData
{
   private final List<Object> fields = new ArrayList<>();

   public List<Object> getFields()
   {
      return fields;
   }
}
