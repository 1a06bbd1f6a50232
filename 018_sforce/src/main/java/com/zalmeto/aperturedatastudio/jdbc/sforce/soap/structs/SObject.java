package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs;

import java.util.ArrayList;
import java.util.List;

/**
 * A record to create, update or upsert: its type, its id (null for a new record), the names of
 * the fields to clear, and the fields to set (NameValuePair or SoapParameter).
 */
public class SObject
{
   private final String type;
   private final String id;
   private final List<String> fieldsToNull = new ArrayList<>();
   private final List<Object> fields = new ArrayList<>();

   public SObject( String type, String id )
   {
      this.type = type;
      this.id = id;
   }

   public String getType()
   {
      return type;
   }

   public String getId()
   {
      return id;
   }

   public List<String> getFieldsToNull()
   {
      return fieldsToNull;
   }

   public List<Object> getFields()
   {
      return fields;
   }
}
