package com.zalmeto.aperturedatastudio.jdbc.dynamics365.snoop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SnoopConnectionTest
{
    @Test
    void trafficPassesThroughAndIsTracedOncePerDirection() throws Exception
    {
        StringBuilder trace = new StringBuilder();
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        SnoopConnection connection = new SnoopConnection(
            new ByteArrayInputStream("OK\n".getBytes(StandardCharsets.US_ASCII)), sent, null, trace::append);
        OutputStream out = connection.getOutputStream();
        out.write("GET /\n".getBytes(StandardCharsets.US_ASCII));
        out.write(0x01);
        InputStream in = connection.getInputStream();
        byte[] buffer = new byte[10];
        assertEquals(3, in.read(buffer));
        assertEquals(-1, in.read());
        assertArrayEquals("GET /\n\u0001".getBytes(StandardCharsets.US_ASCII), sent.toByteArray());
        assertEquals("\r\n>>> SENT\r\nGET /\n.\r\n<<< RECEIVED\r\nOK\n", trace.toString());
    }
}
