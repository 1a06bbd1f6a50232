package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

import com.zalmeto.aperturedatastudio.jdbc.hive.util.BufferedByteStream;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** HTTP: a buffered request body goes out whole, and again when the POST is retried. */
class InputBufferEntityTest {

    @Test
    void bufferedRequestIsWrittenWholeAndRepeatably() throws Exception {
        // A request written in two pieces that cross the buffer's internal chunk boundary.
        byte[] request = new byte[40000];
        for (int i = 0; i < request.length; i++) request[i] = (byte) (i * 31);
        BufferedByteStream buffer = new BufferedByteStream();
        buffer.write(request, 0, 17000);
        buffer.write(request, 17000, request.length - 17000);

        InputBufferEntity entity = new InputBufferEntity(buffer);
        assertEquals(request.length, entity.getContentLength());
        for (int attempt = 0; attempt < 2; attempt++) {
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            entity.writeTo(sent);
            assertArrayEquals(request, sent.toByteArray());
        }
    }
}
