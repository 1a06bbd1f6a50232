/*
 * Renders a decimal column value as text in a StringBuilder, using the inherited getDecimal to
 * decode it; a shared instance is built over a BigEndianIntReader.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.VarintCodec;
import java.math.BigDecimal;

public class DecimalValueWriter extends VarintCodec {

    public static DecimalValueWriter instance = new DecimalValueWriter(new BigEndianIntReader());

    ByteReader context;

    DecimalValueWriter(ByteReader context) {
        super(context);
    }

    @Override
    public void appendValue(AbstractConnectionTask input, StringBuilder sb) {
        BigDecimal d = getDecimal(input);
        // A missing value is written as the literal text null rather than left out.
        if (d == null) {
            sb.append("null");
        } else {
            sb.append(d);
        }
    }

}
