/*
 * Deprecated abstract base class that declares no members and has no behaviour.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

@Deprecated
public abstract class AbstractPhoenixBase {
}
