/*
 * Sends COPY data on a background thread, so the caller can fill the next buffer while the
 * previous one is written to the connection's socket. Three buffers circulate between a free queue
 * and the writer thread's chunk queue. writeData stamps the length field, hands the filled buffer
 * over and takes a free one for the next 'd' message, blocking when none is free. finish sends the
 * last buffer, queues an end marker, joins the thread and rethrows any error it recorded. If no
 * data was ever handed over, finish falls back to the direct writer.
 */
package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.DriverException;

import java.io.OutputStream;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ParallelCopyWriter implements CopyWriter {

    private BlockingQueue<byte[]> freeBuffers;
    private WriterThread writerThread;
    private boolean started = false;

    public ParallelCopyWriter(CopyState copyState) {
        // The queue holds four, but only three buffers of bufferSizeKb KB are created, which caps
        // how far the caller can run ahead of the writer thread.
        freeBuffers = new LinkedBlockingQueue<>(4);
        int bufferSize = copyState.connection.bufferSizeKb;
        freeBuffers.offer(new byte[1024 * bufferSize]);
        freeBuffers.offer(new byte[1024 * bufferSize]);
        freeBuffers.offer(new byte[1024 * bufferSize]);

        writerThread = new WriterThread(freeBuffers, copyState.connection);
    }

    @Override
    public void writeData(CopyState copyState) throws SQLException {
        if (!started) {
            // The thread starts only on the first writeData, and finish checks this flag to decide
            // on the fallback.
            writerThread.start();
            started = true;
        }
        // Write length field.
        writeLength(copyState);

        // write data.
        byte[] data = copyState.buffer;
        // The buffer array itself is handed over, not copied. writeHeader then replaces
        // copyState.buffer, so the caller does not write into it again.
        writerThread.enqueue(new Chunk(data, copyState.byteCount));

        writeHeader('d', copyState);
    }

    @Override
    public void finish(CopyState copyState) throws SQLException {
        if (!started) {
            // No buffer was handed to the thread, so the shared direct writer sends the current
            // buffer itself.
            WriterStrategy.DEFAULT.createWriter(copyState).finish(copyState);
        } else {
            try {
                writeData(copyState);
                writerThread.enqueue(Chunk.END_MARKER);
                // Joining waits until every chunk queued ahead of the marker has been written.
                writerThread.join();
                if (writerThread.exception != null) {
                    throw writerThread.exception;
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw copyState.connection.exceptions.fromDriverException(new DriverException(ie, 1018, ie.getMessage()));
            }
        }
    }

    private void writeHeader(char copyType, CopyState copyState) throws SQLException {
        // take the next free buffer.
        copyState.buffer = takeBuffer(copyState);

        if (copyType == 'd') {
            // data.
            copyState.buffer[0] = (byte) copyType;
            // Byte 0 is the type and bytes 1 to 4 are reserved for the length, so data starts at
            // byte 5.
            copyState.lengthPos = 1;
            copyState.byteCount = 5;
        } else {
            throw copyState.connection.exceptions.createSimpleException(1000);
        }
    }

    private byte[] takeBuffer(CopyState copyState) throws SQLException {
        try {
            return freeBuffers.take();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw copyState.connection.exceptions.fromDriverException(new DriverException(ie, 1018, ie.getMessage()));
        }
    }

    private void writeLength(CopyState copyState) {
        // The length covers its own four bytes and the payload but not the type byte: byteCount
        // 105 with lengthPos 1 gives 104, stored big-endian as 00 00 00 68.
        int length = copyState.byteCount - copyState.lengthPos;
        copyState.buffer[copyState.lengthPos] = (byte) (length >> 24);
        copyState.buffer[copyState.lengthPos + 1] = (byte) (length >> 16);
        copyState.buffer[copyState.lengthPos + 2] = (byte) (length >> 8);
        copyState.buffer[copyState.lengthPos + 3] = (byte) length;
    }

    static class WriterThread extends Thread {

        private final BlockingQueue<Chunk> chunks;
        private final BlockingQueue<byte[]> freeBuffers;
        private CopyConnection connection = null;
        private SQLException exception = null;

        WriterThread(BlockingQueue<byte[]> freeBuffers, CopyConnection connection) {
            this.freeBuffers = freeBuffers;
            chunks = new LinkedBlockingQueue<>(4);
            this.connection = connection;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Blocks until a chunk arrives, and chunks are written in the order they were
                    // enqueued.
                    Chunk chunk = chunks.take();

                    // The check compares by identity, so only the shared marker ends the loop.
                    if (chunk == Chunk.END_MARKER) {
                        return;
                    }

                    OutputStream os = connection.socket.getOutputStream();
                    byte[] buffer = chunk.getData();
                    os.write(buffer, 0, chunk.getLength());
                    os.flush();
                    // Returning the buffer unblocks a caller waiting in takeBuffer.
                    freeBuffers.put(buffer);
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and ends without recording an error.
                Thread.currentThread().interrupt();
            } catch (Exception ie) {
                exception = connection.exceptions.fromDriverException(new DriverException(ie, 1018, ie.getMessage()));
                // Lets a caller waiting in takeBuffer continue so that its next enqueue throws.
                freeBuffers.offer(new byte[1024 * connection.bufferSizeKb]);
            }
        }

        public void enqueue(Chunk chunk) throws SQLException {
            // A failure on the writer thread is reported on the caller's next enqueue.
            if (exception != null) {
                throw exception;
            }
            try {
                // Blocks while four chunks are already waiting.
                chunks.put(chunk);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw connection.exceptions.createSimpleException(1000);
            }
        }
    }

    /**
     * A chunk of data to write.
     */
    static class Chunk {
        private final byte[] data;
        private final int length;
        public static final Chunk END_MARKER = new Chunk(new byte[0], 0);

        public Chunk(byte[] data, int length) {
            this.data = data;
            this.length = length;
        }

        public byte[] getData() {
            return data;
        }

        public int getLength() {
            return length;
        }
    }

}
