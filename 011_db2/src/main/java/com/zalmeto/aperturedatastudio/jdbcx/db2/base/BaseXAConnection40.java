package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

/** The XA connection the reflective class creator makes by name. */
public class BaseXAConnection40 extends XAConnectionImpl {
}
