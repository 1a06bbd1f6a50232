package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

/** A metadata element that keeps driver attributes in the "po" namespace of the meta file. */
public interface ODataAttributeHolder {
}
