package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/** Makes Kerberos clients for a server principal, logging in through a JAAS configuration entry. */
public final class GssClientFactory {

  private static final String KERBEROS_V5 = "1.2.840.113554.1.2.2";

  private GssClientFactory() {
  }

  /**
   * A client for the service principal. The JAAS entry loginConfigName logs the user in; without
   * such an entry the credentials the JVM already holds are used. DrdaException 7149 on failure.
   */
  public static GssClient createClient(String servicePrincipalName, String loginConfigName) throws DrdaException {
    Subject subject = null;
    try {
      LoginContext login = new LoginContext(loginConfigName);
      try {
        login.login();
      } catch (LoginException e) {
        throw new DrdaException(7149, e.getMessage());
      }
      subject = login.getSubject();
    } catch (LoginException | SecurityException e) {
      subject = null;
    }
    try {
      GSSManager manager = GSSManager.getInstance();
      GSSName server = manager.createName(servicePrincipalName, GSSName.NT_USER_NAME);
      GSSContext context = manager.createContext(server, new Oid(KERBEROS_V5), null, GSSContext.DEFAULT_LIFETIME);
      context.requestMutualAuth(true);
      return new GssClient(context, subject);
    } catch (Exception e) {
      throw new DrdaException(7149, e.getMessage());
    }
  }
}
