package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.ResultReaderFactory;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.Connection;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Value codecs of protocol v3/v4, read from frame bytes.
 */
class CodecTest {
    static final CassandraConnectionProperties PROPS =
            new CassandraConnectionProperties("servername=localhost", new CassandraError(Logger.getLogger("test")));
    static final TypeRegistry V4 = new TypeRegistry(4, PROPS);

    /** A v4 reader positioned at the start of the given bytes. */
    static FrameReader task(byte[] data) throws Exception {
        Socket s = new Socket() {
            public InputStream getInputStream() { return new ByteArrayInputStream(data); }
            public OutputStream getOutputStream() { return OutputStream.nullOutputStream(); }
        };
        return new FrameReader(new Connection(s, 4, new CassandraError(Logger.getLogger("test")), 0));
    }

    static String text(String type, byte[] value) throws Exception {
        Codec codec = V4.lookup(type.substring(0, CassandraSchema.findType(type, 0)));
        codec.parse(type, CassandraSchema.findType(type, 0));
        return codec.format(task(new Frames().bytes(value).get()));
    }

    @Test
    void collectionsRenderAsCqlText() throws Exception {
        byte[] list = new Frames().i(2).text("a").text("b").get();
        assertEquals("[\"a\", \"b\"]", text("list(text)", list));
        assertEquals("{'a', 'b'}", text("set(text)", list));
        byte[] map = new Frames().i(1).text("k").bytes(new Frames().i(2).bytes(Frames.intValue(1)).bytes(Frames.intValue(2)).get()).get();
        assertEquals("{'k': [1, 2]}", text("map(text,list(int))", map));
        assertNull(text("list(int)", null));
    }

    @Test
    void emptyCollectionsAreClosed() throws Exception {
        byte[] none = new Frames().i(0).get();
        assertEquals("[]", text("list(int)", none));
        assertEquals("{}", text("set(int)", none));
        assertEquals("{}", text("map(text,int)", none));
    }

    @Test
    void tupleMembersAreReadAsAGroup() throws Exception {
        Codec tuple = V4.lookup("tuple");
        tuple.parse("tuple(int,text)", 5);
        FrameReader task = task(new Frames().bytes(new Frames().bytes(Frames.intValue(5)).text("x").get()).get());
        assertEquals(5, tuple.decodeGroup(task, 1, true));
        assertEquals("x", tuple.decodeGroup(task, 2, false));
    }

    @Test
    void v4DateAndSetElements() throws Exception {
        FrameReader date = task(new Frames().bytes(Frames.intValue((int) (2147483648L + 1))).get());
        assertEquals("1970-01-02", V4.lookup("date").decode(date).toString());

        CassandraColumn ints = new CassandraColumn(new CassandraTable("ks", "t_s", null), "s", "int", 1, V4.lookup("int"), null);
        ProtocolValue set = new ResultReaderFactory(task(new byte[0]).sourceNode.connection, PROPS).query(null, ints);
        byte[] elements = new Frames().i(2).bytes(Frames.intValue(7)).bytes(Frames.intValue(-1)).get();
        assertEquals(2, set.readFrom(task(new Frames().bytes(elements).get()).sourceNode, ints, true));
        assertEquals(7, set.getValue());
        assertEquals(-1, set.getValue());
    }

    @Test
    void malformedValuesAreProtocolErrors() throws Exception {
        // an int must be 4 bytes long
        SqlException e = assertThrows(SqlException.class,
                () -> V4.lookup("int").decode(task(new Frames().bytes(new byte[] {1, 2}).get())));
        assertEquals("Protocol error", e.getMessage());
        // a set claiming more elements than its bytes can hold
        CassandraColumn ints = new CassandraColumn(new CassandraTable("ks", "t_s", null), "s", "int", 1, V4.lookup("int"), null);
        ProtocolValue set = new ResultReaderFactory(task(new byte[0]).sourceNode.connection, PROPS).query(null, ints);
        assertThrows(SqlException.class,
                () -> set.readFrom(task(new Frames().bytes(new Frames().i(9).i(4).get()).get()).sourceNode, ints, true));
    }
}
