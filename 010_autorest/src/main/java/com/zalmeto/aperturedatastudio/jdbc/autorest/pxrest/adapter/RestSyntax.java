package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

/**
 * How a configuration's endpoints take their parameters ("#syntax").
 */
public enum RestSyntax
{
    RESTY
}
