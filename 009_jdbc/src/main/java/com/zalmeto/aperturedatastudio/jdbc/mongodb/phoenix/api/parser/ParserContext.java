/*
 * Contract for parser state. It covers reset, token matching, the current position, name
 * resolution and syntax errors returned as PhoenixException values, and parsing a statement for a
 * given ColumnTypeInfo into a DatabaseConnection.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.parser;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.DatabaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SessionCatalog;

public interface ParserContext {

    void reset();

    SessionCatalog getLexer();

    boolean matchesToken(int tokenType);

    PhoenixException resolveName(String name);

    int getPosition();

    PhoenixException getSyntaxError();

    DatabaseConnection parseStatement(ColumnTypeInfo columnTypeInfo);
}
