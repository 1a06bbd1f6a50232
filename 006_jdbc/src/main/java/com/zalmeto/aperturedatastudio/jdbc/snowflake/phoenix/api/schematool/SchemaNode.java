/*
 * Base for named schema objects that keeps a native name alongside a mapped name derived from it,
 * optionally upper-cased, truncated past 128 characters and normalized. useNativeName selects
 * which of the two getName, toString and ordering use. It also holds display and capability flags,
 * defaulted in the constructor and copied by copyFrom, and a node kind tested against KIND_ONE and
 * KIND_TWO.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.BaseMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.IdentifierTruncator;

public abstract class SchemaNode extends BaseMetadata implements Comparable
{
   static String footprint = "$Revision$";


   /** Native name of the node. See also mappedName. */
   protected String nativeName;

   /**
    * Mapped name of the node, possibly upper-cased or truncated from the native name. See also nativeName
    */
   protected String mappedName;
   /**
    * Set true by the constructor only for a non-null native name; a node built with a null name
    * reports mappedName, which is then null as well.
    */
   protected boolean useNativeName;

   public boolean sortable;
   public boolean filterable;
   public boolean editable;
   /**
    * exportable and isInternal start false; the constructor sets the other flags true.
    */
   public boolean exportable = false;
   public boolean isVisible;   
   public boolean isInternal;
   
   /** Kind of this node instance. */
   protected int nodeKind;

   public static final int KIND_DEFAULT = 0;
   public static final int KIND_ONE = 1;
   public static final int KIND_TWO = 2;

   public static final String MAPPED_NAME_ATTR = "mappedName";
   public static final String NATIVE_NAME_ATTR = "nativeName";
   public static final String SIMPLE_NAME_ATTR = "simpleName";
   public static final String VISIBLE_ATTR = "visible";
   public static final String INTERNAL_ATTR = "internal";
   public static final String NATIVE_TYPE = "NATIVE";
   public static final String USER_DEFINED_TYPE = "USER_DEFINED";
   public static final String MAPPED_SQL_TYPE_ATTR = "mappedSqlType";
   public static final String MAPPED_LENGTH_ATTR = "mappedLength";
   public static final String MAPPED_NATIVE_TYPE_NAME_ATTR = "mappedNativeTypeName";
   public static final String NORMAL_BASE_ATTR = "normalBase";

   public static final String TRUE_STR = "true";
   public static final String FALSE_STR = "false";

   /** Indicates whether to upper-case the default mapped name. */
   protected boolean upperCaseNames;

   public SchemaNode(String nativeName, boolean uppercase)
   {
      this.nativeName = nativeName;
      upperCaseNames = uppercase;

      if (null != nativeName)
      {
         NameNormalizer.normalize(this.nativeName);
         // When requested, the mapped name is upper-cased before normalizing, so native orderId
         // maps from ORDERID.
         if (upperCaseNames)
            mappedName = NameNormalizer.normalize(nativeName.toUpperCase());
         else
            mappedName = NameNormalizer.normalize(nativeName);
         
         useNativeName = true;
      }
      
      isVisible = true;
      editable = true;
      filterable = true;
      sortable = true;
   }

   public void setUseNativeName(boolean useNativeName)
   {
      this.useNativeName = useNativeName;
   }


   public String getNativeName()
   {
      return nativeName;
   }
   
   public void setNativeName(String nativeName, boolean resetMappedName)
   {
      this.nativeName = nativeName;
      // Without resetMappedName the mapped name keeps its old value; with it, the name is derived
      // again through setMappedName, including upper-casing and truncation.
      if (resetMappedName)
         if (upperCaseNames)
            setMappedName(nativeName.toUpperCase());
         else
            setMappedName(nativeName);
   }

   public String getMappedName()
   {
      return mappedName;
   }

   public void setMappedName(String mappedName)
   {
      // Names longer than 128 characters are truncated by IdentifierTruncator before normalizing;
      // a null name goes straight to normalize.
      if (null != mappedName && mappedName.length() > 128)
      {
         mappedName = IdentifierTruncator.truncate(mappedName);
      }
      this.mappedName = NameNormalizer.normalize(mappedName);
   }

   public void applyMappedName(String base, AbstractPhoenixAdapter existingNames)
   {
      // The base version ignores existingNames and maps straight to base.
      setMappedName(base);
   }

   
   /**
    * @return the node's name, as defined by useNativeName
    */
   @Override
   public String getName()
   {
      return useNativeName? nativeName: mappedName;
   }


   public void setVisible(boolean isVisible)
   {
      this.isVisible = isVisible;
   }

   public boolean isVisible()
   {
      return isVisible;
   }
   

   /**
    * Set the kind of this node instance.
    * @param kind
    */
   public void setNodeKind(int kind)
   {
      this.nodeKind = kind;
   }
   
   public boolean isKindOne()
   {
      return this.nodeKind == KIND_ONE;
   }
   
   public boolean isKindTwo()
   {
      return this.nodeKind == KIND_TWO;
   }

   public void setIsInternal(boolean isInternal)
   {
      this.isInternal = isInternal;
   }
 
   public boolean isInternal()
   {
      return isInternal;
   }
   
   protected void copyFrom(final SchemaNode other)
   {
      // Copies the mapped name and flags only; nativeName, useNativeName and upperCaseNames keep
      // their current values.
      this.mappedName = other.mappedName;
      this.sortable = other.sortable;
      this.filterable = other.filterable;
      this.editable = other.editable;
      this.isVisible = other.isVisible;
      this.isInternal = other.isInternal;
      this.exportable = other.exportable;
      this.nodeKind = other.nodeKind;
   }

   @Override
   public String toString()
   {
     return useNativeName? nativeName: mappedName;
   }

   public int compareByName(SchemaNode other)
   {
      // The name used is chosen by this node's useNativeName; the other node's setting is not
      // consulted.
      if(useNativeName)
         return nativeName.compareTo(other.getNativeName());
      return mappedName.compareTo(other.getMappedName());
   }

   @Override
   public int compareTo(Object other)
   {
      // Throws ClassCastException when other is not a SchemaNode.
      return compareByName((SchemaNode) other);
   }
}
