package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.util.Properties;

/**
 * Parses URLs of the form jdbc:zalmeto:driver:[//host[:port]][;]key=value;key=value...
 */
public class BaseURLParserConnectDrivers implements BaseURLParser {

  public static final String PREFIX = "jdbc:zalmeto:";

  @Override
  public boolean parse(String driverId, String url, Properties props) {
    String head = PREFIX + driverId + ':';
    if (url == null || !url.regionMatches(true, 0, head, 0, head.length())) {
      return false;
    }
    String rest = url.substring(head.length());
    if (rest.startsWith("//")) {
      int end = rest.indexOf(';');
      String address = end < 0 ? rest.substring(2) : rest.substring(2, end);
      rest = end < 0 ? "" : rest.substring(end + 1);
      int colon = address.lastIndexOf(':');
      if (colon > address.lastIndexOf(']')) {
        props.setProperty("portNumber", address.substring(colon + 1));
        address = address.substring(0, colon);
      }
      props.setProperty("serverName", address);
    }
    for (String pair : rest.split(";")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        props.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
      } else if (!pair.trim().isEmpty()) {
        return false;
      }
    }
    return true;
  }
}
