package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs;

import java.util.List;

/**
 * A record read from a query or retrieve: its type, its id and its values (the fields).
 */
public class SObjectRecord extends SObjectData
{
   private String type;
   private String id;

   public List<Object> getValues()
   {
      return getFields();
   }

   public String getType()
   {
      return type;
   }

   public void setType( String type )
   {
      this.type = type;
   }

   public String getId()
   {
      return id;
   }

   public void setId( String id )
   {
      this.id = id;
   }
}
