package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

/**
 * How a complex column holds its parts: a list, a map, or a structure (UDT).
 */
public enum CollectionKind
{
    LIST, MAP, UDT
}
