package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseMessages;

/**
 * The messages of the Db2 driver, including its DRDA message numbers (7000 and up).
 */
public class DB2LocalMessages extends BaseMessages
{
    public DB2LocalMessages()
    {
        super("DB2");
    }
}
