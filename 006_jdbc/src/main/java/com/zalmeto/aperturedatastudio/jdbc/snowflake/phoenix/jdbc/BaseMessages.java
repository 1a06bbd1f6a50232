package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of numbered messages, read from a resource bundle keyed by the message code. A code the
 * bundle lacks, or a missing bundle, throws MissingResourceException, so a subclass can fall back
 * to another bundle.
 */
public class BaseMessages {

  private ResourceBundle bundle;

  public void setBundle(ResourceBundle bundle) {
    this.bundle = bundle;
  }

  /**
   * The text of errorcode with args put in place of its {0}, {1}, ... markers; null args leaves
   * the text as it is.
   */
  public String getMessage(int errorcode, String[] args) {
    String key = Integer.toString(errorcode);
    if (bundle == null) {
      throw new MissingResourceException("No message bundle", getClass().getName(), key);
    }
    String text = bundle.getString(key);
    return args == null ? text : MessageFormat.format(text, (Object[]) args);
  }
}
