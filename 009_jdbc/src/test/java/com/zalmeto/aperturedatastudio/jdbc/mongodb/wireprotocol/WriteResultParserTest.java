package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.Utf8StringDecoder;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.wire.bson.BsonEncoder;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Replies to write commands (insert/update/delete), encoded by the BSON encoder of the
 * in-process MongoDB server, read in place by BsonDocumentReader.
 */
class WriteResultParserTest {

    private static BsonDocumentReader readerOn(Document reply) {
        ByteBuf buf = Unpooled.buffer();
        BsonEncoder.encodeDocument(reply, buf);
        // The document sits after 3 unrelated bytes, as it does inside a reply message.
        byte[] bytes = new byte[buf.readableBytes() + 3];
        buf.readBytes(bytes, 3, buf.readableBytes());
        BsonDocumentReader reader = new BsonDocumentReader();
        reader.load(bytes, new int[] {0, 3, bytes.length - 3});
        return reader;
    }

    @Test
    void writeErrorsAndWriteConcernErrorAreReported() throws Exception {
        Document reply = new Document("n", 2)
                .append("writeErrors", Arrays.asList(
                        new Document("index", 1).append("code", 11000).append("errmsg", "E11000 duplicate key"),
                        new Document("index", 3).append("code", 121).append("errmsg", "Document failed validation")))
                .append("writeConcernError", new Document("code", 64).append("errmsg", "waiting for replication timed out"))
                .append("ok", 1.0);

        WriteResultParser result = new WriteResultParser(readerOn(reply), new Utf8StringDecoder());

        assertEquals(2, result.getCount());
        WriteResultParser.WriteError[] errors = result.getWriteErrors();
        assertEquals(2, errors.length);
        assertEquals(3, errors[1].getIndex());
        assertEquals(121, errors[1].getCode());
        assertEquals("Document failed validation", errors[1].getMessage());
        assertEquals(11000, errors[0].getCode());
        assertEquals(64, result.getWriteConcernError().getCode());
        assertNull(result.getErrorMessage());
    }

    @Test
    void cleanReplyHasNoErrors() throws Exception {
        Document reply = new Document("ok", 1.0).append("n", 5).append("nModified", 4);

        WriteResultParser result = new WriteResultParser(readerOn(reply), new Utf8StringDecoder());

        assertEquals(5, result.getCount());
        assertEquals(0, result.getWriteErrors().length);
        assertNull(result.getWriteConcernError());
    }

    @Test
    void readerWalksElementsAndFindsByRawName() {
        Document reply = new Document("cursor", new Document("id", 7L).append("ns", "db.c")
                .append("firstBatch", Arrays.asList(new Document("a", "x"), new Document("a", "y"))))
                .append("ok", 1.0);
        BsonDocumentReader reader = readerOn(reply);
        byte[] buffer = reader.getBuffer();

        int[] cursor = reader.findField(new ByteKeyMatcher("cursor".getBytes(), 0, 6));
        assertEquals(BsonType.OBJECT_TYPE, buffer[cursor[0]]);
        BsonDocumentReader cursorReader = new BsonDocumentReader();
        cursorReader.load(buffer, cursor);
        assertEquals(7L, BsonDocumentReader.readInt64(buffer, cursorReader.findKey("id".getBytes())[1]));
        int[] ns = cursorReader.findElement("ns".getBytes());
        assertArrayEquals("db.c".getBytes(), Arrays.copyOfRange(buffer, ns[1] + 4, ns[1] + ns[2] - 1));

        BsonDocumentReader batch = new BsonDocumentReader(true);
        batch.wrap(buffer, cursorReader.findKey("firstBatch".getBytes()));
        int[] element = new int[3];
        int rows = 0;
        while (batch.nextElement(element)) {
            assertEquals(BsonType.OBJECT_TYPE, buffer[element[0]]);
            rows++;
        }
        assertEquals(2, rows);
        assertFalse(batch.hasNext());
        assertNull(reader.findKey("missing".getBytes()));
    }
}
