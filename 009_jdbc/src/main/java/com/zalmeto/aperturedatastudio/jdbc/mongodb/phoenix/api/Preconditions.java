/*
 * Checks conditions and throws error 201, through ExceptionFactory or ErrorFactory, with the given
 * message; a null message becomes empty.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;

public class Preconditions {

    public static void check(boolean cond) throws PhoenixException {
        require(cond, null);
    }

    public static void require(boolean cond, String message) throws PhoenixException {
        if (!cond) {
            if (message == null) message = "";
            throw ExceptionFactory.error(201, message);
        }
    }

    /**
     * Unchecked counterpart of require, built by ErrorFactory.runtimeError with the same code 201.
     */
    public static void requireRuntime(boolean cond, String message) {
        if (!cond) {
            if (message == null) message = "";
            throw ErrorFactory.runtimeError(201, message);
        }
    }
}
