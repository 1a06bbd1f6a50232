package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;

/** The second text column of an extended SHOW TABLES reply. */
public class SecondaryColumn extends StringColumn {
    public SecondaryColumn(HoneycombStatement s, BufferOptions options) {
        super(s, options, 4096);
    }
}
