/*
 * Carries out HTTP Digest authentication lazily. authenticate does nothing; instead, the first 401
 * response passed to examineHttpResponse supplies the challenge (realm, nonce, qop, algorithm,
 * opaque) plus a fresh client nonce. Once a realm is held, setHttpHeaders computes a new
 * Authorization value for each non-login request. It uses the User and Password options, the
 * request method, path and query and, for auth-int, the body, and bumps the nonce count each time.
 * close clears the session state so that a later 401 starts a new challenge.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.IntParser;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Implements HTTP Digest authentication.
 *
 * <p>Accepts the "auth" and "auth-int" Quality of Protection (qop)
 * directives, as well as "-sess" variants of the digest algorithm.</p>
 */
public class DigestAuthenticator implements Authenticator {

  private final String name;
  private final String prefix;
  private final String headerName;

  // per-session
  private String realm;
  private String nonce;
  private String cnonce;
  private String qop;
  private String algorithm;
  private String opaque;
  /**
   * Incremented before each use, so the first signed request sends count 1. It is reset to 0 on a
   * new challenge or on close.
   */
  private int nonceCount;

  public DigestAuthenticator(String name, String prefix, String headerName) {
    this.name = name;
    this.prefix = prefix;
    this.headerName = headerName;
  }

  @Deprecated
  public DigestAuthenticator(String name, String prefix, String headerName, String servname) {
    this(name, prefix, headerName);
  }

  @Override
  public AuthType getType() {
    return AuthType.Digest;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String[] getOptionNames() {
    return DEFAULT_OPTION_NAMES;
  }

  @Override
  public boolean requiresUsername() {
    return true;
  }

  @Override
  public boolean requiresPassword() {
    return true;
  }

  @Override
  public void authenticate(AuthContext authContext) {
    // intentional no-op. The challenge is captured in examineHttpResponse.
  }

  @Override
  public void reauthenticate(AuthContext authContext) {
    authenticate(authContext);
  }

  @Override
  public void close(AuthContext authContext) {
    realm = null;
    algorithm = null;
    qop = null;
    nonce = null;
    cnonce = null;
    opaque = null;
    nonceCount = 0;
  }

  @Override
  public boolean authenticationPending() {
    // the challenge is taken from the server's 401 response, so nothing is pending.
    return false;
  }

  @Override
  public void setHttpHeaders(AuthContext authContext, HttpRequestBase request, CommandType requestTypeIndex) {
    // Until a challenge arrives no header is added, so the first request goes out unsigned and its
    // 401 supplies the challenge.
    if (requestTypeIndex != CommandType.LOGIN && realm != null) {
      final ConnectionOptions options = authContext.getOptions();
      final String username = options.getString("User");
      final char[] password = options.getChars("Password");
      final String prefix = getPrefix();
      String authorization = computeDigestHeader(prefix, username, realm, password,
          algorithm, nonce, request,
          qop, cnonce, ++nonceCount, opaque);
      request.setHeader(getHeaderName(), authorization);
    }
  }

  /**
   * Resets the digest so earlier input cannot leak in, then returns the lowercase hex form, two
   * characters per byte. MD5 yields 32 characters.
   */
  static String hash(MessageDigest algorithm, CharSequence text) {
    algorithm.reset();
    byte[] digest = algorithm.digest(StringUtils.toBytes(text));
    char [] hex = new char[digest.length * 2];
    HexCodec.encode(digest, 0, hex, 0, digest.length);
    return new String(hex).toLowerCase();
  }

  static String computeDigestHeader(String prefix, String username, String realm, char[] password,
      String algo, String nonce, HttpRequestBase request,
      String qop, String cnonce, int nonceCount, String opaque) {
    StringBuilder sb = new StringBuilder();
    // The digested URI is the path plus the query, such as /api/items?id=7. The same string goes
    // into the uri field of the header.
    String uri = request.getURI().getPath();
    if (request.getURI().getQuery() != null) {
      uri += '?' + request.getURI().getQuery();
    }

    // compute session-specific hash code.
    MessageDigest md;
    if (algo == null || algo.isEmpty()) {
      algo = "MD5";
    }
    try {
      // A -sess suffix names the session variant, but the digest itself uses the base algorithm,
      // so MD5-sess looks up MD5. An unknown algorithm raises error 9922.
      md = MessageDigest.getInstance(algo.toLowerCase().endsWith("-sess") ? algo.substring(0, algo.length() - 5) : algo);
    }
    catch (NoSuchAlgorithmException e) {
      throw ExceptionFactory.createWithCause(null, e, 9922, new Object[] { algo, "authentication" });
    }
    boolean sess = algo.toLowerCase().endsWith("-sess");
    if (sess) {
      // will need to recompute ha1.
      algo = algo.substring(0, algo.length() - 5);
    }

    // HA1 is H(username:realm:password), with the password chars appended directly from the array.
    sb.append(username).append(':').append(realm).append(':').append(password);
    String ha1 = hash(md, sb);
    String ha2;

    // In the session variant, HA1 is hashed again with the nonce and client nonce.
    if (sess) {
      // H( H( username ":" realm ":" password ) ":" nonce ":" cnonce )
      sb.setLength(0);
      sb.append(ha1).append(':').append(nonce).append(':').append(cnonce);
      ha1 = hash(md, sb);
    }

    sb.setLength(0);
    sb.append(request.getMethod()).append(':').append(uri);
    // HA2 is H(method:uri), or for auth-int H(method:uri:H(body)). A request without an entity
    // leaves nothing after the final colon.
    if ("auth-int".equalsIgnoreCase(qop)) {
      // auth-int also covers the digest of the entity body.
      sb.append(':');
      if (request instanceof HttpEntityEnclosingRequestBase) {
        HttpEntityEnclosingRequestBase post = (HttpEntityEnclosingRequestBase)request;
        HttpEntity entity = post.getEntity();
        if (entity != null) {
          // The body is read here to hash it and must still be sent afterwards, so a
          // non-repeatable entity is rejected with error 9922.
          if (!entity.isRepeatable()) {
            throw ExceptionFactory.create(9922, new Object[] { algo, entity.getClass() });
          }

          InputStream in = null;
          try {
            in = entity.getContent();
            md.reset();
            byte[] localHashSha = md.digest(StringUtils.readFully(in, null));
            char[] bodyHex = new char[localHashSha.length * 2];
            HexCodec.encode(localHashSha, 0, bodyHex, 0, localHashSha.length);
            sb.append(new String(bodyHex).toLowerCase());
          }
          catch (UnsupportedOperationException e) {
            throw ExceptionFactory.createWithCause(null, e, 9922, new Object[] { algo, entity.getClass() });
          }
          catch (IOException e) {
            throw ExceptionFactory.wrapIOException(e, entity.getClass().toString());
          }
          finally {
            // The stream is closed quietly whether hashing succeeds or fails. Read errors and
            // unsupported-content errors are wrapped with the entity class.
            StringUtils.closeQuietly(in);
          }
        }
      }
    }
    ha2 = hash(md, sb);

    // now compute response.
    sb.setLength(0);
    sb.append(ha1).append(':').append(nonce).append(':');

    // With qop auth or auth-int, the response is H(HA1:nonce:nc:cnonce:qop:HA2), where nc is the
    // nonce count formatted by IntParser in lowercase. Otherwise the response is H(HA1:nonce:HA2).
    if ("auth".equalsIgnoreCase(qop) || "auth-int".equalsIgnoreCase(qop)) {
      sb.append(IntParser.format(nonceCount, 16, 8).toLowerCase()).append(':').append(cnonce);
      sb.append(':').append(qop).append(':');
    }
    sb.append(ha2);
    final String response = hash(md, sb);

    // now produce the Authorization header.
    sb.setLength(0);

    sb.append(prefix);

    // A space is added only if the prefix lacks one, so both "Digest" and "Digest " give a single
    // separator.
    if (sb.charAt(sb.length() - 1) != ' ') {
      sb.append(' ');
    }

    sb.append("username=\"").append(username).append("\", realm=\"").append(realm);
    sb.append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri);
    sb.append("\", algorithm=\"").append(algo == null ? "MD5" : algo).append('"');

    // qop, nc and cnonce are only sent when the challenge offered a qop. response and opaque are
    // always appended.
    if (!StringUtils.isBlank(qop)) {
      sb.append(", qop=").append(quote(qop)).append(", nc=");
      sb.append(IntParser.format(nonceCount, 16, 8).toLowerCase());
      sb.append(", cnonce=\"").append(cnonce).append('"');
    }
    sb.append(", response=\"").append(response).append("\", opaque=\"");
    sb.append(opaque).append('"');
    return sb.toString();
  }

  /**
   * Quotes the value only when both a comma and a space occur. "auth, auth-int" is quoted, while
   * "auth" and "auth,auth-int" go out bare.
   */
  private static String quote(String val) {
    // quote the value only if it contains both a comma and a space.
    if (val.indexOf(',') > -1 && val.indexOf(' ') > -1) {
      return '"' + val + '"';
    }
    return val;
  }

  @Override
  public void examineHttpResponse(HttpResponse response, CommandType requestTypeIndex) {
    if (response != null) {
      if (response.getStatusLine().getStatusCode() != 401) {
        // ignore all responses but 401
        return;
      }
      // scan response headers for WWW-Authenticate
      // only if we have not yet established a realm; the
      // established realm is used to remember that we have an
      // established session.
      if (realm == null) {

        final Header wwwAuth = response.getFirstHeader("WWW-Authenticate");
        if (wwwAuth == null) {
          return;
        }
        // Clears every challenge field and picks a 32-character random client nonce, which is a
        // UUID without its dashes. This keeps anything left from an earlier partial challenge out
        // of the new one.
        algorithm = null;
        nonce = null;
        opaque = null;
        qop = null;
        realm = null;
        cnonce = UUID.randomUUID().toString().replace("-", "");
        nonceCount = 0;
        for (HeaderElement e : wwwAuth.getElements()) {
          String name = e.getName();
          // An element name may start with the scheme word, as in "Digest realm". It is stripped
          // and trimmed so the switch sees realm.
          if (name.startsWith("Digest")) {
            name = name.substring(6).trim();
          }
          switch (name) {
          case "qop":
            qop = e.getValue();
            // A list such as "auth,auth-int" offers a choice: auth is taken where offered, else
            // auth-int, so the hash and the header carry one qop.
            if (qop != null) {
              // For auth-int,auth the first pass picks auth-int and the second replaces it with
              // auth. For auth,auth-int, auth is kept because qop already equals auth.
              for (String listed : qop.split(",")) {
                String offered = listed.trim();
                if ("auth".equalsIgnoreCase(offered)
                    || ("auth-int".equalsIgnoreCase(offered) && !"auth".equalsIgnoreCase(qop))) {
                  qop = offered;
                }
              }
            }
            break;
          case "opaque":
            opaque = e.getValue();
            break;
          case "nonce":
            nonce = e.getValue();
            break;
          case "realm":
            // If the challenge carries no realm, realm stays null and the next 401 is parsed
            // afresh.
            realm = e.getValue();
            break;
          case "algorithm":
            algorithm = e.getValue();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public String getPrefix() {
    return prefix == null ? DIGEST : prefix;
  }

  /**
   * Get the header name for this Authenticator.
   *
   * @return Authorization header name
   */
  public String getHeaderName() {
    return headerName == null ? "Authorization" : headerName;
  }

  private static final String DIGEST = "Digest ";
}
