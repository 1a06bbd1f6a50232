package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractQueryRunner;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadataBase;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.SqlParams;

/**
 * Default version of the RightNow query runner. Every method of this class performs no action.
 */
public class RightNowDefaultAdapter  extends AbstractQueryRunner
{
    /**
     * Version identifier.
     */
    public static final int VERSION_ID = 18;

    /**
     * Never read in this class; it holds only the keyword text.
     */
    static private String revision = "$Revision$";

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractQueryRunner#getStatement()
     */
    @Override
    public TableMetadataBase getStatement()
    {
        // Always null, and setStatement stores nothing, so callers get null even after setting a
        // statement.
        return null;
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractQueryRunner#execute()
     */
    @Override
    public void execute() throws SchemaException
    {
        //Intentionally Left Blank
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractQueryRunner#isClosed()
     */
    @Override
    public boolean isClosed()
    {
        // Always false, even after close(), because close() changes no state.
        return false;
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractQueryRunner#initialize(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter, com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadataBase, java.lang.String, com.zalmeto.aperturedatastudio.rightnowcloud.sql.SqlParams)
     */
    @Override
    public void initialize(AbstractCloudAdapter connection, TableMetadataBase command, String className, SqlParams params) throws SchemaException
    {
        //Intentionally Left Blank
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractQueryRunner#close()
     */
    @Override
    public void close() throws SchemaException
    {
        //Intentionally Left Blank
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractQueryRunner#setStatement(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadataBase)
     */
    @Override
    public void setStatement(TableMetadataBase statement) throws SchemaException
    {
        //Intentionally Left Blank
    }

    /* (non-Javadoc)
     * @see com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractQueryRunner#setTable(com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter)
     */
    @Override
    public void setTable(AbstractCloudAdapter table) throws SchemaException
    {
        //Intentionally Left Blank        
    }
}
