package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;

/** One text column of a SHOW or DESCRIBE reply in the older row protocol. */
public class TextColumn extends StringColumn {
    public TextColumn(HoneycombStatement s, BufferOptions options, int defaultSize) {
        super(s, options, defaultSize);
    }
}
