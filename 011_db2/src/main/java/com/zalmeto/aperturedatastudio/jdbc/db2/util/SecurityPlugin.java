package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/**
 * A security plugin the user names by class (connection property GSSPluginName): it gives the
 * ticket sent for the user at login, for the server principal it is told of or knows.
 */
public interface SecurityPlugin {
  String getServerPrincipalName();

  void setServerPrincipalName(String name);

  byte[] getTicket(String user, String password, byte[] serverSeed) throws Exception;
}
