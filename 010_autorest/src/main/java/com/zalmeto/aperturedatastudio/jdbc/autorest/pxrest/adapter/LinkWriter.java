package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner.ScanSettings;

/**
 * A column that writes its definition back into a table's .rest object.
 */
public interface LinkWriter
{
    void writeTo(ObjectNode table, ScanSettings settings);
}
