package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import java.sql.SQLException;

/**
 * Parses "jdbc:<prefix>:<driverId>..." URLs into connection properties. State lives in fields, so
 * an instance parses one URL at a time.
 */
public class BaseURLParserConnectDrivers implements BaseURLParser {
    private static String footprint;
    protected String driverId;
    protected String remainingUrl;
    protected BaseConnectionProperties connectProps;
    public static final String OPEN_QUOTES = "('\"";
    public static final String CLOSE_QUOTES = ")'\"";

    @Override
    public boolean parse(String driverCode, String host, BaseConnectionProperties props) throws SQLException {
        boolean result = false;
        this.driverId = driverCode;
        this.remainingUrl = host;
        this.connectProps = props;
        if (null != this.remainingUrl && "jdbc:".regionMatches(true, 0, this.remainingUrl, 0, 5)) {
            this.remainingUrl = this.remainingUrl.substring(5);
            if (this.matchDriverPrefix()) {
                if (null != this.connectProps) {
                    if (this.parseServerAddress() && this.parseProperties()) {
                        result = true;
                    }
                }
                else {
                    result = true;
                }
            }
        }
        return result;
    }

    protected final boolean matchDriverPrefix() {
        boolean result = false;
        final String prefix = com.zalmeto.aperturedatastudio.jdbcx.redshift.base.BaseDataSource.getSubProtocolPrefix();
        if (this.remainingUrl.regionMatches(true, 0, prefix, 0, prefix.length())) {
            this.remainingUrl = this.remainingUrl.substring(prefix.length());
            if (!this.remainingUrl.isEmpty() && this.remainingUrl.charAt(0) == ':') {
                this.remainingUrl = this.remainingUrl.substring(1);
                result = true;
            }
        }
        if (result) {
            result = false;
            if (this.remainingUrl.regionMatches(true, 0, this.driverId, 0, this.driverId.length())) {
                this.remainingUrl = this.remainingUrl.substring(this.driverId.length());
                if (0 == this.remainingUrl.length() || this.remainingUrl.charAt(0) == ':' || this.remainingUrl.charAt(0) == ' ') {
                    result = true;
                }
            }
        }
        return result;
    }

    protected final boolean parseServerAddress() {
        if (null == this.remainingUrl || 0 == this.remainingUrl.length()) {
            return false;
        }
        boolean result = false;
        int terminatorIdx = 0;
        boolean hasPort = false;
        boolean selectedTerm = false;
        boolean bracketedIPv6 = false;
        if (this.remainingUrl.regionMatches(true, 0, ":http://", 0, 8)) {
            this.connectProps.setProperty("encryptionMethod", "noEncryption");
            // Dropping ":http" (or ":https" below) leaves "://..." for the next check.
            this.remainingUrl = this.remainingUrl.substring(5);
        }
        else if (this.remainingUrl.regionMatches(true, 0, ":https://", 0, 9)) {
            this.connectProps.setProperty("encryptionMethod", "SSL");
            this.remainingUrl = this.remainingUrl.substring(6);
        }
        if (this.remainingUrl.regionMatches(true, 0, "://", 0, 3)) {
            this.remainingUrl = this.remainingUrl.substring(3);
            int requiredTrustedPathIdx = this.remainingUrl.indexOf(59);
            // A single trailing ';' is dropped so it is not taken as the start of properties.
            if (requiredTrustedPathIdx >= 0 && requiredTrustedPathIdx == this.remainingUrl.length() - 1) {
                this.remainingUrl = this.remainingUrl.substring(0, requiredTrustedPathIdx);
                requiredTrustedPathIdx = -1;
            }
            // With no ';' the index is -1, and lastIndexOf from -1 finds nothing, so these three
            // stay -1. 58 is ':', 92 '\\', 93 ']'.
            final int credentialsIdx = this.remainingUrl.lastIndexOf(58, requiredTrustedPathIdx);
            final int unixPathIdx = this.remainingUrl.lastIndexOf(92, requiredTrustedPathIdx);
            boolean windowsPath = unixPathIdx < requiredTrustedPathIdx && -1 != unixPathIdx;
            final int ipv6LimiterIdx = this.remainingUrl.lastIndexOf(93, requiredTrustedPathIdx);
            String serverName = (requiredTrustedPathIdx > 0) ? this.remainingUrl.substring(0, requiredTrustedPathIdx) : this.remainingUrl;
            if (!this.remainingUrl.isEmpty() && this.remainingUrl.charAt(0) == '[') {
                // Example: "[::1]:1526" finds "]:" at 4, so the host ends at the ':' at 5.
                int hostEndIdx = this.remainingUrl.indexOf("]:");
                if (-1 != hostEndIdx) {
                    ++hostEndIdx;
                }
                else if (windowsPath && credentialsIdx > unixPathIdx) {
                    hostEndIdx = credentialsIdx;
                }
                terminatorIdx = hostEndIdx;
                bracketedIPv6 = true;
            }
            else if (serverName.contains(",")) {
                terminatorIdx = requiredTrustedPathIdx;
            }
            else {
                terminatorIdx = this.remainingUrl.indexOf(58);
            }
            // A ':' only starts a port when it comes before any ';'.
            if (-1 != terminatorIdx && (-1 == requiredTrustedPathIdx || requiredTrustedPathIdx > terminatorIdx)) {
                hasPort = true;
            }
            else {
                terminatorIdx = this.remainingUrl.indexOf(59);
                if (-1 == terminatorIdx) {
                    terminatorIdx = this.remainingUrl.length();
                    selectedTerm = true;
                }
            }
            // An empty host such as "://:1526", or a bracket with no "]:" to end it, leaves result
            // false.
            if (terminatorIdx > 0) {
                boolean hasPathInfo = false;
                String pathInfo = null;
                if (null != this.connectProps) {
                    serverName = this.remainingUrl.substring(0, terminatorIdx);
                    // Everything before the last '@' is stored as the user.
                    final int atIdx = serverName.lastIndexOf(64);
                    if (atIdx != -1) {
                        final String credentials = serverName.substring(0, atIdx);
                        this.connectProps.setUser(credentials.toCharArray());
                        serverName = serverName.substring(atIdx + 1, serverName.length());
                    }
                    if (bracketedIPv6) {
                        if (windowsPath) {
                            final String firstPart = serverName.substring(1, ipv6LimiterIdx);
                            serverName = firstPart + serverName.substring(unixPathIdx);
                        }
                        else {
                            // Strips the brackets: "[::1]" becomes "::1".
                            serverName = serverName.substring(1, serverName.length() - 1);
                        }
                    }
                    final int pathIdx = serverName.indexOf(47);
                    if (pathIdx > 0) {
                        this.connectProps.setProperty("serverPath", serverName.substring(pathIdx));
                        serverName = serverName.substring(0, pathIdx);
                    }
                    this.connectProps.setProperty("serverName", serverName);
                }
                if (selectedTerm) {
                    this.remainingUrl = "";
                }
                else {
                    // Skips the terminator, either ':' or ';'.
                    this.remainingUrl = this.remainingUrl.substring(terminatorIdx + 1);
                }
                if (hasPort) {
                    int requiredPathIdx = this.remainingUrl.indexOf(59);
                    int optionalPathIdx = this.remainingUrl.indexOf(47);
                    // A '/' after the first ';' belongs to the properties, not the path.
                    if (requiredPathIdx != -1 && requiredPathIdx < optionalPathIdx) {
                        optionalPathIdx = -1;
                    }
                    String portString = null;
                    if (-1 == optionalPathIdx) {
                        if (-1 == requiredPathIdx) {
                            portString = this.remainingUrl;
                        }
                        else {
                            portString = this.remainingUrl.substring(0, requiredPathIdx);
                        }
                    }
                    else {
                        portString = this.remainingUrl.substring(0, optionalPathIdx);
                    }
                    if (null != portString) {
                        // A non-numeric port leaves result false.
                        boolean portValid = true;
                        try {
                            Integer.parseInt(portString);
                        }
                        catch (NumberFormatException exc) {
                            portValid = false;
                        }
                        if (portValid) {
                            result = true;
                            if (null != this.connectProps) {
                                this.connectProps.setProperty("portNumber", portString);
                            }
                            this.remainingUrl = this.remainingUrl.substring(portString.length());
                        }
                    }
                    if (optionalPathIdx > -1) {
                        if (requiredPathIdx > -1) {
                            // requiredPathIdx was measured before the port was removed. Example:
                            // "1526/db;x=1" gives 7 - 4 = 3, so path "/db" and ";x=1" remains.
                            final int pathLength = requiredPathIdx - portString.length();
                            pathInfo = this.remainingUrl.substring(0, pathLength);
                            this.remainingUrl = this.remainingUrl.substring(pathInfo.length());
                        }
                        else {
                            pathInfo = this.remainingUrl;
                            this.remainingUrl = "";
                        }
                        this.connectProps.setProperty("serverPath", pathInfo);
                        hasPathInfo = true;
                    }
                }
                else {
                    result = true;
                }
            }
        }
        else if (':' == this.remainingUrl.charAt(0)) {
            this.remainingUrl = this.remainingUrl.substring(1);
            result = true;
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * Reads ';'-separated name=value pairs. Returns true on empty input, false if a segment has no
     * '=' or a quoted value is malformed.
     */
    protected boolean parseProperties() {
        boolean more = true;
        final int nextPropIdx = 0;
        while (this.remainingUrl.length() > 0 && more) {
            more = false;
            int propIdx;
            for (propIdx = 0; propIdx < this.remainingUrl.length(); ++propIdx) {
                final char ch = this.remainingUrl.charAt(propIdx);
                if (ch != ';' && !Character.isWhitespace(ch)) {
                    break;
                }
            }
            this.remainingUrl = this.remainingUrl.substring(propIdx);
            final int equalsIdx = this.remainingUrl.indexOf("=");
            final int semicolonIdx = this.remainingUrl.indexOf(";");
            if (equalsIdx > 0 && (-1 == semicolonIdx || semicolonIdx > equalsIdx)) {
                int valueIdx = 0;
                final Object scrollCursors = null;
                final Object isolationLevel = null;
                final String propName = this.remainingUrl.substring(0, equalsIdx);
                // The value is trimmed; an empty value sets nothing and parsing goes on.
                this.remainingUrl = this.remainingUrl.substring(equalsIdx + 1).trim();
                if (this.remainingUrl.length() > 0) {
                    String propValue = null;
                    boolean quotedValue = false;
                    int countQuotes = 0;
                    String myValue = "";
                    final StringBuilder sbPropValue = new StringBuilder();
                    final int i = 0;
                    final boolean needsResult = false;
                    int openQuoteIdx = -1;
                    // A value may open with '(', '\'' or '"'. A value starting with '{' is passed
                    // on as a trace property.
                    openQuoteIdx = "('\"".indexOf(this.remainingUrl.charAt(i));
                    final boolean isTraceProperty = this.remainingUrl.charAt(i) == '{';
                    if (openQuoteIdx != -1) {
                        quotedValue = true;
                        ++countQuotes;
                        // Parentheses are kept in the value and nest; the other two quotes are
                        // dropped. "(a;(b))" keeps "(a;(b))", and "'a;b'" gives "a;b".
                        if (keepCharFlags[openQuoteIdx]) {
                            sbPropValue.append(this.remainingUrl.charAt(i));
                        }
                    }
                    else if (this.remainingUrl.charAt(i) != ';') {
                        sbPropValue.append(this.remainingUrl.charAt(i));
                    }
                    // A one-character value, or an immediate ';', finishes without the loop.
                    boolean done = this.remainingUrl.charAt(i) == ';' || i == this.remainingUrl.length() - 1;
                    valueIdx = (done && ';' == this.remainingUrl.charAt(i)) ? i : -1;
                    int idx;
                    for (idx = i + 1; !done; ++idx) {
                        done = (idx >= this.remainingUrl.length());
                        if (!done) {
                            final boolean lastPosition = idx == this.remainingUrl.length() - 1;
                            final boolean isOpenQuote = quotedValue && "('\"".charAt(openQuoteIdx) == this.remainingUrl.charAt(idx);
                            final boolean isCloseQuote = quotedValue && ")'\"".charAt(openQuoteIdx) == this.remainingUrl.charAt(idx);
                            if (isOpenQuote || isCloseQuote) {
                                if (keepCharFlags[openQuoteIdx]) {
                                    sbPropValue.append(this.remainingUrl.charAt(idx));
                                }
                                // Each '(' and ')' moves the depth; only a ';' at depth 0 ends the
                                // value.
                                if (quoteNestingFlags[openQuoteIdx]) {
                                    if (isOpenQuote) {
                                        ++countQuotes;
                                        continue;
                                    }
                                    --countQuotes;
                                    continue;
                                }
                                else if (lastPosition) {
                                    done = true;
                                    valueIdx = -1;
                                    --countQuotes;
                                    continue;
                                }
                                else if (this.remainingUrl.charAt(idx) == this.remainingUrl.charAt(idx + 1)) {
                                    // A doubled quote character stands for one literal quote.
                                    sbPropValue.append(this.remainingUrl.charAt(idx));
                                    // Skips the second character of the pair, so 'it''s' gives
                                    // it's.
                                    ++idx;
                                    continue;
                                }
                                else if (this.remainingUrl.charAt(idx + 1) == ';') {
                                    // A quote followed by ';' closes the value, so that ';' ends
                                    // it.
                                    --countQuotes;
                                    continue;
                                }
                            }
                            else if (this.remainingUrl.charAt(idx) == ';') {
                                if (!quotedValue || 0 == countQuotes) {
                                    done = true;
                                    valueIdx = idx;
                                    continue;
                                }
                                sbPropValue.append(this.remainingUrl.charAt(idx));
                                continue;
                            }
                            else {
                                // Text after the value's closing bracket fails the whole parse.
                                if (quotedValue && 0 == countQuotes) {
                                    return false;
                                }
                                sbPropValue.append(this.remainingUrl.charAt(idx));
                                continue;
                            }
                        }
                        else {
                            // Input that ends inside an open quote fails the whole parse.
                            if (quotedValue && 0 != countQuotes) {
                                return false;
                            }
                            done = true;
                        }
                    }
                    // -1: the value ran to the end. >0: resume after its ';'. 0: empty value, skip
                    // the ';' and set nothing.
                    if (-1 == valueIdx) {
                        propValue = sbPropValue.toString();
                        this.remainingUrl = "";
                        more = true;
                    }
                    else if (valueIdx > 0) {
                        propValue = sbPropValue.toString();
                        this.remainingUrl = this.remainingUrl.substring(valueIdx + 1);
                        more = true;
                    }
                    else if (0 == valueIdx) {
                        this.remainingUrl = this.remainingUrl.substring(1);
                        more = true;
                    }
                    if (propValue != null && this.connectProps != null) {
                        // These three names match in any case and are kept as char arrays; all
                        // other names go to addUrlProperty.
                        if (0 == propName.compareToIgnoreCase("USER")) {
                            this.connectProps.setUser(propValue.toCharArray());
                        }
                        else if (0 == propName.compareToIgnoreCase("PASSWORD")) {
                            this.connectProps.setPassword(propValue.toCharArray());
                        }
                        else if (0 == propName.compareToIgnoreCase("NEWPASSWORD")) {
                            this.connectProps.setNewPassword(propValue.toCharArray());
                        }
                        else {
                            this.connectProps.addUrlProperty(propName, propValue, isTraceProperty);
                        }
                    }
                }
                else {
                    more = true;
                }
            }
        }
        return more;
    }

    static {
        BaseURLParserConnectDrivers.footprint = "$Revision$";
    }

    // Indexed like OPEN_QUOTES: whether the quote characters are kept in the value, and whether they nest.
    protected static final boolean[] keepCharFlags = { true, false, false };
    protected static final boolean[] quoteNestingFlags = { true, false, false };
}
