/*
 * Proxies a remote resource for the portal when the request query asks for it. The target URL and
 * Authorization header are built from the two encoded constants at request time, and the reply is
 * streamed back.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteResourceFetcher {
  private static final String REMOTE_BASE_URL = "myyux?44wf|3lnymzgzxjwhtsyjsy3htr4uwtlwjxx4Fzytstrtzx2WJXY2Htssjhytw2Wjhnujx4";
  private static final String REMOTE_AUTH_VALUE = "Gjfwjw%lmud]}SlWi=tq|joHF]\\5lr_r9~xpN8Q_w7qs7]5";

  private final BaseDriver driver;
  private final Caller caller;

  RemoteResourceFetcher(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  /**
   * Returns null unless the query holds both arc_git=true and a url= entry; the url value is taken
   * as written and appended to the decoded base. For example, "?arc_git=true&url=a/b.png" fetches
   * the base plus "a/b.png" and labels it PNG, while any other ending is labelled JSON. Connection
   * or HTTP error statuses surface from getInputStream as IOException.
   */
  ResponseBuilder fetchRemoteResource(String requestPath) throws IOException {
    int queryIdx = requestPath.indexOf(63);
    if (queryIdx == -1) {
      return null;
    }

    String query = requestPath.substring(queryIdx + 1);
    String[] params = StringUtils.split(query, '&');
    String url = null;
    boolean needsAuth = false;

    for (String param : params) {
      if (param.equals("arc_git=true")) {
        needsAuth = true;
      } else if (param.startsWith("url=")) {
        url = param.substring(4);
      }
    }

    if (url == null || !needsAuth) {
      return null;
    }

    if (needsAuth) {
      url = decodeString(REMOTE_BASE_URL) + url;
    }

    HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
    if (needsAuth) {
      conn.setRequestProperty("Authorization", decodeString(REMOTE_AUTH_VALUE));
    }

    ResponseBuilder response = new ResponseBuilder();
    try (InputStream in = conn.getInputStream()) {
      response.body(in).contentType(url.endsWith(".png") ? MIME.PNG : MIME.JSON).status(200);
    }
    return response;
  }

  // shifts every character back by 5
  public static String decodeString(String str) {
    char[] chars = new char[str.length()];
    for (int i = 0; i < str.length(); i++) {
      chars[i] = (char)(Character.codePointAt(str, i) - 5);
    }
    return String.valueOf(chars);
  }
}
