package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * The factory chosen when finalizers are not wanted: the plain wrappers of WrapperFactory.
 */
public class BaseWrapperFactory extends WrapperFactory {
}
