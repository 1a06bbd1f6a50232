package com.zalmeto.aperturedatastudio.jdbc.jira.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.ChecksumConfigSource;

/**
 * class JiraConfig encapsulates the variables found in the jira.rest file.  The
 * class can be created and its checksum verified to ensure the jira.rest file
 * hasn't been re-written.
 */
public class JiraConfig extends ChecksumConfigSource {

  /**
   * returns to the location of the Jira configuration file
   * @return path, package and filename of configuration file
   */
  @Override
  public String getConfigPath() {
    // This is a classpath resource path, so the file must be packaged in the
    // com/zalmeto/aperturedatastudio/jdbc/jira directory.
    return "/com/zalmeto/aperturedatastudio/jdbc/jira/jira.rest";
  }

  /**
   * @return  checksum of the jira.rest file
   */
  @Override
  public byte[] getExpectedChecksum(){
    // The 16 bytes must equal the checksum of the file named by getConfigPath. Rewriting that file
    // without updating this array makes the checksum check fail.
    return new byte[] {
      0x09, (byte)0xb4, (byte)0x9b,0x2a,
      0x77, (byte)0xde,(byte)0xcc,0x1a,
      (byte)0xac, (byte)0x86,0x52,(byte)0xe2,
      0x3d, (byte)0xb0,(byte)0xf2,(byte)0xff
    };
  }
}
