/*
 * Adapts a BufferedByteStream into an HttpClient entity whose length is the buffer length and
 * whose body is copied out in 4 KB blocks, read by absolute position. Because writeTo starts at
 * position 0 on every call, the same body can be written again, so the entity reports itself as
 * repeatable and not streaming.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

import org.apache.http.entity.AbstractHttpEntity;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.BufferedByteStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputBufferEntity extends AbstractHttpEntity {
    private final BufferedByteStream buffer;

    public InputBufferEntity(BufferedByteStream byteBuffer) {
        this.buffer = byteBuffer;
    }

    @Override
    public boolean isRepeatable() {
        // Returns true because writeTo reads by absolute offset from zero each time and does not
        // consume the buffer.
        return true;
    }

    @Override
    public long getContentLength() {
        return buffer.getLength();
    }

    @Override
    public InputStream getContent() throws IOException {
        return buffer.getInputStream();
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        try {
            byte[] temp = new byte[4096];

            // Read input byte array in a 4K buffer, and write from the buffer
            // to the output stream.

            int pos = 0;
            long len = buffer.getLength();
            // Each pass copies the smaller of the remaining length and 4096 bytes, so a 10000-byte
            // buffer goes out as 4096, 4096 and 1808. A read that returns zero or fewer bytes ends
            // the copy early, and then fewer than getContentLength bytes are written.
            while (len > 0) {
                long blocklen = len;
                if (blocklen > temp.length) {
                    blocklen = temp.length;
                }
                int e = buffer.read(pos, temp, 0, (int) blocklen);
                if (e <= 0) {
                    break;
                }

                outstream.write(temp, 0, e);
                len -= e;
                pos += e;
            }
        } catch (ConversionException ex) {
            // Rethrow as IOException to keep this method signature compatible
            // with AbstractHttpEntity.
            throw ex.toIOException();
        }
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
