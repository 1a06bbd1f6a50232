package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Builds native protocol bodies and response frames for the tests.
 */
final class Frames {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    Frames i(int v) {
        try { out.writeInt(v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    Frames s(int v) {
        try { out.writeShort(v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    Frames b(int... v) {
        for (int x : v) bytes.write(x);
        return this;
    }

    Frames raw(byte[] v) {
        bytes.write(v, 0, v.length);
        return this;
    }

    /** [string] */
    Frames str(String v) {
        byte[] d = v.getBytes(StandardCharsets.UTF_8);
        return s(d.length).raw(d);
    }

    /** [bytes], null for length -1 */
    Frames bytes(byte[] v) {
        return v == null ? i(-1) : i(v.length).raw(v);
    }

    Frames text(String v) {
        return bytes(v == null ? null : v.getBytes(StandardCharsets.UTF_8));
    }

    byte[] get() {
        return bytes.toByteArray();
    }

    /** A response frame of the given protocol version (2 to 4) around a body. */
    static byte[] frame(int version, int opcode, byte[] body) {
        Frames f = new Frames().b(0x80 | version, 0);
        if (version >= 3) f.s(0); else f.b(0);
        return f.b(opcode).i(body.length).raw(body).get();
    }

    static byte[] intValue(int v) {
        return new Frames().i(v).get();
    }
}
