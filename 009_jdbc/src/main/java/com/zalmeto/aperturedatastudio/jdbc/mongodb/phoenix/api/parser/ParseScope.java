/*
 * Contract for a named, aliased parse scope that links to other scopes and holds boolean options
 * by name.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.parser;

public interface ParseScope {

    String getName();

    String getAlias();

    void addRelation(ParseScope relation);

    void setOption(String name, boolean val);

    void removeRelation(ParseScope relation);
}
