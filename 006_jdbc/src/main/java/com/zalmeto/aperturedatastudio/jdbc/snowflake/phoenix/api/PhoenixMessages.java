package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

/**
 * Base of a driver's own message table: its codes are looked up in the driver's bundle, and those
 * it lacks in the shared CloudLocal bundle.
 */
public abstract class PhoenixMessages extends LocalizedMessages {
}
