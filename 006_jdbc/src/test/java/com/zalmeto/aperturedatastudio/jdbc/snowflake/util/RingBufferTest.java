package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RingBufferTest {

    private static byte[] bytes(int from, int count) {
        byte[] b = new byte[count];
        for (int i = 0; i < count; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    @Test
    void fixedQueueWrapsAroundAndKeepsOrder() throws Exception {
        RingBuffer queue = new RingBuffer(1); // 1 KB, fixed
        assertEquals(1000, queue.writeFrom(bytes(0, 1000), 0, 1000));
        byte[] head = new byte[600];
        assertEquals(600, queue.read(head, 0, 600));
        assertArrayEquals(bytes(0, 600), head);

        // 24 bytes fit up to the end, 476 more wrap to the start in front of the read position
        assertEquals(500, queue.writeFrom(bytes(1000, 500), 0, 500));
        assertEquals(900, queue.availableBytes());
        byte[] rest = new byte[900];
        assertEquals(900, queue.read(rest, 0, 900));
        assertArrayEquals(bytes(600, 900), rest);
        assertEquals(0, queue.availableBytes());
    }

    @Test
    void fillsFromAProvider() throws Exception {
        byte[] source = "abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.US_ASCII);
        UtilDataProvider upstream = new UtilDataProvider() {
            int pos;

            public byte getByte() {
                return source[pos++];
            }

            public int getBytes(byte[] to, int off, int len) {
                if (pos == source.length) {
                    return -1;
                }
                int n = Math.min(len, Math.min(5, source.length - pos));
                System.arraycopy(source, pos, to, off, n);
                pos += n;
                return n;
            }

            public void discard() {
            }

            public void finish() {
            }

            public boolean isTerminated() {
                return pos == source.length;
            }

            public void reset() {
            }
        };
        RingBuffer queue = new RingBuffer(1);
        while (!upstream.isTerminated()) {
            assertTrue(queue.fillFrom(upstream));
        }
        byte[] out = new byte[(int) queue.availableBytes()];
        queue.read(out, 0, out.length);
        assertEquals("abcdefghijklmnopqrstuvwxyz", new String(out, StandardCharsets.US_ASCII));
    }

    @Test
    void searchStrategiesAgree() throws Exception {
        byte[] corpus = "the quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);
        byte[] motif = "the lazy".getBytes(StandardCharsets.US_ASCII);
        int expected = 31;
        assertEquals(expected, new NaiveSearch().findBytes(corpus, motif, 0));
        assertEquals(expected, new BoyerMooreSearch().findBytes(corpus, motif, 0));
        assertEquals(-1, new BoyerMooreSearch().findBytes(corpus, "cat".getBytes(StandardCharsets.US_ASCII), 0));
        char[] chars = "abcabd".toCharArray();
        assertEquals(3, new NaiveSearch().findChars(chars, "abd".toCharArray(), 0));
    }

    @Test
    void base64RoundTripAndBadCharacter() throws Exception {
        byte[] data = bytes(250, 17);
        assertArrayEquals(data, Base64Encoder.decode(Base64Encoder.encode(data)));
        ConverterException e = assertThrows(ConverterException.class, () -> Base64Encoder.decode("ab!d".toCharArray()));
        assertEquals(1077, e.getErrorNumber());
        assertTrue(Arrays.asList(e.getArguments()).contains("!"));
    }
}
