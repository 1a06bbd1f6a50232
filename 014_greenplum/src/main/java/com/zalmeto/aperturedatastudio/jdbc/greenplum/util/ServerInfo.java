package com.zalmeto.aperturedatastudio.jdbc.greenplum.util;

/**
 * What the driver learned of the server at login, such as the number of its server setting.
 */
public class ServerInfo {
  private final int serverSetting;

  public ServerInfo(int serverSetting) {
    this.serverSetting = serverSetting;
  }

  public int getServerSetting() {
    return serverSetting;
  }
}
