package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import de.bwaldvogel.mongo.bson.Decimal128;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.wire.bson.BsonEncoder;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Decimal128 values as the in-process MongoDB server encodes them in a document.
 */
class MongoDBDecimal128Test {

    private static BigDecimal roundTrip(Decimal128 value) {
        ByteBuf buf = Unpooled.buffer();
        BsonEncoder.encodeDocument(new Document("d", value), buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        // length (4), type (1), "d\0" (2), then the 16 value bytes
        return MongoDBDecimal128.fromReturnedBytes(bytes, 7);
    }

    @Test
    void decodesSignScaleAndWideCoefficients() {
        BigDecimal wide = new BigDecimal("-1234567890123456789012345.678901234");
        assertEquals(wide, roundTrip(new Decimal128(wide)));
        assertEquals(new BigDecimal("1.5E+300"), roundTrip(new Decimal128(new BigDecimal("1.5E+300"))));
        assertEquals(0, BigDecimal.ZERO.compareTo(roundTrip(Decimal128.NEGATIVE_ZERO)));
        assertEquals("NaN", assertThrows(ArithmeticException.class, () -> roundTrip(Decimal128.NaN)).getMessage());
        assertEquals("-Infinity",
                assertThrows(ArithmeticException.class, () -> roundTrip(Decimal128.NEGATIVE_INFINITY)).getMessage());
    }
}
