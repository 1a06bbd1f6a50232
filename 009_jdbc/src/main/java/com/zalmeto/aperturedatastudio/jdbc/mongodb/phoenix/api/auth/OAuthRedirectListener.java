/*
 * Runs a one-shot local HTTP endpoint that receives the browser redirect of an OAuth2
 * authorization-code flow. open binds a server socket on the loopback address at the redirect
 * URI's port, and it must be called before the thread is started. run then accepts one connection,
 * reads its request line, takes the code from the query and asks the owning
 * OAuth2CodeAuthenticator to exchange it. On success the tokens and scope are stored straight into
 * that authenticator's fields, and a plain text reply is written back to the browser. Both sockets
 * are closed when run ends, whatever the outcome.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.client.utils.URIBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

class OAuthRedirectListener extends Thread {
    private String redirectUri;
    private String scopeValue;
    private Socket socket;
    private ServerSocket serverSocket;
    private AuthContext context;
    /**
     * Owning authenticator; run writes accessToken, refreshToken and scope into its fields and
     * traces through it.
     */
    private OAuth2CodeAuthenticator manager;
    private AuthData tokenResult;

    public OAuthRedirectListener(OAuth2CodeAuthenticator manager, AuthContext authCtx, String redirectUri, String scopeValue) throws IOException, URISyntaxException {
        this.manager = manager;
        this.context = authCtx;
        this.redirectUri = redirectUri;
        this.scopeValue = scopeValue;
    }

    public void open() throws IOException, URISyntaxException {
        // A null host name resolves to the loopback address, so only local connections reach the
        // listener.
        InetAddress bindAddr = InetAddress.getByName(null);
        URIBuilder ub = new URIBuilder(redirectUri);
        // A redirect URI without a port gives -1 here, which ServerSocket rejects with
        // IllegalArgumentException.
        serverSocket = new ServerSocket(ub.getPort(), 0, bindAddr);
        manager.tracePrint("Server Socket Created on Port: " + ub.getPort());
    }
    public void stopListener() throws IOException {
        manager.tracePrint("Closing OAuth Listener Socket");
        close();
    }
    @Override
    public void run() {
        manager.tracePrint("In run() method of redirect handler ...");
        try {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // Blocks until one connection arrives; only this single request is handled.
                socket = serverSocket.accept();
                InputStream is = socket.getInputStream();
                int dataByte = 0;
                // Reads the request line byte by byte: CR is dropped, LF sets the -2 sentinel, and
                // end of stream gives -1; either value ends the loop. For example, "GET
                // /cb?code=ab%2F HTTP/1.1\r\n" yields "GET /cb?code=ab%2F HTTP/1.1".
                while (dataByte >= 0) {
                    dataByte = is.read();
                    switch (dataByte) {
                        case -1:
                        case '\r':
                            break;

                        case '\n':
                            dataByte = -2;
                            break;

                        default:
                            baos.write((byte) dataByte);
                    }
                }

                String data = baos.toString("UTF-8");

                if (data.startsWith("GET")) {
                    // The second space-separated token is the request target, such as
                    // "/cb?code=ab%2F".
                    String action = data.split(" ")[1];
                    manager.tracePrint("Path from OAuth Server: " + action);
                    int indexOfQueryStart = action.indexOf('?');
                    // Without a '?', indexOf gives -1, so the whole target is treated as the
                    // query.
                    String query = action.substring(indexOfQueryStart + 1);
                    String[] parmNameValList = query.split("&");
                    String code = null;
                    StringBuilder errorSb = new StringBuilder();

                    // The first code parameter found stops the scan and is URL-decoded, so
                    // "code=ab%2F" gives "ab/".
                    for (String param : parmNameValList) {
                        if (param.startsWith("code=")) {
                            code = URLDecoder.decode(param.substring(5), "UTF-8");
                            break;
                        }
                        if (param.startsWith("error=")) {
                            errorSb.append(URLDecoder.decode(param.substring(6), "UTF-8"));
                        }
                        if (param.startsWith("error_description=")) {
                            errorSb.append(" Description: " + URLDecoder.decode(param.substring(18), "UTF-8"));
                        }
                        if (param.startsWith("error_uri=")) {
                            errorSb.append(" Link: " + URLDecoder.decode(param.substring(10), "UTF-8"));
                        }
                    }

                    // Replies are written as a status line followed directly by a blank line and
                    // text, with no headers.
                    String respStatus200 = "HTTP/1.1 200 OK";
                    String respStatus400 = "HTTP/1.1 400 Bad Request";

                    if (code != null) {
                        String htmlForBrowser = "\r\n\r\nThe authorization code has been successfully retrieved. Requesting tokens from the service.";
                        tokenResult = manager.exchangeCodeForTokens(context, code, redirectUri, scopeValue);
                        // Code could not be exchanged for tokens
                        if (tokenResult.accessKey == null) {
                            manager.tracePrint("Encountered issues while acquiring tokens:" + manager.formatError(tokenResult.session));
                            writeParts(socket.getOutputStream(), respStatus400 + htmlForBrowser + "\r\n\r\nAuthorization code could not be exchanged for tokens.\r\nVerify that the values provided for client ID and client secret are correct.");
                            return;
                        }
                        manager.accessToken = tokenResult.accessKey;
                        manager.tracePrint("AccessToken acquired");
                        // The refresh token and scope are copied only when present, so otherwise
                        // the earlier values remain.
                        if(tokenResult.secretKey != null) {
                            manager.refreshToken = tokenResult.secretKey;
                            manager.tracePrint("RefreshToken acquired");
                        }
                        if(tokenResult.sessionToken != null) {
                            manager.scope = tokenResult.sessionToken;
                            manager.tracePrint("Scope: " + tokenResult.sessionToken);

                        }


                        writeParts(socket.getOutputStream(), respStatus200 + htmlForBrowser + "\r\n\r\nAuthentication successful. You may close this window and begin your session.");
                        return ;
                    }
                    // Reached when the query has no code, including when the server returned an
                    // error; a request line not starting with GET gets no reply at all.
                    writeParts(socket.getOutputStream(), respStatus400 + "\r\n\r\nAuthorization code could not be acquired.\r\nVerify that all fields provided are correct.\r\n");
                }
            }
        } catch (IOException e1) {
            // Errors are printed to the authenticator's log writer, or to standard output when it
            // has none.
            e1.printStackTrace(manager.logWriter != null ? manager.logWriter : new PrintWriter(System.out, true));
        } finally {
            try {
                // Runs after every outcome, including the early returns, so the port is released
                // after the single request.
                stopListener();
            } catch (IOException e1) {
                e1.printStackTrace(manager.logWriter != null ? manager.logWriter : new PrintWriter(System.out, true));
            }
        }
    }

    private void writeParts(OutputStream os, Object ... parts) throws IOException {
        for (Object part : parts) {
            // Byte arrays are written as they are; anything else is sent as its string form in
            // UTF-8.
            if (part instanceof byte[])
                os.write((byte[])part);
            else
                os.write(part.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
    private void close() {

        try
        {
            if (socket != null)
            {
                try
                {
                    // Output is shut down before closing; a failure here does not stop the close
                    // below.
                    socket.shutdownOutput();
                }
                catch (IOException e)
                {
                    // Ignore exception; the socket is closed below regardless
                }
                socket.close();
                manager.tracePrint("OAuth Listener Socket closed");
            }
            // Closing the server socket as well means no further redirect can be accepted; I/O
            // errors while closing are ignored.
            if(serverSocket != null)
                serverSocket.close();

        }
        catch (IOException e)
        {
        }
    }
}
