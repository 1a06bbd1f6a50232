/*
 * The three categories AbstractQuery.getQueryType assigns to statement type codes.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

public enum QueryType {
    DQL,
    DML,
    DDL;
}
