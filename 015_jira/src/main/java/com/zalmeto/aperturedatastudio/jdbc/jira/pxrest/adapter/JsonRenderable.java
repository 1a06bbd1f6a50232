/*
 * Lets a metadata element add its JSON description to a shared object node, using scanner
 * settings.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.ScannerConfig;

interface JsonRenderable
{
  public void appendJson (ObjectNode result, ScannerConfig scannerSettings);
}
