package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The embedded UI server: accepts sockets on the loopback address and hands each one to an
 * HttpRequestHandler thread, until /quit is posted or no request arrives within the idle timeout.
 */
public class RequestPaths
{
    final BaseDriver driver;
    final Caller caller;
    final JSONObject options;
    final ServerSocket serverSocket;
    volatile boolean quitRequested;

    private int timeoutSeconds;
    private volatile long idleDeadline;

    public RequestPaths(BaseDriver driver, Caller caller, JSONObject options, int port, int timeoutSeconds) throws IOException
    {
        this.driver = driver;
        this.caller = caller;
        this.options = options;
        this.timeoutSeconds = timeoutSeconds;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        resetIdleTimeout(timeoutSeconds);
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    int getTimeoutSeconds()
    {
        return timeoutSeconds;
    }

    /** The server stops when no request arrives within the given number of seconds. */
    void resetIdleTimeout(int seconds)
    {
        idleDeadline = System.currentTimeMillis() + seconds * 1000L;
    }

    /** Takes a new timeout, never below the given minimum. */
    void updateTimeout(int seconds, int minimum)
    {
        timeoutSeconds = Math.max(seconds, minimum);
        resetIdleTimeout(timeoutSeconds);
    }

    /** Serves requests until quit or idle; then closes the socket. */
    public void serve() throws IOException
    {
        serverSocket.setSoTimeout(500);
        try {
            while (!quitRequested && System.currentTimeMillis() < idleDeadline) {
                try {
                    Socket socket = serverSocket.accept();
                    new HttpRequestHandler(this, socket).start();
                } catch (SocketTimeoutException e) {
                    // check quit and idle again
                }
            }
        } finally {
            serverSocket.close();
        }
    }

    static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The UI page: the given path, else the driver's launch path, else the caller's default page. */
    static String getUiPath(BaseDriver driver, Caller caller, String uiPath)
    {
        if (uiPath == null) uiPath = driver.getUILaunchPath();
        return uiPath != null ? uiPath : (caller == Caller.ODBC ? "odbc.html" : "jdbc.html");
    }
}
