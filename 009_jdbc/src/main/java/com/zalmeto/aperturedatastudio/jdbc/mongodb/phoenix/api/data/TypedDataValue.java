package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

/** A value that holds its data as a Java object of type T. */
public interface TypedDataValue<T> {
    T getData();
}
