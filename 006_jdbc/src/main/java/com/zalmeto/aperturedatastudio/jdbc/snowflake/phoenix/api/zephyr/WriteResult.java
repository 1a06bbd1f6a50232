/*
 * Holds a single flag, filled from the handler's RequestBody by the insert and update paths.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Tag;

public class WriteResult implements Tag {
    public boolean updated = false;

    public WriteResult() {
    }
}
