package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

/**
 * Kind of an HTTP request a session sends; status handling is keyed by it.
 */
public enum RequestType
{
   LOGIN,
   SELECT,
   INSERT,
   UPDATE,
   DELETE,
   API;

   /** The request type of that name in any case, or null. */
   public static RequestType fromName(String name)
   {
      if (name != null)
         for (RequestType t : values())
            if (t.name().equalsIgnoreCase(name))
               return t;
      return null;
   }
}
