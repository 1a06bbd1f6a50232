package com.zalmeto.aperturedatastudio.jdbc.mongodb.snoop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * A socket that wraps a connected socket and shows the bytes flowing through it, as a hex dump,
 * in a SnoopScope window and/or a trace stream. Direction 1 is data sent, 2 is data received.
 * Without a display (headless) there is no window: the traffic passes through unchanged and the
 * dump goes to the trace stream only.
 */
public class SnoopSession extends Socket
{
    private final Socket socket;
    private final SnoopScope scope;
    private final PrintStream trace;
    InputStream input;
    OutputStream output;
    private final SnoopInputStream snoopInput;
    private final SnoopOutputStream snoopOutput;

    /** Byte position within the current dump line; 0 starts a new line. */
    public int lineOffset;
    private boolean atLineStart = true;
    private int lastDirection;
    private final StringBuilder hex = new StringBuilder();
    private final StringBuilder text = new StringBuilder();

    /** The window when scope; the dump also goes to trace when not null. */
    public SnoopSession(Socket socket, boolean scope, boolean exitOnClose, PrintStream trace) throws IOException
    {
        this.socket = socket;
        this.scope = !scope || java.awt.GraphicsEnvironment.isHeadless() ? null : SnoopScope.create(exitOnClose);
        this.trace = trace;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        this.snoopInput = new SnoopInputStream(this);
        this.snoopOutput = new SnoopOutputStream(this);
    }

    @Override public InputStream getInputStream() { return snoopInput; }
    @Override public OutputStream getOutputStream() { return snoopOutput; }
    @Override public void setSoTimeout(int timeout) throws SocketException { socket.setSoTimeout(timeout); }
    @Override public int getSoTimeout() throws SocketException { return socket.getSoTimeout(); }
    @Override public void setTcpNoDelay(boolean on) throws SocketException { socket.setTcpNoDelay(on); }
    @Override public void setKeepAlive(boolean on) throws SocketException { socket.setKeepAlive(on); }
    @Override public boolean isConnected() { return socket.isConnected(); }
    @Override public boolean isClosed() { return socket.isClosed(); }
    @Override public java.net.InetAddress getInetAddress() { return socket.getInetAddress(); }
    @Override public int getPort() { return socket.getPort(); }
    @Override public synchronized void close() throws IOException
    {
        socket.close();
        if (trace != null && trace != System.err) trace.close();
    }

    /** Ends a pending dump line of sent data before received data is shown. */
    synchronized void beforeRead()
    {
        if (lastDirection == 1) endLine();
    }

    /** Shows len bytes, headed by the direction whenever it changes. */
    synchronized void snoopBytes(int direction, byte[] b, int off, int len)
    {
        if (len <= 0) return;
        if (direction != lastDirection)
        {
            endLine();
            println(direction == 1 ? "Send:" : "Receive:");
            lastDirection = direction;
        }
        dumpBytes(direction, b, off, len);
    }

    /** Hex dump, 16 bytes to a line with their printable characters beside them. */
    public synchronized void dumpBytes(int direction, byte[] b, int off, int len)
    {
        for (int i = off; i < off + len; i++)
        {
            if (atLineStart)
            {
                hex.setLength(0);
                text.setLength(0);
                atLineStart = false;
            }
            int v = b[i] & 0xFF;
            hex.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0xF, 16)).append(' ');
            text.append(v >= 0x20 && v < 0x7F ? (char) v : '.');
            if (++lineOffset == 16) endLine();
        }
    }

    private void endLine()
    {
        if (!atLineStart && lineOffset > 0)
        {
            while (hex.length() < 48) hex.append(' ');
            println(hex + " " + text);
        }
        atLineStart = true;
        lineOffset = 0;
    }

    public void println(String line)
    {
        if (scope != null) scope.println(line);
        if (trace != null) trace.println(line);
    }

    public synchronized void setAtLineStart(boolean atLineStart)
    {
        this.atLineStart = atLineStart;
    }
}
