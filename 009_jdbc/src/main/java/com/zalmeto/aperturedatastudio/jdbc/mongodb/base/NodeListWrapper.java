package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ParseNodeList;

import java.sql.SQLException;

/** Items of a clause (0-based): all their nodes, their nodes without blanks, and replacing one. */
public interface NodeListWrapper {
    ParseNodeList getNodes(int item);

    ParseNodeList getValues(int item);

    void setValue(int item, String value, BaseExceptions exceptions) throws SQLException;
}
