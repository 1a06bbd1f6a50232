package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/** The set of types a driver offers, as its factory hands it out. */
public abstract class TypeFactory<T extends TypeInfo> extends BaseType<T>
{
}
