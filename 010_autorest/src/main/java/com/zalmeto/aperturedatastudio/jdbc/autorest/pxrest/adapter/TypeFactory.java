package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

/**
 * The data type factory of a REST driver.
 */
public enum TypeFactory
{
    DEFAULT
}
