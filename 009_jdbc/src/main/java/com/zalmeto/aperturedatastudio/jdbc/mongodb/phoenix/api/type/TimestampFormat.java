/*
 * Timestamp format choices: ISO, EPOCH, ODATA2 and ODATA4.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

public enum TimestampFormat {
    ISO,
    EPOCH,
    ODATA2,
    ODATA4
}
