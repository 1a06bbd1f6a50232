package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaDetector;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.MetaObjectRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.Schema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolTable;

import java.util.ArrayList;

/**
 * Registry of MongoDBMetaObject tables for one schema. It is created as a non-default package.
 */
class MongoDBMetaPackage extends MetaObjectRegistry
{
	private Schema schemaMapping;
	
    /**
     * Instantiates a new mongo db meta package.
     *
     * @param adapter the adapter
     */
    protected MongoDBMetaPackage(AbstractNativeAdapter adapter)
    {
        super(adapter);
        setDefault(false);
    }

	@Override
	public MongoDBMetaObject createNativeMetaObject()
	{
		return new MongoDBMetaObject(this);
	}

	/**
	 * Initialize the metadata for the destination database
	 * from schemaTool definitions.
	 * 
	 * @param schema the schemaTool schema mapping
	 */
	void initializeFromServerDefinition(Schema schema)
	{
		this.setName(schema.getName());
		this.schemaMapping= schema;
		ArrayList<SchemaToolTable> tables= schema.getTables();
		// Every schemaTool table becomes a metaobject, unlike the SchemaInfo path, which keeps
		// only selected tables.
		int len= tables.size();
		ArrayList<MongoDBMetaObject> tablelst= new ArrayList<MongoDBMetaObject>(len);
		MongoDBMetaObject cqtb;
		for(int i= 0; i < len; i++) {
			SchemaToolTable stbl= tables.get(i);
			cqtb= new MongoDBMetaObject(this);
            cqtb.initializeFromServerDefinition(stbl);
			tablelst.add(cqtb);
		}
		// Tables are registered in one batch after all of them are initialized.
		this.addMetaObjects(tablelst);
	}

	/**
	 * Initialize the metadata for the destination database
	 * from the selected table definitions.
	 * 
	 * @param schemaInfo a collection of table definitions
	 * @param scanner utility class that discovers field subtypes
	 * 
	 */
	void initializeFromServerDefinition(SchemaInfo schemaInfo, MongoDBScanner scanner)
	{
		this.setName(schemaInfo.getName());
		// The cast selects the SchemaDetector overload of getTables; the argument itself is null.
		ArrayList stlst= schemaInfo.getTables((SchemaDetector)null);
		int len= stlst.size();
		ArrayList<MongoDBMetaObject> tablelst= new ArrayList<MongoDBMetaObject>(len);
		MongoDBMetaObject cqtb;
		TableInfo stbl;
		for(int i= 0; i < len; i++) {
			stbl= (TableInfo)stlst.get(i);
			// Unselected tables are skipped, so the registry can end up empty.
			if( stbl.isLocked() ) {
				cqtb= new MongoDBMetaObject(this);
	            cqtb.initializeFromServerDefinition(stbl, scanner);
				tablelst.add(cqtb);
			}
		}
		this.addMetaObjects(tablelst);
	}

	public String getMappedName()
    {
    	if(schemaMapping!=null&&schemaMapping.getMappedName()!=null)
    	{
			return schemaMapping.getMappedName();
    	}
		return name;
    }
	
	public boolean isVisible()
    {
		// A package without a schema mapping is visible.
		return schemaMapping == null || schemaMapping.isVisible();
	}
}
