package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts of one driver, read from the bundle "Messages" beside this class. Every message
 * starts with the product and driver prefixes of BaseLocalMessages.
 */
public class BaseMessages {

  private final String prefix;
  private final ResourceBundle bundle;

  public BaseMessages(String driverName) {
    BaseLocalMessages local = new BaseLocalMessages();
    this.prefix = local.getProductPrefix() + local.getDriverPrefix(driverName);
    ResourceBundle b;
    try {
      b = ResourceBundle.getBundle(BaseMessages.class.getPackage().getName() + ".Messages");
    } catch (MissingResourceException e) {
      b = null;
    }
    this.bundle = b;
  }

  /**
   * The text of a message number with {0}, {1}... replaced by params. With withCode the number
   * follows the prefixes in brackets. A number with no text gives "Error nnnn".
   */
  public String getMessage(int code, String[] params, boolean withCode) {
    String text = null;
    if (bundle != null && bundle.containsKey(Integer.toString(code))) {
      text = bundle.getString(Integer.toString(code));
    }
    if (text == null) {
      text = "Error " + code;
    } else if (params != null) {
      text = MessageFormat.format(text.replace("'", "''"), (Object[]) params);
    }
    return withCode ? prefix + '[' + code + "] " + text : prefix + text;
  }

  /** A text that is already known, with {0}... replaced by params and the prefixes added. */
  public String formatMessage(String text, String[] params, boolean withCode) {
    String body = text == null ? "" : text;
    if (params != null) {
      body = MessageFormat.format(body.replace("'", "''"), (Object[]) params);
    }
    return prefix + body;
  }

  /** A text with one parameter appended in brackets, or the text alone when there is none. */
  public String buildMessage(String text, String param) {
    return param == null ? prefix + text : prefix + text + " [" + param + ']';
  }
}
