/*
 * Three small integer constants, ONE to THREE, inherited by SqlTypeCodes.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

public interface SqlTypeGroups
{
	int ONE = 1;
    int TWO = 2;
	int THREE = 3;
}
