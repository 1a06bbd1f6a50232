package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a path and a query-parameter list in which each name appears at most once; toString
 * rebuilds the full URI.
 */
public class UriBuilder implements Cloneable
{
  public static final Pattern INDEX_SUFFIX = Pattern.compile("\\[(\\d+)\\]$");
  public static final Pattern NON_DIGIT_SUFFIX = Pattern.compile("\\[(\\D)\\]$");
  private String uri;
  private List<NameValuePair> parameters = null;
  private boolean encodeNames = false;
  private boolean encodeValues = true;
  /**
   * Indexed by unsigned byte value; true means the byte is written as %XX.
   */
  private static final boolean[] needsEncoding = new boolean[256];

  // Letters, digits and the unreserved marks are written as they are; everything else is percent-encoded
  static
  {
    Arrays.fill(needsEncoding, true);
    // ASCII 65..90 are A-Z; adding 32 gives a-z.
    for (int i = 65; i <= 90; ++i)
      needsEncoding[i] = needsEncoding[i + 32] = false;
    // ASCII digits 0-9.
    for (int i = 48; i <= 57; ++i)
      needsEncoding[i] = false;
    needsEncoding[(int) '-'] = needsEncoding['_'] = needsEncoding['.'] = false;
    needsEncoding['!'] = needsEncoding['~'] = needsEncoding['*'] = false;
    needsEncoding['\''] = needsEncoding['('] = needsEncoding[')'] = false;
  }

  public UriBuilder(CharSequence uri)
  {
    parseUri(uri.toString());
  }

  public UriBuilder(HttpRequestBase reqOrResp)
  {
    parseUri(reqOrResp.getURI().toString());
  }

  /**
   * The parameter list is copied, so adding or removing on either builder leaves the other
   * unchanged.
   */
  public UriBuilder(UriBuilder other)
  {
    setPath(other.uri);
    setParameters(other.parameters);
    setEncodeNames(other.encodeNames);
    setEncodeValues(other.encodeValues);
  }

  public UriBuilder copy()
  {
    return new UriBuilder(this);
  }

  public UriBuilder(URI uri)
  {
    parseUri(uri.toString());
  }

  public UriBuilder(URL url)
  {
    parseUri(url.toString());
  }

  /**
   * Splits at the first '?'. Pieces without '=' are dropped. Values are decoded as UTF-8 but names
   * are not, and a later duplicate name replaces the earlier one.
   */
  void parseUri(String uri)
  {
    int index = uri.indexOf('?');
    if (index == -1)
    {
      this.uri = uri;
      return;
    }


    this.uri = uri.substring(0, index);
    String[] params = uri.substring(index + 1).split("&");
    try
    {
      // UTF-8 is always supported, so the empty catch below is not reached.
      for (String param : params)
      {
        int pos = param.indexOf('=');
        if (pos > -1)
          setParameter(param.substring(0, pos), URLDecoder.decode(param.substring(pos + 1), "UTF-8"));
      }
    } catch (UnsupportedEncodingException ex)
    {
    }
  }

  public void setPath(String path)
  {
    uri = path;
  }

  public String getPath()
  {
    return uri;
  }

  public String getParameter(String name)
  {
    if (parameters == null)
      return null;
    for (NameValuePair pair : parameters)
    {
      if (pair.getName().equals(name))
        return pair.getValue();
    }
    return null;
  }

  /**
   * A null value removes the name. Replacing a value moves the name to the end of the list. The
   * list goes back to null when empty, so toString returns the bare path.
   */
  public void setParameter(String name, String value)
  {
    if (parameters == null)
    {
      if (value == null)
        return;
      parameters = new ArrayList<NameValuePair>();
    }
    Iterator<NameValuePair> it = parameters.iterator();
    while (it.hasNext())
    {
      if (it.next().getName().equals(name))
      {
        it.remove();
        if (value == null)
        {
          if (parameters.isEmpty())
            parameters = null;
          return;
        }
        // Names are unique, so only the first match needs removing.
        break;
      }
    }
    if (value != null)
      parameters.add(new BasicNameValuePair(name, value));
  }

  /**
   * The regex must match the whole name; the first match in insertion order is returned.
   */
  public NameValuePair findParameter(String regex)
  {
    if (parameters == null)
      return null;
    Pattern pattern = Pattern.compile(regex);
    for (NameValuePair pair : parameters)
    {
      if (pattern.matcher(pair.getName()).matches())
        return pair;
    }
    return null;
  }

  /**
   * An empty list is stored as null, the same as no parameters.
   */
  public void setParameters(List<NameValuePair> values)
  {
    if ((values == null) || (values.isEmpty()))
    {
      parameters = null;
    } else
    {
      parameters = new ArrayList<NameValuePair>(values);
    }
  }

  public void setEncodeNames(boolean value)
  {
    encodeNames = value;
  }

  public void setEncodeValues(boolean value)
  {
    encodeValues = value;
  }

  /**
   * The first parameter follows '?' and later ones '&'. By default only values are encoded. A pair
   * may expand into several entries, e.g. "ids[,]"="1,2" gives "?ids=1&ids=2".
   */
  @Override
  public String toString()
  {
    if (parameters == null)
      return uri;
    StringBuilder buffer = new StringBuilder(uri);
    char sep = '?';
    for (NameValuePair pair : parameters)
    {
      for (NameValuePair expanded : expandPair(pair))
      {
        buffer.append(sep);
        String name = expanded.getName();
        if (encodeNames)
          buffer.append(encodeComponent(name));
        else
          buffer.append(name);
        buffer.append('=');
        if (encodeValues)
          buffer.append(encodeComponent(expanded.getValue()));
        else
          buffer.append(expanded.getValue());
        sep = '&';
      }
    }
    return buffer.toString();
  }

  public static List<NameValuePair> expandPair(NameValuePair pair)
  {
    return expandValues(pair.getName(), pair.getValue());
  }

  // A name ending in "[x]" with a non-digit x splits the value on x; a trailing "[n]" index is dropped
  public static List<NameValuePair> expandValues(String name, String value)
  {
    String separator = null;
    String baseName;
    // The non-digit check runs first, e.g. "ids[3]"="x" becomes the single pair ids=x.
    Matcher m = NON_DIGIT_SUFFIX.matcher(name);
    if (m.find())
    {
      separator = m.group(1);
      baseName = m.replaceAll("");
    } else
      baseName = INDEX_SUFFIX.matcher(name).replaceAll("");
    return splitValues(baseName, value, separator);
  }

  protected static List<NameValuePair> splitValues(String name, String value, String separator)
  {
    String[] values;
    // The separator is matched literally, and String.split drops trailing empties, so "a,b," gives
    // two values.
    if (separator != null)
      values = value.split(Pattern.quote(separator));
    else
      values = new String[]{value};
    List<NameValuePair> pairs = new ArrayList<NameValuePair>(values.length);
    for (int i = 0; i < values.length; ++i)
      pairs.add(new BasicNameValuePair(name, values[i]));
    return pairs;
  }

  /**
   * Form-style encoding: a space becomes '+', and bytes outside the table become uppercase %XX,
   * e.g. "a b/" gives "a+b%2F".
   */
  public static final String encodeComponent(CharSequence data)
  {
    byte[] bytes = StringUtils.toBytes(data);
    // Each byte yields at most three characters.
    char[] buffer = new char[bytes.length * 3];
    int pos = 0;
    for (byte oneByte : bytes)
    {
      // Masking maps negative bytes to 128..255, all of which are encoded.
      int c = oneByte & 0xff;
      if (c == 32)
      {
        buffer[(pos++)] = '+';
      } else
      {
        if (needsEncoding[c])
        {
          buffer[(pos++)] = '%';
          buffer[(pos++)] = HexCodec.HEX_DIGITS[((c & 0xf0) >> 4)];
          buffer[(pos++)] = HexCodec.HEX_DIGITS[(c & 0xf)];
        } else
        {
          buffer[(pos++)] = (char) c;
        }
      }
    }
    return new String(buffer, 0, pos);
  }

  /**
   * Equality compares the rendered string, so parameter order and encode flags both count.
   */
  @Override
  public boolean equals(Object rhs)
  {
    return ((rhs instanceof UriBuilder)) && (toString().equals(rhs.toString()));
  }

  @Override
  public int hashCode()
  {
    return toString().hashCode();
  }

  /**
   * Uses the copy constructor rather than super.clone, so the parameter list is not shared.
   */
  @Override
  public Object clone()
      throws CloneNotSupportedException
  {
    return copy();
  }
}
