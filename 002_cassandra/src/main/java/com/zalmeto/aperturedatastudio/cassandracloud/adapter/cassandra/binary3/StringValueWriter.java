/*
 * Appends a value decoded by the inherited getString to a StringBuilder; a shared instance is
 * built over a BigEndianIntReader.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.UuidBytesCodec;

public class StringValueWriter extends UuidBytesCodec {

    public static StringValueWriter instance = new StringValueWriter(new BigEndianIntReader());

    ByteReader context;

    StringValueWriter(ByteReader context) {
        super(context);
    }

    @Override
    public void appendValue(AbstractConnectionTask input, StringBuilder sb) {
        String s = getString(input);
        // A null string is written as the literal text null rather than left out.
        if (s == null) {
            sb.append("null");
        } else {
            sb.append(s);
        }
    }

}
