package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

import org.apache.http.entity.InputStreamEntity;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketWriter;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.BufferedByteStream;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.sql.SQLException;

/**
 * Piped packet network output stream that implements chunk transfers
 */
public class PipedOutputBuffer extends PacketWriter
{
  private final HttpTransport connection2;

  private PipeWriter pipeWriter;

  private boolean pipeOpen = false;

  private BufferedByteStream entityBuffer;

  /**
   * Pipe network output stream constructor
   * @param con Transport instance
   * @param bufferSize Buffer size
   */
  public PipedOutputBuffer(BaseTransport con, int bufferSize)
  {
    super(con, bufferSize);
    connection2 = (HttpTransport) con;
    pipeWriter = new PipeWriter();
  }

  @Override
  public void writeIntValue(int value) throws SQLException
  {
    //Not used in this implementation
  }

  /**
   * There are three modes. A flushed write with no request open goes out in one call. With
   * registered credentials, the request is buffered in memory. Otherwise it streams through a pipe
   * to the worker thread. pipeOpen marks a request that spans several calls.
   */
  @Override
  public void sendRaw(byte[] bytes, int offset, int length, boolean flush) throws SQLException
  {
    if (flush && !pipeOpen) { // one-off piped or non-piped message
      connection2.writeBytes(bytes, offset, length);
      return;
    }

    if (connection2.credentialsRegistered)
    {
      // Buffer the whole request so it can be sent as a repeatable entity.
      try
      {
        if (!pipeOpen)
        {
          // One buffer is reused across requests and reset at the start of each.
          if (entityBuffer == null) entityBuffer = new BufferedByteStream();
          else entityBuffer.reset();
          pipeOpen = true;
        }
        entityBuffer.write(bytes, offset, length);

        if (flush)
        {
          // The entity is handed over only on the last write, so it carries the whole request.
          pipeOpen = false;
          connection2.execute(new InputBufferEntity(entityBuffer));
        }
      }
      catch (ConversionException e)
      {
        throw connection2.exceptions.toSQLException(e);
      }
    }
    else
    {
      try
      {
        if (!pipeOpen)
        {
          pipeWriter.openPipe();
          pipeOpen = true;
        }
        pipeWriter.writePipe(bytes, offset, length, flush);
        if (flush)
        {
          // Blocks until the worker has sent the request and rethrows any error it hit. This keeps
          // the next request from opening a new pipe while this one runs.
          pipeOpen = false;
          pipeWriter.awaitCompletion();
        }
      }
      catch (IOException e)
      {
        pipeOpen = false;
        ConversionException ce;
        ce = new ConversionException(e, 1018, e.getMessage());
        throw connection.exceptions.createSQLException(ce, "08S01");
      }
    }
  }

  @Override
  public void writeSecure(byte[] bytes, int offset, int length, boolean flush) throws SQLException
  {
    super.writeSecure(bytes, offset, length, flush);
  }

  public void close()
  {
    // Interrupting ends the worker's wait loop, and dropping the reference stops further use.
    if (pipeWriter != null && pipeWriter.isAlive())
    {
      pipeWriter.interrupt();
      pipeWriter = null;
    }
  }

  /**
   * Thread that consumes piped data from an output stream in another thread and handles the request
   * writes to the server.
   */
  class PipeWriter extends Thread
  {
    /**
     * The lock guards the handoff flags dataReady and consuming, and the exception passed back to
     * the caller.
     */
    private final Object lock = new Object();

    private PipedInputStream pipeIn;

    private PipedOutputStream pipeOut;
    
    private Exception exception;
    
    private boolean dataReady = false;
    
    private boolean consuming = false;


    /**
     * Construct and start a pipe writer that begins in a wait state
     */
    PipeWriter()
    {
      // Starting here means the worker is already waiting before the first openPipe.
      start();
    }

    /**
     * Open the pipe so a chunk transfer can start on the data.
     * @throws IOException
     * @throws SQLException
     */
    void openPipe() throws IOException, SQLException
    {
      synchronized (lock)
      {
        // A new connected pair is made per request, because the previous pipeOut was closed when
        // its request ended. The pair is connected before dataReady is set, so the worker never
        // reads an unconnected pipe.
        pipeIn = new PipedInputStream();
        pipeOut = new PipedOutputStream();
        pipeIn.connect(pipeOut);
        dataReady = true;
        lock.notify();
      }
    }

    /**
     * Wait for this request to complete so that future writes can be made on the pipe.
     * @throws SQLException
     */
    void awaitCompletion() throws SQLException
    {
      // Wait for the request to complete so we know that processing is not still occurring.
      synchronized (lock)
      {
        // Waits while the request is queued but not yet picked up (dataReady) or still running
        // (consuming).
        try
        {
          while (dataReady || consuming) lock.wait();
        }
        catch (InterruptedException e)
        {
          throw connection2.exceptions.toSQLException(e);
        }

        if (exception != null)
        {
          // A server error keeps its own code, message parameters and SQLState. Any other error is
          // wrapped generically.
          if (exception instanceof HttpTransport.ServerErrorException)
          {
            HttpTransport.ServerErrorException serverError =
                (HttpTransport.ServerErrorException) exception;
            throw connection.exceptions.createSQLException(serverError.statusCode,
                serverError.messageParams, serverError.sqlState);
          }
          throw connection.exceptions.toSQLException(exception);
        }
      }
    }

    /**
     * Write the specified bytes
     * @param bytes Array containing the bytes to send
     * @param offset Position in the source array to begin reading from
     * @param length Number of bytes to send
     * @param flush True if sending the last bytes in the request.
     * @throws IOException
     * @throws SQLException
     */
    void writePipe(byte[] bytes, int offset, int length, boolean flush)
        throws IOException, SQLException
    {
      // Runs on the caller's thread while the worker reads pipeIn. A full pipe blocks here until
      // the worker drains it, which is why reading needs its own thread.
      pipeOut.write(bytes, offset, length);
      if (flush)
      {
        pipeOut.flush();
        // Closing gives the worker's stream end-of-file, which ends the request body.
        pipeOut.close();
      }
    }

    @Override
    public void run()
    {
      // Send the request and receive the response until the thread is interrupted.
      synchronized (lock)
      {
        // The lock is held throughout except while waiting. The request itself runs under the
        // lock, so awaitCompletion cannot enter until it finishes.
        while (true)
        {
          if (!dataReady)
          {
            try
            {
              lock.wait();
            }
            catch (InterruptedException e)
            {
              // Thread aborted
              break;
            }
          }
          else
          {
            try
            {
              consuming = true;
              dataReady = false;
              // Cleared for each request so that an error from an earlier request is not reported
              // again.
              exception = null;
              connection2.executeRequest(new InputStreamEntity(pipeIn));
            }
            catch (Exception e)
            {
              exception = e;
              try
              {
                pipeIn.close();
              }
              catch (IOException ignored)
              {
              }
            }
            finally
            {
              // Always reset and notified, even on failure, so awaitCompletion cannot hang.
              consuming = false;
              lock.notify();
            }
          }
        }
      }
    }
  }
}
