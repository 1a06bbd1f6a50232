/*
 * Holds one rule that tests an HTTP response body and names the action, with an optional message,
 * to take when the rule matches. A rule is either a literal byte pattern searched in the raw
 * content buffer, or a path plus text compared against a node of the parsed JSON body. matches
 * runs the test, and resolveMessage fills {field} placeholders in the message from the JSON body.
 * write and read carry a rule to and from an Action XML element.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.util.ByteSearcher;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.util.SearchException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A matching rule for HTTP response content, and the action that should
 * result if a match is found.
 *
 */
public class ActionRule {
  /**
   * Path into the parsed JSON body; null or empty makes the rule a raw byte search.
   */
  private final String                    path;
  /**
   * A byte[] pattern for the raw search or a String compared with node text; null makes the rule
   * match anything.
   */
  private final Object                    value;
  private final ActionType                action;
  private final String                    message;
  private static final ByteSearcher       SEARCHER                     = new ByteSearcher();
  /** Matching rule element name. */
  public static final String              ACTION_ELEMENT               = "Action";

  /**
   * Constructs an action rule using individual properties. The matching rule
   * is either a literal byte pattern, or a path specification for a JSON node
   * and a literal value separated by a tilde.
   *
   * @param   source
   *            String containing the matching rule.
   * @param   action
   *            String specifying the action and message.
   */
  public ActionRule(String source, String action) {
    if (source == null) {
      path = null;
      value = null;
    } else {
      // Only the first tilde splits, so "status~a~b" gives path "status" and value "a~b"; without
      // a tilde the whole source becomes a byte pattern.
      final int             t = source.indexOf('~');
      path = (t == -1 ? null : source.substring(0, t));
      if (t == -1) {
        value = source.getBytes(StringUtils.CHARSET);
      } else {
        value = source.substring(t + 1);
      }
    }
    // action must be non-null, and the part before the first comma must name an ActionType
    // constant or valueOf throws; everything after that comma, later commas included, is the
    // message.
    final int                             comma = action.indexOf(',');
    if (comma > -1) {
      this.action = ActionType.valueOf(action.substring(0, comma));
      this.message = action.substring(comma + 1);
    } else {
      this.action = ActionType.valueOf(action);
      this.message = null;
    }
  }

  public ActionRule(String path, Object value, ActionType action, String msg) {
    this.path = path;
    this.value = value;
    this.action = action;
    this.message = msg;
  }

  /**
   * Decides if this action rule matches a piece of HTTP response content.
   *
   * @param   content
   *            HttpContent to be checked.
   * @return  true if the contents match, otherwise false.
   */
  public boolean matches(HttpContent content) {
    if (value == null) {
      return (true);
    }
    if (content == null) {
      return (false);
    } else if ((path == null) || path.isEmpty()) {
      int                                   i = -1;
      if (content.getContentBuffer() != null) {
        try {
          final byte[] c = content.getContentBuffer().getBytes(512);
          // A String value, which the four-argument constructor or read can supply, is turned into
          // bytes here; a SearchException leaves i at -1, so the rule does not match.
          i = SEARCHER.search(c, value instanceof String ? value.toString().getBytes(StringUtils.CHARSET) : (byte[]) value, 0, c.length);
        } catch (final SearchException e) {
        }
        return (i > -1);
      } else {
        return (false);
      }
    } else if (content.isBinary()) {
      return (false);
    } else if (content.getJsonNode() == null) {
      return (false);
    } else {
      final JsonNode node = StringUtils.findNode(content.getJsonNode(), path);
      if (node == null) {
        return (false);
      } else {
        // True only when value is a String equal to the node text.
        return (node.asText().equals(value));
      }
    }
  }

  public ActionType getAction() {
    return (action);
  }

  public String getMessage() {
    return (message);
  }

  public String getMatch() {
    return (value instanceof byte[] ? new String((byte[]) value, StringUtils.CHARSET) : null);
  }

  public String resolveMessage(HttpContent content) {
    String m = message;
    final JsonNode node = (content == null ? null : content.getJsonNode());
    if ((node != null) && (m != null)) {
      // Each {name} becomes the text of the node findNode returns for name, or the whole JSON body
      // when none is found; if the node for code has text 7, "Failed {code}" becomes "Failed 7".
      int open = m.indexOf('{');
      while (true) {
        final int close = (open == -1 ? -1 : m.indexOf('}', open));
        if (close == -1) {
          break;
        } else {
          final String      field = m.substring(open + 1, close);
          final JsonNode    found = StringUtils.findNode(node, field);
          final String      replacement = (found == null ? node.toString() : found.asText());
          m = m.substring(0, open) + replacement + m.substring(close + 1);
          // The search resumes past the inserted text, so braces in a replacement are not
          // expanded; a '{' with no later '}' ends the loop.
          open = m.indexOf('{', open + replacement.length());
        }
      }
    }
    return (m);
  }

  @Override
  public String toString() {
    return (message == null ? action.toString() : action.toString() + ':' + message);
  }
  
  public void write(XMLStreamWriter writer, int code) throws XMLStreamException {
    writer.writeStartElement(ACTION_ELEMENT);
    // code packs two values: 1017 gives code "17" and operation WriteMode.values()[1], so code /
    // 1000 must be a valid WriteMode index.
    writer.writeAttribute("code", Integer.toString(code % 1000));
    writer.writeAttribute("operation", WriteMode.values()[code / 1000].toString());
    writer.writeAttribute("action", action.toString());
    if (path != null) {
      writer.writeAttribute("path", path);
    }
    if (value instanceof String) {
      writer.writeAttribute("text", (String) value);
    }
    if (value instanceof byte[]) {
      writer.writeAttribute("match", new String((byte[]) value, StringUtils.CHARSET));
    }
    if (!StringUtils.isEmpty(message)) {
      writer.writeAttribute("message", message);
    }
    writer.writeEndElement();
  }

  public static ActionRule read(XMLStreamReader reader) {
    final ActionType                action = ActionType.valueOf(reader.getAttributeValue(null, "action"));
    final String                    path = reader.getAttributeValue(null, "path");
    final String                    message = reader.getAttributeValue(null, "message");
    // text takes precedence over match, and only match is turned back into bytes, mirroring write;
    // the code and operation attributes are not read back.
    Object                          target = reader.getAttributeValue(null, "text");
    if (target == null) {
      target = reader.getAttributeValue(null, "match");
      if (target != null) {
        target = ((String) target).getBytes(StringUtils.CHARSET);
      }
    }
    return (new ActionRule(path, target, action, message));
  }
}
