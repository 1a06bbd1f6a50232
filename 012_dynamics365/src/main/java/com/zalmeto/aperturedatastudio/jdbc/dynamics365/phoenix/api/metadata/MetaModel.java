package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** The packages of a connection's metadata. */
public interface MetaModel
{
    int getPackageCount();

    MetaPackage getPackage(int index);
}
