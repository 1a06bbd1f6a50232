/*
 * Runs a one-shot local HTTP listener that receives the browser redirect of an OAuth2
 * authorization-code flow. The caller must call bindServerSocket before starting the thread. run
 * accepts a single connection, reads only the request line and pulls out the code parameter. It
 * exchanges that code through the authenticator, together with the stored redirect URI and code
 * verifier. Results are written straight into the authenticator's accessToken, refreshToken and
 * scope fields, and a plain-text HTTP reply goes back to the browser. Both sockets are closed in a
 * finally block, so the listener never serves a second request.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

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

/*
 * Helper class for accepting the OAuth2 redirect sent back from the user's browser.
 * Runs on a separate thread and, once an authorization code has been received, exchanges it for tokens.
 * Once OAuth process has been completed, this will close down the socket and finish.
 */

class OAuthRedirectListener extends Thread
{
  private OAuth2Authenticator authenticator;
  private AuthContext context;
  private String redirectUri;
  private String codeVerifier;
  private ServerSocket serverSocket;
  private Socket socket;
  /**
   * Set only when a code arrives. A null accessToken inside it marks a failed exchange.
   */
  private AuthDetails tokenResponse;

  public OAuthRedirectListener(OAuth2Authenticator authenticator, AuthContext context, String redirectUri, String codeVerifier) throws IOException, URISyntaxException
  {
    this.authenticator = authenticator;
    this.context = context;
    this.redirectUri = redirectUri;
    this.codeVerifier = codeVerifier;
  }

  /**
   * Must run before start(), because run calls serverSocket.accept. getByName(null) gives the
   * loopback address, so only the local machine can connect. If the redirect URI has no port,
   * getPort returns -1 and the ServerSocket constructor rejects it.
   */
  public void bindServerSocket() throws IOException, URISyntaxException
  {
    // create and bind socket connection that will be used to listen to incoming traffic
    InetAddress localhost = InetAddress.getByName(null);

    URIBuilder builder = new URIBuilder(redirectUri);
    // A backlog of 0 lets the implementation pick its default queue length.
    serverSocket = new ServerSocket(builder.getPort(), 0, localhost);
    authenticator.tracePrint("Server Socket Created on Port: " + builder.getPort());
  }

  public void stopListening() throws IOException
  {
    authenticator.tracePrint("Closing OAuth Listener Socket");
    close();
  }

  @Override
  public void run()
  {
    authenticator.tracePrint("In run() method of redirect handler ...");

    try
    {
      // Read the Authorization Code response from the provider
      try (ByteArrayOutputStream headerStream = new ByteArrayOutputStream())
      {
        // Blocks until the browser connects.
        socket = serverSocket.accept();
        int ch = 0;
        InputStream is = socket.getInputStream();
        // Reads byte by byte and skips CR. The first LF sets the -2 sentinel, so the loop stops
        // after the request line, and end of stream stops it too. Bytes are buffered raw and
        // decoded together as UTF-8 afterwards.
        while (ch >= 0)
        {
          ch = is.read();
          switch (ch)
          {
          case -1:
          case '\r':
            // end of stream, or a carriage return that is skipped
            break;
          case '\n':
            // the first line feed ends the request line
            ch = -2;
            break;
          default:
            headerStream.write((byte)ch);
            break;
          }
        }

        String resp = headerStream.toString("UTF-8");

        if (resp.startsWith("GET"))
        {
          // For "GET /cb?code=abc&state=x HTTP/1.1" this gives "/cb?code=abc&state=x". With no
          // '?', indexOf returns -1, the +1 makes the offset 0, and the whole path is treated as
          // the parameter list.
          String tmp = resp.split(" ")[1];
          authenticator.tracePrint("Path from OAuth Server: " + tmp);
          String[] params = tmp.substring(tmp.indexOf('?') + 1).split("&");
          String authCode = null;
          StringBuilder errorMsg = new StringBuilder();
          for (String param : params)
          {
            // A code ends the scan, so any error parameters after it are not read.
            if (param.startsWith("code="))
            {
              // substring(5) drops "code=", so "code=a%2Fb" decodes to "a/b".
              authCode = URLDecoder.decode(param.substring(5), "UTF-8");
              break;
            }
            if (param.startsWith("error="))
            {
              errorMsg.append(URLDecoder.decode(param.substring(6), "UTF-8"));
            }
            if (param.startsWith("error_description="))
            {
              errorMsg.append(" Description: " + URLDecoder.decode(param.substring(18), "UTF-8"));
            }
            if (param.startsWith("error_uri="))
            {
              errorMsg.append(" Link: " + URLDecoder.decode(param.substring(10), "UTF-8"));
            }
          }

          // Once the authorization code is retrieved, request the access/refresh tokens from provider
          String okResponse = "HTTP/1.1 200 OK";
          String badRequest = "HTTP/1.1 400 Bad Request";

          if (authCode != null)
          {
            String successMsg = "\r\n\r\n" + "The authorization code has been successfully retrieved. Requesting tokens from the service.";
            // The exchange runs synchronously on this thread, so the browser waits for its reply
            // until tokens come back.
            tokenResponse = authenticator.getAccessTokenFromCode(context, authCode, redirectUri, codeVerifier);

            if (tokenResponse.accessToken == null)
            {
              String errorDetails = authenticator.getResponseDetails(tokenResponse.keyContext);
              authenticator.tracePrint("Encountered issues while acquiring tokens:" + errorDetails);

              // Failure was encountered while trying to retrieve tokens, send error response
              writeResponse(socket.getOutputStream(), badRequest, successMsg,
                  "\r\n\r\nAuthorization code could not be exchanged for tokens.\r\nVerify that the values provided for client ID and client secret are correct.");
            }
            else
            {
              // refreshToken and scope are overwritten only when the reply carries them; otherwise
              // the authenticator keeps its earlier values.
              authenticator.accessToken = tokenResponse.accessToken;
              authenticator.tracePrint("AccessToken received");

              successMsg += "\r\n\r\n" + "Authentication successful. You may close this window and begin your session.";
              if (tokenResponse.refreshToken != null)
              {
                authenticator.refreshToken = tokenResponse.refreshToken;
                authenticator.tracePrint("RefreshToken received");
              }
              if (tokenResponse.scope != null)
              {
                authenticator.scope = tokenResponse.scope;
                authenticator.tracePrint("Scope: " + tokenResponse.scope);
              }
              // All tokens successfully retrieved, send success response
              writeResponse(socket.getOutputStream(), okResponse, successMsg);
            }
          }
          else
          {
            // Authorization code could not be retrieved, send error response
            writeResponse(socket.getOutputStream(), badRequest,
                "\r\n\r\nAuthorization code could not be acquired.\r\n" + "Verify that all fields provided are correct.\r\n");
          }
        }
      }
      catch (IOException e)
      {
        // Falls back to standard output when the authenticator has no trace writer.
        e.printStackTrace(authenticator.traceWriter != null ? authenticator.traceWriter : new PrintWriter(System.out, true));
      }
    }
    finally
    {
      try
      {
        // Runs even after an exception or a request that is not a GET, so both sockets are always
        // released.
        stopListening();
      }
      catch (IOException e)
      {
        e.printStackTrace(authenticator.traceWriter != null ? authenticator.traceWriter : new PrintWriter(System.out, true));
      }
    }
  }

  /**
   * Writes each argument in order with no separator. Each message text starts with "\r\n\r\n",
   * which ends the status line and opens the body, so "HTTP/1.1 400 Bad Request" plus that text
   * forms a minimal response with no headers.
   */
  private void writeResponse(OutputStream os, Object...msgs) throws IOException
  {
    for (Object msg : msgs)
    {
      if (msg instanceof byte[])
      {
        os.write((byte[])msg);
      }
      else
      {
        os.write(msg.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
  }

  private void close()
  {
    try
    {
      if (socket != null)
      {
        try
        {
          // Shutting down output sends the buffered reply and then ends the stream. The reply has
          // no Content-Length, so this is what tells the browser the body is complete.
          socket.shutdownOutput();
        }
        catch (IOException e)
        {
          // Ignore exception; the socket is closed below regardless
        }
        socket.close();
        authenticator.tracePrint("OAuth Listener Socket closed");
      }
      // Closing the server socket stops any further accept on this port.
      if (serverSocket != null)
      {
        serverSocket.close();
      }
    }
    catch (IOException e)
    {
      // Ignore exception
    }
  }
}
