package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * Maps the types of a statement's parameters.
 */
public abstract class TypeMapping
{
}
