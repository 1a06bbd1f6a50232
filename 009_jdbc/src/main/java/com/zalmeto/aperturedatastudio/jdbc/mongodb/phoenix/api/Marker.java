/*
 * Declares no methods; implementing it adds a type and no behaviour.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

public abstract interface Marker
{
}
