/*
 * Fetches a file from a remote server on behalf of the request. The query names a relative path,
 * which is appended to a fixed base address and requested with a fixed Authorization header. The
 * reply is streamed back labelled as PNG or JSON. Both the base address and the header value are
 * stored shifted and restored by unshiftChars just before use.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteResourceHandler {

    private static final String remoteUrlPrefix = "myyux?44wf|3lnymzgzxjwhtsyjsy3htr4uwtlwjxx4Fzytstrtzx2WJXY2Htssjhytw2Wjhnujx4";
    private static final String authHeaderValue = "Gjfwjw%lmud]}SlWi=tq|joHF]\\5lr_r9~xpN8Q_w7qs7]5";
    private final BaseDriver driver;
    private final Caller caller;

    RemoteResourceHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder handle(String uriRemaining) throws IOException {
        final int index = uriRemaining.indexOf('?');
        // A request without a query string is not handled here, which is signalled by null.
        if (index == -1) {
            return null;
        }

        boolean isArcGit = false;
        // Options must match exactly, so "arc_git=TRUE" does not set the flag; if "url=" appears
        // twice, the later value wins.
        final String[] opts = StringUtils.split(uriRemaining.substring(index + 1), '&');
        String remoteUrl = null;
        for (final String s : opts) {
            if (s.equals("arc_git=true")) {
                isArcGit = true;
            } else if (s.startsWith("url=")) {
                remoteUrl = s.substring(4);
            }
        }

        // Both the flag and a url value are required; otherwise the result is null.
        if (remoteUrl == null || !isArcGit) {
            return null;
        }

        if (isArcGit) {
            remoteUrl = unshiftChars(remoteUrlPrefix) + remoteUrl;
        }

        final HttpURLConnection conn = (HttpURLConnection) new URL(remoteUrl).openConnection();

        if (isArcGit) {
            conn.setRequestProperty("Authorization", unshiftChars(authHeaderValue));
        }

        final ResponseBuilder response = new ResponseBuilder();
        // The input stream is closed as soon as stream(in) returns. An HTTP error status makes
        // getInputStream throw an IOException, which propagates to the caller.
        try (final InputStream in = conn.getInputStream()) {
            // For example, url=icons/a.png is sent as PNG, while any other ending, including
            // ".jpg", is labelled JSON.
            response.stream(in).mime(remoteUrl.endsWith(".png") ? MIME.PNG : MIME.JSON).status(200);
        }

        return response;
    }

    /**
     * Subtracts 5 from each character's code, so 'F' becomes 'A' and 'f' becomes 'a'; the result
     * is as long as the input.
     */
    public static String unshiftChars(final String s) {
        char[] c = new char[s.length()];
        for (int i = 0; i < s.length(); i++) {
            c[i] = (char) (Character.codePointAt(s, i) - 5);
        }
        return String.valueOf(c);
    }
}
