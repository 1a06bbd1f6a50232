package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc.BaseMessages;

/**
 * Represents a BaseMessages implementation for resource bundles.
 */
public abstract class LocalizedMessages extends BaseMessages {
  private static String footprint = "$Revision$";
  private static BaseMessages fallbackMessages;
  public static final int errorCodeBase = 8001;
  static {
    // Loaded once when the class loads. A missing bundle makes getBundle throw, and class
    // initialisation then fails.
    ResourceBundle b = ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc.CloudLocal");
    fallbackMessages = new BaseMessages();
    fallbackMessages.setBundle(b);
  }

  /**
   * Gets the bundle value for an error code and substitutes arguments
   * into the string.
   *
   * @param  errorcode error code of message.
   * @param  args array of substitution arguments.
   * @return formatted message string for error code.
   */
  @Override
  public String getMessage(int errorcode, String[] args) {
    String r;
    try {
      // Only a MissingResourceException falls back to the shared bundle, and the fallback lookup
      // may throw the same exception.
      r = super.getMessage(errorcode, args);
    } catch (MissingResourceException ex) {
      r = fallbackMessages.getMessage(errorcode, args);
    }
    return r;
  }

}
