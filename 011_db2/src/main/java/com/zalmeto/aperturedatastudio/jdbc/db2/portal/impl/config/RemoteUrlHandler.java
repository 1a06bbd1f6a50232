package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteUrlHandler {
    private final BaseDriver driver;
    private final Caller caller;

    RemoteUrlHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder handle(String query) throws IOException {
        final int urlIndex = query.indexOf(63);
        if (urlIndex == -1) {
            return null;
        }

        final String[] params = StringUtils.split(query.substring(urlIndex + 1), '&');

        boolean arcGitRequest = false;
        String path = null;
        for (final String param : params) {
            if (param.equals("arc_git=true")) {
                arcGitRequest = true;
            }
            else if (param.startsWith("url=")) {
                path = param.substring("url=".length());
            }
        }
        if (path == null || !arcGitRequest) {
            return null;
        }

        if (arcGitRequest) {
            path = unshift(shiftedUrlPrefix) + path;
        }

        final HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        if (arcGitRequest) {
            connection.setRequestProperty("Authorization", unshift(shiftedAuthorization));
        }
        final ResponseBuilder responseBuilder = new ResponseBuilder();
        try (InputStream inputStream = connection.getInputStream()) {
            responseBuilder.readFrom(inputStream).setMimeType(path.endsWith(".png") ? MIME.PNG : MIME.JSON).setStatus(200);
        }
        return responseBuilder;
    }
    private static final String shiftedUrlPrefix = "myyux?44wf|3lnymzgzxjwhtsyjsy3htr4uwtlwjxx4Fzytstrtzx2WJXY2Htssjhytw2Wjhnujx4";
    private static final String shiftedAuthorization = "Gjfwjw%lmud]}SlWi=tq|joHF]\\5lr_r9~xpN8Q_w7qs7]5";
    // Shifts every character of the text down by 5 code points.
    public static String unshift(String text) {
        char[] chars = new char[text.length()];
        for (int i = 0; i < text.length(); i++) {
            chars[i] = (char) (text.codePointAt(i) - 5);
        }
        return String.valueOf(chars);
    }
}
