/*
 * Copies a CopyState's buffered bytes into a growable ByteStore on each writeData call. On finish
 * it streams everything stored, followed by the unflushed buffer, to the state's output.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.ByteStore;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.DriverException;

import java.sql.SQLException;

public class DirectCopyWriter implements CopyWriter{

    @Override
    public void writeData(CopyState copyState) throws SQLException {
        if (copyState.dataStore == null) {
            // The store is created lazily on the first write and sized from the connection's
            // bufferSizeKb.
            copyState.dataStore = new ByteStore(64, copyState.connection.bufferSizeKb);
        }

        try {
            // write data.
            copyState.dataStore.write(copyState.storedBytes, copyState.buffer, 0, copyState.byteCount);
        } catch (Exception e) {
            throw copyState.connection.exceptions.createException(6001, new String[]{e.getMessage()});
        }

        // A positive lengthPos, an offset in the buffer, becomes the negated offset of that byte
        // in the store: storedBytes 1000 with lengthPos 1 gives -1001.
        if (copyState.lengthPos > 0) {
            copyState.lengthPos = 0 - (int) copyState.storedBytes - copyState.lengthPos;
        }
        copyState.storedBytes += copyState.byteCount;
        // Resetting byteCount lets the same buffer be refilled from the start.
        copyState.byteCount = 0;
    }

    @Override
    public void finish(CopyState copyState) throws SQLException {
        // The message is completed before any bytes are sent.
        copyState.completeMessage();

        // read data.
        if (copyState.storedBytes > 0) {
            try {
                long offset = 0;
                long readCount;
                while (offset < copyState.storedBytes) {
                    byte[] data = copyState.dataStore.read(offset);
                    // Each chunk is clamped to what remains: with 40000 stored bytes and reads of
                    // 16384 bytes, the counts are 16384, 16384, then 7232.
                    if ((copyState.storedBytes - offset) > data.length) {
                        readCount = data.length;
                    } else {
                        readCount = copyState.storedBytes - offset;
                    }

                    copyState.output.write(data, 0, (int) readCount);
                    copyState.output.flush();

                    offset += readCount;
                }

                copyState.dataStore.clear(true);
                copyState.storedBytes = 0;
            } catch (Exception e) {
                throw copyState.connection.exceptions.createException(6001, new String[]{e.getMessage()});
            }
        }

        try {
            // Buffer bytes go last because they follow everything already stored.
            copyState.output.write(copyState.buffer, 0, copyState.byteCount);
            copyState.output.flush();
        } catch (Exception e) {
            throw copyState.connection.exceptions.fromDriverException(new DriverException(e, 1018, e.getMessage()));
        }
    }




}
