package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/**
 * Root of the driver's message-number classes: each subclass names its own range of codes.
 */
public class BaseLocalMessages {
}
