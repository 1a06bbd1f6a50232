package com.zalmeto.aperturedatastudio.jdbc.informix;

import com.zalmeto.aperturedatastudio.jdbc.informix.base.BaseLocalMessages;

/**
 * The messages of the Informix driver (bundle InformixLocal), loaded by BaseMessages("Informix").
 */
public class InformixLocalMessages extends BaseLocalMessages {
}
