package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.isql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The interactive SQL command loop. A line is a command word (a unique prefix is enough; SHOW
 * joins its second word), USER=name or PASSWORD=secret, a comment starting with '#', or SQL,
 * which ends with ';' and may go on over further lines.
 */
public final class IsqlCommandLoop {

    private static final String[] COMMANDS = {"AUTOCOMMIT", "COMMIT", "CONNECT", "DISCONNECT", "EXIT", "MAXROWS",
            "SHOW_SCHEMAS", "SHOW_TABLES", "SHOW_COLUMNS", "QUIT", "ROLLBACK"};

    private static final Pattern KEY = Pattern.compile("(?i)(USER|PASSWORD)=(.+)");

    private final BufferedReader input;
    private final IsqlConsole console;
    private final String defaultUrl;
    private int maxRows = 100;

    private IsqlCommandLoop(String defaultUrl, InputStream in, PrintStream out) {
        this.defaultUrl = defaultUrl;
        this.input = new BufferedReader(new InputStreamReader(in));
        this.console = new IsqlConsole(out);
    }

    /**
     * Runs the loop until EXIT, QUIT or the end of the input. A URL not starting with "jdbc:" gets
     * defaultUrl in front; a given url is connected first.
     */
    public static void run(String defaultUrl, String url, InputStream in, PrintStream out) {
        IsqlCommandLoop loop = new IsqlCommandLoop(defaultUrl, in, out);
        try (IsqlSession session = new IsqlSession(loop.console)) {
            if (url != null) session.connect(defaultUrl, url, loop.maxRows);
            loop.runSession(session);
        } catch (SQLException e) {
            loop.console.printError(e, false);
        }
    }

    private void runSession(IsqlSession session) {
        String line;
        while ((line = readLine("ISQL> ")) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] words = line.split("\\s+");
            String key = words[0].toUpperCase(Locale.ROOT);
            int argAt = 1;
            if (words.length > 1 && "SHOW".startsWith(key)) {
                key += "_" + words[1].toUpperCase(Locale.ROOT);
                argAt = 2;
            }
            List<String> matches = new ArrayList<>();
            for (String c : COMMANDS) {
                if (c.startsWith(key)) matches.add(c);
            }
            if (matches.size() > 1) {
                console.printWarning("Ambiguous command. Did you mean " + String.join(", ", matches).replace('_', ' ') + "?", true);
                continue;
            }
            String arg = words.length > argAt ? words[argAt] : null;
            String[] parts = arg == null ? new String[0] : arg.split("\\.");
            switch (matches.isEmpty() ? "" : matches.get(0)) {
                case "AUTOCOMMIT": session.setAutoCommit(arg); break;
                case "COMMIT": session.commit(); break;
                case "CONNECT": session.connect(defaultUrl, arg == null ? "" : arg, maxRows); break;
                case "DISCONNECT": session.disconnect(); break;
                case "MAXROWS":
                    try {
                        // Applies from the next CONNECT on.
                        maxRows = arg == null ? 100 : Math.max(0, Integer.parseInt(arg));
                        console.printMessage("Maximum rows " + maxRows, true);
                    } catch (NumberFormatException e) {
                        console.printWarning("MAXROWS takes a count: " + arg, true);
                    }
                    break;
                case "ROLLBACK": session.rollback(); break;
                case "SHOW_SCHEMAS": session.listSchemas(arg); break;
                case "SHOW_TABLES": session.listTables(part(parts, 0), part(parts, 1)); break;
                case "SHOW_COLUMNS":
                    // A single name is a table; otherwise schema.table[.column].
                    if (parts.length == 1) {
                        session.listColumns(null, parts[0], null);
                    } else {
                        session.listColumns(part(parts, 0), part(parts, 1), part(parts, 2));
                    }
                    break;
                case "EXIT":
                case "QUIT":
                    console.printMessage("Goodbye", true);
                    return;
                default:
                    Matcher m = KEY.matcher(line);
                    if (!m.matches()) {
                        session.executeStatement(readStatement(line), true);
                    } else if ("USER".equalsIgnoreCase(m.group(1))) {
                        session.setUser(m.group(2));
                    } else {
                        session.setPassword(m.group(2));
                    }
            }
        }
    }

    private static String part(String[] parts, int i) {
        return parts.length > i ? parts[i] : null;
    }

    /** Reads on until the statement ends with ';' (or the input ends) and strips the ';'. */
    private String readStatement(String line) {
        while (!line.endsWith(";")) {
            String next = readLine("More> ");
            if (next == null) return line;
            line += ' ' + next.trim();
        }
        return line.substring(0, line.length() - 1).trim();
    }

    private String readLine(String prompt) {
        console.printMessage(prompt, false);
        try {
            return input.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
