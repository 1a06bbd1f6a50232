package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * The Class ListNode.
 */
public class ListNode extends UnaryNode {
    
    static String footprint = "$Revision$";
/**
     * The provider.
     *
     */

    private ValueReader provider;

    /**
     * Node type 30. The provider is shared with copies, not duplicated.
     */
    public ListNode (QueryNode child, ValueReader provider) {
        super (30, child);
        this.provider = provider;
    }

    /** 
     * {@inheritDoc} 
     */

    @Override
	/**
     * Count leaves.
     *
     * @return 20
     */
    public int countLeaves() {
        // Fixed cost of 20, regardless of the child.
        return 20;
    }

    /**
     * Fetch values.
     *
     * @param dataAdapter the data adapter
     * @param type the SQL Type
     *
     * @return the object[]
     *
     * @throws SqlException the SQL exception
     */

    public Object[] fetchValues (AbstractDataAdapter dataAdapter, SqlTypes type)
    throws SqlException {
        // Values are read from the provider converted to the given type; fetchAll reads them as
        // stored.
        return provider.readValues (dataAdapter, type);
    }

    /**
     * Fetch all.
     *
     * @param dataAdapter the data adapter
     *
     * @return the object[]
     *
     * @throws SqlException the SQL exception
     */
    public Object[] fetchAll (AbstractDataAdapter dataAdapter)
    throws SqlException{
        return provider.readArray (dataAdapter);
    }

    /**
     * Accept
     *
     * @param v the query visitor instance.
     *
     * @throws SqlException the SQL exception
     */

    public void accept (QueryVisitor v) throws SqlException {
        v.visit (this);
    }

    /**
     * Copy. new instance with node data.
     */
    
    @Override
	public QueryNode copy() {
        return new ListNode (getChild().copy(), provider);
    }

    /**
     * Applies to data adapter
     *
     * @param adapter the data adapter
     *
     * @return true, if successful
     */

    @Override
	public boolean appliesTo (AbstractDataAdapter adapter) {
        // Applies when the provider gives no array or its first element is null. The array must
        // not be empty, because values[0] is read without a length check.
        Object[] values = fetchAll (adapter);
        if (values == null) return true;
        if (values[0] == null) return true;
        return false;
    }
   
    /**
     * Clone new instance with node data.
     *
     * @return copy of this node
     *
     * @throws CloneNotSupportedException the clone not supported exception
     */
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

}
