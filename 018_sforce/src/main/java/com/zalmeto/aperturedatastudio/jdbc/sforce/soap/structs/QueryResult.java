package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs;

import java.util.ArrayList;
import java.util.List;

/**
 * One batch of a query: its records, the total size, and the locator for queryMore while not done.
 */
public class QueryResult
{
   private boolean done;
   private String queryLocator;
   private int size;
   private final List<SObjectData> records = new ArrayList<>();

   public boolean isDone()
   {
      return done;
   }

   public void setDone( boolean done )
   {
      this.done = done;
   }

   public String getQueryLocator()
   {
      return queryLocator;
   }

   public void setQueryLocator( String queryLocator )
   {
      this.queryLocator = queryLocator;
   }

   public int getSize()
   {
      return size;
   }

   public void setSize( int size )
   {
      this.size = size;
   }

   public List<SObjectData> getRecords()
   {
      return records;
   }
}
