/*
 * Builds table objects for a catalog and removes named objects from it. Each table-making call,
 * including the default one, yields a Table when the driver taken from the parent adapter is a
 * ZephyrDialect, and a NativeTable otherwise. Removal works on both the name map and the object
 * collection, so a removed object is gone from both.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.Table;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.ZephyrDialect;

import java.util.Iterator;
import java.util.Map;

public class NativeCatalog extends MetaPackage
{
   /**
    * Set once from the parent adapter; its class decides which table type the create methods
    * return.
    */
   protected final AbstractDriver factory;
    

   public NativeCatalog(NativeMetadataAdapter parent)
   {
      super(parent);
      
      this.factory = parent.getFactory();
   }
            
   public NativeTable createTable()
   {
		if (factory instanceof ZephyrDialect)
			return new Table(this);
		else
			return new NativeTable(this);
   }

   public AbstractDriver getFactory() { return factory;  }

   
	public Object removeObject(String name)
	{
		return removeObjectMatching(name, false);
	}
	
	/**
	 * An exact name uses the map lookup; ignoreCase scans the keys and removes only the first
	 * match. The object is also dropped from objects so the two collections stay in step.
	 */
	public Object removeObjectMatching(String name, boolean ignoreCase)
	{
		MetaObject tbl = null;
		
		if (!ignoreCase)
		{
			// A missing name gives null here, and the objects collection is then left untouched.
			tbl = objectsByName.get(name);
			objectsByName.remove(name);
		}
		else
		{
			Iterator<Map.Entry<String,MetaObject>> iter = objectsByName.entrySet().iterator();
			// The loop stops at the first hit, so with keys "Orders" and "ORDERS" a call for
			// "orders" removes only whichever the map yields first.
			while (tbl == null && iter.hasNext())
			{
				Map.Entry<String,MetaObject> entry = iter.next();
				if (entry.getKey().equalsIgnoreCase(name))
				{
					tbl = entry.getValue();
					// Removing through the iterator is what lets the map shrink while it is being
					// walked.
					iter.remove();
				}
			}		
		}
		
		if (tbl != null) objects.remove(tbl);
		return tbl;
	}
	
	public boolean hasObjectIgnoreCase(String name)
	{
		// Linear scan over all keys, since the map itself matches names exactly.
		for (String key : objectsByName.keySet())
		{
			if (key.equalsIgnoreCase(name)) return true;
		}
		return false;
	}
	
	@Override
	public MetaObject createObject(MetaObject owner, MetaNode factory)
	{
		// The "factory" parameter shadows the field, hence this.factory; the owner and factory
		// arguments do not affect the result.
		if (this.factory instanceof ZephyrDialect)
			return new Table(this);
		else
			return new NativeTable(this);
	}
	
	@Override
	public MetaObject createDefaultObject()
	{
		return createTable();
	}
}
