/*
 * Plain holder for an XA transaction identifier: a format id plus global transaction id and branch
 * qualifier byte arrays. Values come from the three-argument constructor or from subclasses
 * through the protected fields, and the getters return the stored references.
 */
package com.zalmeto.aperturedatastudio.jdbcx.hive.base;

import javax.transaction.xa.Xid;

public class BaseXid implements Xid {

	private static String footprint = "$Revision$";

    protected int formatId;
    protected byte[] globalTransactionId;
    protected byte[] branchQualifier;

    public BaseXid() {
    }

    public BaseXid(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
        this.formatId = formatId;
        this.globalTransactionId = globalTransactionId;
        this.branchQualifier = branchQualifier;
    }

    @Override
    public int getFormatId() {
        return formatId;
    }

    @Override
    public byte[] getBranchQualifier() {
        return branchQualifier;
    }

    @Override
    public byte[] getGlobalTransactionId() {
        return globalTransactionId;
    }

}
