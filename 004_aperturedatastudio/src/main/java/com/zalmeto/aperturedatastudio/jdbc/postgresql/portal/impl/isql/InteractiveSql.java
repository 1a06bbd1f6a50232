package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.isql;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.config.ServerControl;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.props.ConnectionStringException;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.props.ConnectionStringParser;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.show.ColumnTypeResolver;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.show.DurationFormatter;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.show.ResultPrinter;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.FileStreams;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.StringUtil;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.ValueCodec;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.XmlSupport;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A simple interactive SQL tool
 */
public class InteractiveSql {

    /**
     * Start the tool
     * @param args Command line arguments; the first, if present, names an input script
     */
    public void main (final String[] args) {

        // Main console I/O
        if (args.length > 0) {
            // A script replaces System.in as input; readLine2 then echoes each character it reads,
            // so the output shows the script as it runs.
            final File input = FileUtil.toFile(args[0], null);
            try {
                this.input = new FileInputStream(input);
            } catch (final FileNotFoundException e) {
                // Returning here ends the tool before the banner is printed or a session is
                // opened.
                printError("Input script \"" + input + "\" could not be read because: " + e.getMessage(), true);
                return;
            }
        }

        // The end year of the banner comes from the current date at startup.
        final LocalDate ld = LocalDate.now();
        print2("Example Vendor Interactive SQL (JDBC)", true);
        print2("Copyright (c) 2020 - " + ld.getYear() + " Example Vendor Ltd. and/or its subsidiaries or affiliates. All Rights Reserved.", false);

        // Get started
        try (Session session = new Session(this)) {

            // runSession returns only when input runs out. QUIT and EXIT call System.exit, so the
            // close below and the session's try-with-resources close are then never reached.
            runSession(session);

            // Close the input script file
            if (this.input != System.in) {
                // Only a stream other than System.in is closed.
                this.input.close();
            }
        } catch (final IOException | SQLException e) {

            // Full stack trace on internal errors
            e.printStackTrace(err);
        }
    }

    /** Important tool strings. */
    final String driverRootName;
    /**
     * Prefixes every connection string built by buildConnectionString and is passed to
     * Session.connect.
     */
    final String driverFullName;

    /** Commands. */
    enum Command {
        /**
         * HELP lists the constants in this order. parseCommand matches a typed prefix against
         * every name except SQL and COMMENT, so adding a constant can make an existing
         * abbreviation ambiguous.
         */
        AUTOCOMMIT      ("$ - Set AUTOCOMMIT ON|OFF"),
        COMMIT          ("$ - Commit transation"),
        CONNECT         ("$ - Connect"),
        DISCONNECT      ("$ - Disconnect"),
        EXIT            ("$ - Quit"),
        HELP            ("$ - This text"),
        MAXROWS         ("$ [count] - Set maximum rows for query; default is 100"),
        SHOW_SCHEMAS    ("$ [schemaname] - Show a list of schemas"),
        SHOW_TABLES     ("$ [[schemaname.]tablename] - Show a list of tables"),
        SHOW_COLUMNS    ("$ [tablename] | [schemaname.tablename[.columnname]] - Show a summary of columns"),
        SHOW_URL        ("$ - Show the current connection string url"),
        SHOW_PROPERTIES ("$ - Show the current set of <KEY>=<VALUE> pairs"),
        QUIT            ("$ - Quit"),
        ROLLBACK        ("$ - Roll back transaction"),

        /**
         * parseCommand returns this when nothing matches. HELP prints its empty description as an
         * indented blank line.
         */
        SPECIAL_CASE    (""), // Key assignments and SQL, handled by handleInput(...)

        /**
         * KEY, SQL and COMMENT describe input forms for HELP. runSession has no case for KEY, so
         * selecting it by prefix reaches the default branch.
         */
        KEY             ("<$>[?[*]|=<VALUE>] - Sets <VALUE> on <KEY>; <KEY>? for prompt; <KEY>?* for secret prompt;"),
        SQL             ("End SQL Statements with a semi-colon ';'"),
        COMMENT         ("Comment lines start with a hash '#'");

        private final String description;

        Command(final String description) {
            this.description = description;
        }
    }

    /** Settings for the next connection, part of the internal state. */
    private Map<String, PropertyValue> settings;
    /**
     * Both strings are filled only by loadSchemaMap and are parsed again on every getProperties
     * call. They stay empty until a SCHEMAMAP key is handled.
     */
    private String settingsStr = "";             // SchemaMap configOptions contributions
    private String sessionSettingsStr = "";      // SchemaMap sessionOptions contributions

    /** Maximum rows to return. */
    private int maxRows = 100;

    /** Name of the tool. */
    static final String TOOL_NAME = "ISQL";

    /** The main symbol for input/output text. */
    static final String PROMPT = TOOL_NAME + "> ";

    /** Prompt when a termination token is being sought. */
    static final String CONTINUATION_PROMPT = "More" + StringUtil.repeat(TOOL_NAME.length() - 5, '>') + ' ';

    /** Prefix of the first line of response text, e.g. table schema names or message output. */
    static final String MESSAGE_PREFIX = "ISQL: ";

    /** Prefix of the continuation lines of response text. */
    static final String INDENT_PREFIX = '|' + StringUtil.repeat(MESSAGE_PREFIX.length() - 1, ' ');

    /** Input to the tool, and the output streams. These may change. */
    InputStream input = System.in;
    /**
     * All printing goes through these fields, so replacing them redirects every message.
     */
    PrintStream out = System.out;
    PrintStream err = System.err;

    /**
     * Run the interactive command loop.
     * @param session   Current connection with state
     */
    void runSession (final Session session) {

        String line;

        String lcLine;
        do {
            // Prompt for next input
            line = readLine2(PROMPT);
            // null means the input ended with nothing pending; the loop ends and main closes the
            // session.
            if (line == null) {
                break;
            }

            // Skip blank lines.
            lcLine = line.trim();
            if (lcLine.isEmpty()) {
                continue;
            }

            // Then get the command and possible argument
            final String[] command = StringUtil.split(lcLine, ' ');

            // Special case: SHOW <something> or SET <something>
            String key = null;
            // The first word may be any prefix of SHOW or SET, and it joins the second word with
            // '_'. For example, "show tables public" gives key "show_tables", and its argument is
            // in command[2]. No constant starts with SET_, so SET lines fall through to
            // SPECIAL_CASE.
            if (command.length > 1 && ("SHOW".startsWith(command[0].toUpperCase()) || "SET".startsWith(command[0].toUpperCase()))) {
                key = command[0] + '_' + command[1];
            } else {
                key = command[0];
            }

            final Command cmd = parseCommand(key);

            // Is this an internal tool command
            switch (cmd) {
            case AUTOCOMMIT:
                session.setAutocommit(command.length > 1 ? command[1] : null);
                break;
            case COMMENT:
                break;
            case COMMIT:
                session.commit();
                break;
            case CONNECT:
                // Any open connection is closed first. With no argument, the connection string is
                // built from the settings with secrets resolved.
                session.closeExisting();
                session.connect(driverFullName,
                                command.length > 1 ? command[1] : buildConnectionString(true),
                                this.maxRows);
                break;
            case DISCONNECT:
                session.disconnect();
                break;
            case HELP:
                print2("Commands available:", true);
                for (final Command c : Command.values()) {
                    // '$' becomes the name with spaces. For example, SHOW_TABLES prints "SHOW
                    // TABLES [[schemaname.]tablename] - Show a list of tables".
                    print2(c.description.replace("$", c.name().replace('_', ' ')).replace("&", this.driverRootName.toLowerCase()), false);
                }
                break;
            case MAXROWS:
                // A negative count is clamped to 0, and no argument restores 100. maxRows reaches
                // the session only through the next CONNECT.
                try {
                    this.maxRows = command.length > 1 ? Math.max(0, Integer.parseInt(command[1])) : 100;
                } catch (final NumberFormatException e) {
                    printError("Invalid row count '" + command[1] + '\'', true);
                    break;
                }
                print2("Maximum rows " + this.maxRows, true);
                break;
            case ROLLBACK:
                session.rollback();
                break;
            case SHOW_SCHEMAS:
                // Arguments start at command[2] because the first two words form the command.
                session.showSchemas(command.length > 2 ? command[2] : null);
                break;
            case SHOW_TABLES:
                if (command.length > 2) {
                    // A single name is taken as the schema; "public.orders" gives schema "public"
                    // and table "orders". Parts after the second are ignored.
                    final String[] schemaTable = StringUtil.split(command[2], '.');
                    if (schemaTable.length == 1) {
                        session.showTables(schemaTable[0], null);
                    } else {
                        session.showTables(schemaTable[0], schemaTable[1]);
                    }
                } else {
                    session.showTables(null, null);
                }
                break;
            case SHOW_COLUMNS:
                if (command.length > 2) {
                    // One part is a table, two are schema.table, and three are
                    // schema.table.column. Further parts are ignored.
                    final String[] schemaTableColumn = StringUtil.split(command[2], '.');
                    if (schemaTableColumn.length == 1) {
                        session.showColumns(null, schemaTableColumn[0], null);
                    } else if (schemaTableColumn.length == 2) {
                        session.showColumns(schemaTableColumn[0], schemaTableColumn[1], null);
                    } else {
                        session.showColumns(schemaTableColumn[0], schemaTableColumn[1], schemaTableColumn[2]);
                    }
                } else {
                    session.showColumns(null, null, null);
                }
                break;
            case SHOW_PROPERTIES:
                // Masked values print as "<masked>" because secrets are not resolved here.
                print2(getProperties(false).toString(), false);
                break;
            case SHOW_URL:
                print2(buildConnectionString(false), false);
                break;
            case QUIT:
            case EXIT:
                print2("Goodbye", true);
                // System.exit never returns, so the missing break has no effect.
                System.exit(0);
            case SPECIAL_CASE:
                // The trimmed line is handled as a key assignment or as SQL.
                handleInput(lcLine, session);
                break;
            default:
                printError("Command not implemented", true);
            }
        } while (true);
    }

    /**
     * Get the current properties for the next connection.
     *
     * @param resolveSecrets    When true, the secrets are revealed in the properties
     * @return Next connection, as a Properties option.
     */
    private Properties getProperties (final boolean resolveSecrets) {
        final Properties props = new Properties();

        try {
            // Later sources overwrite earlier ones for the same key: config options, then session
            // options, then values typed in the tool. A source that fails to parse is reported and
            // skipped, and the others still apply.
            props.putAll(ConnectionStringParser.parse(this.settingsStr));
        } catch (final ConnectionStringException cse) {
            printError(String.format("Error parsing portion of connection string \"%s\" at offset %d", this.settingsStr, cse.getOffset()), true);
        }

        try {
            props.putAll(ConnectionStringParser.parse(this.sessionSettingsStr));
        } catch (final ConnectionStringException cse) {
            printError(String.format("Error parsing portion of connection string \"%s\" at offset %d", this.sessionSettingsStr, cse.getOffset()), true);
        }

        for (final Map.Entry<String, PropertyValue> prop : this.settings.entrySet()) {
            // Without resolveSecrets, toString gives "<masked>" for masked values and the entered
            // text, including unresolved ${...} references, otherwise.
            props.put(prop.getKey(), resolveSecrets ? prop.getValue().getValue() : prop.getValue().toString());
        }

        // Decode the values that are detected as encoded.
        for (final Map.Entry<Object, Object> prop : props.entrySet()) {
            // Decoding runs after all merges, so encoded values from every source are decoded.
            // Replacing the value of an existing key is not a structural change, so the iteration
            // continues.
            if (ValueCodec.isEncoded(prop.getValue().toString())) {
                props.put(prop.getKey(), ValueCodec.decode(prop.getValue().toString()));
            }
        }

        return props;
    }

    /** Internal, make a connection string
     * @param resolveSecrets    When true, the secrets are revealed in the connection string
     * @return Next connection string
     */
    private String buildConnectionString (final boolean resolveSecrets) {
        final Properties props = getProperties(resolveSecrets);
        final StringBuilder sb = new StringBuilder();
        sb.append(this.driverFullName);

        // Pairs are appended directly after driverFullName as KEY=VALUE, each ending in ';', e.g.
        // "HOST=h;PORT=5432;". Properties iteration order is unspecified, so pair order can vary.
        for (final Map.Entry<Object, Object> prop : props.entrySet()) {
            sb.append(prop.getKey()).append('=').append(prop.getValue().toString()).append(';');
        }

        // Drops only the last separator. With no properties, this checks the last character of
        // driverFullName.
        if (sb.charAt(sb.length() - 1) == ';') {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Read the properties from the specified schemaMap file. The schemaMap is read with a streaming XML
     * reader to extract the initial options the user maybe would like to pass.
     *
     * @param schemaMap     Resource or file with properties
     */
    private void loadSchemaMap (final String schemaMap) {

        // Resolve the schema map file.
        final File file = FileUtil.toFile(schemaMap, "SchemaMap");

        // A missing file is ignored, and any option strings loaded earlier are kept.
        if (file.exists() == false) {
            return;
        }

        try (final InputStream inputStream = FileStreams.open(file)) {
            // Process all the XML elements.
            final XMLStreamReader reader = XmlSupport.newInputFactory().createXMLStreamReader(inputStream, "UTF-8");
            // Matching elements at any depth overwrite the field, so the last one in the document
            // wins. getElementText fails with XMLStreamException if the element holds child
            // elements.
            while(reader.hasNext()){

                // Only the text of the option elements is used.
                if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                    switch (reader.getLocalName()) {
                    case "ConfigOptions":
                        this.settingsStr = reader.getElementText();
                        break;

                    case "SessionOptions":
                        this.sessionSettingsStr = reader.getElementText();
                        break;
                    default:
                        break;
                    }
                }
            }
            // This closes only the reader; try-with-resources closes the underlying stream on
            // every path.
            reader.close();
        } catch (final XMLStreamException xse) {
            printError("An error occured attempting to read from " + schemaMap + ". The specific error was {" + xse.getMessage() + "}", true);
        } catch (final IOException e) {
            printError("An error occured attempting to read from " + schemaMap + ". The specific error was {" + e.getMessage() + "}", true);
        }
    }

    /** Handler to the print method. */
    void print2 (final String msg, final boolean newStmt) {

        // Flush error streams in case they opened
        this.err.flush();

        // err was flushed first so that error and normal output stay in order on a shared console.
        this.out.print(newStmt ? MESSAGE_PREFIX : INDENT_PREFIX);
        this.out.println(msg);

        // Flush to ensure written to the stream.
        this.out.flush();
    }

    /**
     * Return the print stream for writing results or status updates to.
     *
     * @return Output stream to use for write operations.
     */
    PrintStream getOut () {
        return this.out;
    }

    /** Handler to the print method. */
    void printError (final String msg, final boolean newStmt) {

        // Flush output streams in case they opened
        getOut().flush();

        this.err.print(newStmt ? MESSAGE_PREFIX : INDENT_PREFIX);
        this.err.println(msg);

        // Flush to ensure written to the stream.
        this.err.flush();

        // Give the user a chance to read stream output if this was scripted.
        ServerControl.pause(1000);
    }

    /**
     * Generate an exception stack trace on the current output.
     *
     * @param ex        Exception to print
     * @param trace     True to include an expanded stack trace
     */
    void printException (final Exception ex, final boolean trace) {

        // Flush output streams in case they opened
        getOut().flush();

        String msg;

        if (trace) {
            try (StringWriter sw = new StringWriter()) {
                ex.printStackTrace(new PrintWriter(sw, true));
                // Line separators become '\n' so the split below works on every platform.
                msg = sw.toString().replace(System.getProperty("line.separator"), "\n");
            } catch (final IOException e) {
                msg = ex.getMessage();
            }
        } else {
            msg = ex.getMessage();
        }

        final String[] lines = StringUtil.split(msg, '\n');

        // INDENT_PREFIX is '|' plus five spaces, the width of "ISQL: ", so continuation lines line
        // up under the first.
        this.err.println(MESSAGE_PREFIX + lines[0]);
        for (int i = 1; i < lines.length; i++) {
            this.err.println(INDENT_PREFIX + lines[i]);
        }

        // Flush to ensure written to the stream.
        this.err.flush();

        // Give the user a chance to read stream output if this was scripted.
        ServerControl.pause(1000);
    }

    /** Write a ResultSet as delimited columns. */
    void printDelimited (final ResultSet resultSet) throws SQLException {
        ResultPrinter.showDelimited(getOut(), resultSet, false, '|');
    }

    /** Write a ResultSet as a fixed width table. */
    void printGrid (final ResultSet resultSet) throws SQLException {
        ColumnTypeResolver.showGrid(getOut(), resultSet, false);
    }

    /** Continue reading until the statement ends with a semi-colon; returns the input as read if it ends first. */
    String readStatement (String line) {
        // Continuation lines are trimmed and joined with one space; "SELECT 1" then "FROM t;"
        // gives "SELECT 1 FROM t". Only a ';' at the very end stops reading.
        while (line.endsWith(";") == false) {
            final String next = readLine2(CONTINUATION_PROMPT);
            if (next == null) {
                // At end of input the statement is returned as read, with no terminator to strip.
                return line;
            }
            line += ' ' + next.trim();
        }

        // Strip off the terminator
        return line.substring(0, line.length() - 1).trim();
    }

    /** Adapter so the input stream can be replaced with a file. */
    String readLine2 (final String prompt) {
        // The prompt is printed for script input too, so together with the echo the output reads
        // like a typed session.
        getOut().print(prompt);
        getOut().flush();

        final StringBuilder str = new StringBuilder();
        while (true) {
            // Read bytes until the end of the line or of the input.
            int ch;
            try {
                // A read failure is treated as end of input.
                ch = this.input.read();
            } catch (final IOException e) {
                ch = -1;
            }

            // Semi-echo mode.
            if (this.input != System.in && ch != -1) {
                this.out.print((char)ch);
            }

            // Skip a line feed at the start of a line, e.g. the one following a carriage return.
            if (ch == '\n' && str.length() == 0) {
                continue;
            }

            // End of stream
            if (ch == -1 && str.length() == 0) {
                // A last line without a line end is returned first; null comes on the next call.
                return null;
            }

            // Get the next complete string
            if (ch == '\r' || ch == '\n' || ch == -1) {
                return str.toString();
            }

            // Input is read one byte at a time, and each byte becomes one char.
            str.append((char)ch);
        }
    }

    /** Option buttons of the input dialogs. */
    private static final String[] okOptions = new String[] { "OK" };

    /** Read from the console, using either .console() or Swing GUI. */
    static String readInput (final String prompt) {
        // System.console() is null when no terminal is attached; the Swing dialog used then needs
        // a graphical environment.
        if (System.console() != null) {
            return System.console().readLine(prompt);
        }

        // Using Swing, show text input on a graphical interface
        final JPanel panel = new JPanel();
        final JLabel label = new JLabel(prompt);
        final JTextField tf = new JTextField(10);
        panel.add(label);
        panel.add(tf);
        // The dialog blocks until dismissed. Its result is ignored, so closing it still returns
        // the field's text.
        JOptionPane.showOptionDialog(null,
                                     panel,
                                     "Input",
                                     JOptionPane.YES_NO_OPTION,
                                     JOptionPane.PLAIN_MESSAGE,
                                     null,
                                     okOptions,
                                     okOptions[0]);

        return tf.getText();
    }

    /** Read from the console, using either .console() or Swing GUI. */
    static char[] readSecret (final String prompt) {
        if (System.console() != null) {
            return System.console().readPassword(prompt);
        }

        // Using Swing, show text input on a graphical interface
        final JPanel panel = new JPanel();
        final JLabel label = new JLabel(prompt);
        final JPasswordField tf = new JPasswordField(10);
        panel.add(label);
        panel.add(tf);
        JOptionPane.showOptionDialog(null,
                                     panel,
                                     "Secret Input",
                                     JOptionPane.YES_NO_OPTION,
                                     JOptionPane.PLAIN_MESSAGE,
                                     null,
                                     okOptions,
                                     okOptions[0]);


        return tf.getPassword();
    }

    /** Validate the command. Returns SPECIAL_CASE when no command matches, e.g. a key assignment or SQL.
     * Commands may be given by a unique prefix. */
    Command parseCommand (final String command) {
        Command cmd = null;

        // Only text before the first space is matched, and it is compared in upper case.
        final int pos = command.indexOf(' ');
        final String match = (pos == -1 ? command : command.substring(0, pos)).toUpperCase();
        if (match.equals("?")) {
            return Command.HELP;
        }

        // A leading '#' marks a comment even when more text follows directly, e.g. "#note".
        if (match.startsWith("#")) {
            return Command.COMMENT;
        }

        int index = 0;
        final StringBuilder sb = new StringBuilder();
        for (final Command c : Command.values()) {
            // The last match is kept in cmd, but it is used only when exactly one name matches.
            // "D" gives DISCONNECT, while "CO" matches COMMIT and CONNECT.
            if (c != Command.SQL && c != Command.COMMENT && c.name().startsWith(match)) {
                cmd = c;
                if (index > 0) {
                    sb.append('|');
                }
                sb.append(c.name());
                index++;
            }
        }

        if (index == 0) {
            return Command.SPECIAL_CASE;
        } else if (index > 1) {
            // Multiple commands match, so report them and ignore the line.
            String names = sb.toString();
            // For example, "SHOW" alone gives "SHOW SCHEMAS, SHOW TABLES, SHOW COLUMNS, SHOW URL,
            // or SHOW PROPERTIES".
            if (index == 2) {
                names = names.replace("|", " or ");
            } else {
                final int lastBar = names.lastIndexOf('|');
                names = names.substring(0, lastBar) + ", or " + names.substring(lastBar + 1);
                names = names.replace("|", ", ");
            }

            names = names.replace('_', ' ');

            printError("Ambiguous command. Did you mean " + names + '?', true);
            printError("Type HELP for command list", false);
            // COMMENT makes runSession ignore the line.
            return Command.COMMENT;
        }

        return cmd;
    }

    /** Handle key cases of a script, e.g. <name>=<value> | <name>? | <name>?*, or else SQL. */
    private void handleInput (final String line, final Session session) {

        // parseKeyValue has already stored the value in settings, and handleKey reads it back.
        // null means no key form was found; "" means a malformed entry that is ignored.
        final String key = parseKeyValue(line);
        Command cmdType = Command.COMMENT;
        if (key == null) {
            cmdType = Command.SQL;
        } else if (key.isEmpty() == false) {
            cmdType = Command.KEY;
        }

        switch (cmdType) {
        case KEY:
            handleKey(key, session);
            break;

        case SQL:
            // Timing starts after the statement is complete, so typing time is not counted.
            final String sql = readStatement(line);

            // Time the statement.
            final long start = System.currentTimeMillis();

            if (session.execute(sql, true)) {
                final long elapsed = System.currentTimeMillis() - start;
                print2("Elapsed time = " + DurationFormatter.duration(elapsed), true);
            }
            break;

        default:
            break;
        }
    }

    /** Set a specific property before connect is called. */
    private void handleKey (final String key, final Session session) {
        switch (key.toUpperCase()) {
        case "USER":
            // USER and PASSWORD go straight to the session and are removed from settings. They
            // therefore never appear in SHOW PROPERTIES or in built connection strings.
            session.setUser(this.settings.get(key).getValue());
            this.settings.remove(key);
            break;
        case "PASSWORD":
            session.setPassword(this.settings.get(key).getValue());
            this.settings.remove(key);
            break;

        case "SCHEMAMAP":
            // SCHEMAMAP stays in settings, so it is also passed as a connection property.
            loadSchemaMap(ValueCodec.decodeValue(this.settings.get(key).getValue()));
            break;

        default:
            // Do nothing. The setting stays in the collection and is used on the next connect.
        }
    }

    /** Internal, examine a statement for assignment. Return the key unless
     * it is known this wasn't a map entry. */
    private String parseKeyValue (final String data) {
        final StringBuilder str = new StringBuilder();
        boolean prompt = false;
        boolean secret = false;

        String token = null;
        for (int i = 0; i < data.length(); i++) {
            final Character ch = data.charAt(i);
            switch (ch) {
            case '?':
                // Handle the case of secret input
                if (i == data.length() - 2 && data.charAt(data.length() - 1) == '*') {
                    i++;
                    secret = true;
                }

                // If nothing else follows the '?' this is prompt character
                if (i == data.length() - 1) {
                    if (token == null) {
                        token = str.toString();
                        prompt = true;
                    } else {
                        // A prompt after '=' such as "A=B?" is rejected; the returned "" makes
                        // handleInput ignore the line.
                        printError("Ignorning malformed entry '" + data + '\'', true);
                        return "";
                    }
                } else {
                    str.append(ch);
                }
                break;

            // Only the first '=' splits, so "URL=a=b" stores "a=b" under URL.
            case '=':
                if (token == null) {
                    token = str.toString();
                    str.setLength(0);
                } else {
                    str.append(ch);
                }
                break;

            default:
                // A key holds no white space, so white space before the key ends makes the line SQL.
                if (token == null && Character.isWhitespace(ch)) {
                    return null;
                }
                str.append(ch);
            }
        }

        // A line with no '=' and no trailing '?' is treated as SQL.
        if (token == null) {
            return null;
        }

        // Add the token/value pair to the settings
        PropertyValue value = null;
        if (prompt) {
            final String msg = String.format("Enter a value for %s: ", token.toUpperCase());
            value = (secret ? PropertyValue.promptSecret(msg) : PropertyValue.promptText(msg));
        } else {
            // An empty value such as "KEY=" stores nothing, and the line goes to SQL handling.
            if (str.length() <= 0) {
                return null;
            }
            value = new PropertyValue(str.toString());
        }
        // Keys are upper-cased, so "user=x" and "USER=y" share an entry; the later one replaces
        // the earlier.
        this.settings.put(token.toUpperCase(), value);
        return token.toUpperCase();
    }

    /**
     * Create an ISQL instance.
     *
     * @param driver    Driver that supplies the tool names
     */
    public InteractiveSql (final BaseDriver driver) {
        this.driverRootName = driver.getDriverRootName();
        this.driverFullName = driver.getDriverFullName();
        // LinkedHashMap keeps first-entry order, but getProperties copies the settings into an
        // unordered Properties.
        this.settings = new LinkedHashMap<>();
    }
}
