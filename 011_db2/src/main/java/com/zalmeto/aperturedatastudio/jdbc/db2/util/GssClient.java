package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import org.ietf.jgss.GSSContext;

import javax.security.auth.Subject;
import java.security.PrivilegedExceptionAction;

/** One Kerberos (GSS) security context with the server, run as the logged-in subject. */
public class GssClient {
  private final GSSContext context;
  private final Subject subject;

  GssClient(GSSContext context, Subject subject) {
    this.context = context;
    this.subject = subject;
  }

  /** The token to send for the server's token (none at the start); DrdaException 7149 on failure. */
  public byte[] createToken(byte[] serverToken) throws DrdaException {
    final byte[] input = serverToken == null ? new byte[0] : serverToken;
    try {
      PrivilegedExceptionAction<byte[]> step = () -> context.initSecContext(input, 0, input.length);
      return subject == null ? step.run() : Subject.doAs(subject, step);
    } catch (Exception e) {
      throw new DrdaException(7149, e.getMessage());
    }
  }
}
