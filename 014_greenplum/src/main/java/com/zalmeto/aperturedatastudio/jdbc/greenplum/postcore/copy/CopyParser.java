package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copy;

import java.text.ParseException;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Rewrites a COPY statement that carries a {LOCALFILE 'path'} option. The option is replaced by
 * STDIN or STDOUT, and the path is returned separately.
 */
public class CopyParser {

    public static final int BUFFER_SIZE = 65536;

    public static final String STDIN_TARGET = "STDIN";
    public static final String STDOUT_TARGET = "STDOUT";
    public static final String FROM_KEYWORD = "FROM";
    public static final String TO_KEYWORD = "TO";
    public static final String LOCALFILE_KEYWORD = "LOCALFILE";

    private static final char OPEN_BRACE = '{';
    private static final char CLOSE_BRACE = '}';

    private CopyParser() {}

    /**
     * Populates a CopyCommand object based on the provided sql
     *
     * @param copySqlStatement    the COPY statement to be parsed
     * @param considerNonLocalfileStatement   boolean value representing if the copy statement should be parsed
     *                            even if the LocalFile option was not provided
     * @return A CopyCommand object that represents the parsed copySqlStatement
     * @throws ParseException if required COPY parameters were not provided
     */
    public static CopyCommand parse(String copySqlStatement, boolean considerNonLocalfileStatement) throws ParseException {
        String direction = null;
        String fileName = null;
        boolean isOption = false;
        boolean isLocalFileName = false;

        // find the start and end index of the option {}.
        Tokenizer tokenizer = new Tokenizer(copySqlStatement);
        // The loop calls next() at least once. An empty or all-blank statement therefore throws
        // NoSuchElementException.
        do {
            String token = tokenizer.next();
            // Keywords match in any case. The tokenizer strips quotes, so a quoted word spelled
            // like a keyword matches too.
            switch (token.toUpperCase(Locale.ROOT)) {
                case FROM_KEYWORD:
                    direction = STDIN_TARGET;
                    // The last FROM or TO read sets the direction. Tokens after the option's
                    // closing brace are never read, so the direction must come before the option.
                    isOption = false;
                    break;
                case TO_KEYWORD:
                    direction = STDOUT_TARGET;
                    isOption = false;
                    break;
                // OPEN_BRACE + "" is a constant expression, which a string switch label requires.
                case OPEN_BRACE + "":
                    isOption = true;
                    break;
                case LOCALFILE_KEYWORD:
                    // LOCALFILE counts only as the first token after an open brace.
                    if (isOption) {
                        isLocalFileName = true;
                        isOption = false;
                    }
                    break;
                default:
                    // The token right after LOCALFILE, with its quotes removed, becomes the file
                    // name.
                    if (isLocalFileName) {
                        fileName = token;
                        isLocalFileName = false;
                    }
                    break;
            }
        } while (tokenizer.hasNext());

        // Both offsets are set as a side effect of tokenizing.
        int optionStart = tokenizer.getOptionStart();
        int optionEnd = tokenizer.getOptionEnd();

        //generate the copy.
        String sql = null;
        // Without braces, the statement is accepted unchanged only for FROM and only when the
        // caller allows it. The file name then stays null.
        if (optionStart == -1 || optionEnd == -1) {
            if (!(considerNonLocalfileStatement && direction!= null && direction.equals(STDIN_TARGET))){
                throw new ParseException(
                        "The file used to perform COPY operation should be in the format {LOCALFILE 'file_path'}", 0);
            }
            sql = copySqlStatement;
        } else {
            StringBuilder buf = new StringBuilder();
            //the {...} option is replaced by the direction (STDIN or STDOUT).
            //substring from beginning of sql to {...}
            buf.append(copySqlStatement.substring(0, optionStart))
                .append(direction);
            // optionEnd is two past the '}', so the one character after it is dropped and a single
            // space put in its place. "COPY t FROM {LOCALFILE 'a'} CSV" becomes "COPY t FROM STDIN
            // CSV". With nothing after the brace, the result is "COPY t FROM STDIN".
            if (optionEnd < copySqlStatement.length()) {
                buf.append(" ")
                    .append(copySqlStatement.substring(optionEnd));
            }
            sql = buf.toString();
        }

        return new CopyCommand(fileName, sql, direction);
    }

    /**
     * Splits a SQL string in to tokens where a token is any white space delimited word.
     *
     * Braces are tokens of their own. A word that starts with either a quote or apostrophe runs to its
     * matching closing quote.
     */
    private static class Tokenizer implements Iterator<String> {

        /**
         * Mutable because a doubled quote is deleted in place while reading.
         */
        private final StringBuilder buffer;
        private String nextToken;

        Tokenizer(String sql) {
            buffer = new StringBuilder(sql);
            // Field initializers run before this constructor body, so index, optionStart,
            // optionEnd and openclose are already set here.
            nextToken = readToken();
        }

        private int index = 0;

        private int optionStart = -1;

        private int optionEnd = -1;

        /**
         * Number of characters deleted from the buffer so far, to map offsets back to the original sql.
         */
        private int deleted = 0;
        /**
         * Current brace depth.
         */
        int openclose = 0;

        @Override
        public boolean hasNext() {
            return nextToken != null;
        }

        @Override
        public String next() {
            if (nextToken == null) {
                throw new NoSuchElementException();
            }
            String token = nextToken;
            nextToken = readToken();
            // Look ahead: once the next token is the brace that closes the outermost group,
            // iteration ends. That brace is never returned.
            if ((nextToken != null) && nextToken.equals(String.valueOf(CLOSE_BRACE))) {
                if (openclose == 0) {
                    nextToken = null;
                }
            }
            return token;
        }

        /**
         *
         * @return the index that represents the start of the LOCALFILE option.
         */
        public int getOptionStart() {
            return optionStart;
        }

        /**
         *
         * @return the index that represents the end of the LOCALFILE option.
         */
        public int getOptionEnd() {
            return optionEnd;
        }

        private String readToken() {
            // null means no more tokens.
            if (index == buffer.length()) {
                return null;
            }

            char ch = buffer.charAt(index++);

            // Scan until you find some non-blank character.
            while (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') {
                if (index == buffer.length()) {
                    return null;
                }
                ch = buffer.charAt(index++);
            }

            char end = ' ';
            switch (ch) {
                case '{':
                    // Only the first '{' is recorded; nested braces just raise the depth.
                    if (optionStart == -1) {
                        optionStart = index - 1 + deleted;
                    }
                    openclose++;
                    return Character.toString(ch);
                case '}':
                    openclose--;
                    if (openclose == 0) {
                        // index is already one past the '}', so this points two past it.
                        optionEnd = index + 1 + deleted;
                    }
                    return Character.toString(ch);
                // If the next token starts with a quote, find its closing pair. If the closing quote is not found,
                // which is the end of the sql statement is reach, return the substring
                case '"':
                case '\'':
                    // Falls through to the default case with end set to the opening quote.
                    end = ch;
                // If the next token does not start with a quote, find its closing white space. If there is no closing
                // white space, which is the end of the sql statement is reach, return the substring
                default:
                    int begin;
                    // A quoted token starts after its opening quote; an unquoted one includes its
                    // first character.
                    if (end == ' ') {
                        begin = index - 1;
                    } else {
                        begin = index;
                    }
                    while (index < buffer.length()) {
                        ch = buffer.charAt(index++);

                        // Whitespace ends only unquoted tokens; inside quotes it is kept.
                        if (end == ' ' && (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')) {
                            return buffer.substring(begin, index - 1);
                        }

                        // a brace ends an unquoted token and is left for the next call.
                        if (end == ' ' && (ch == OPEN_BRACE || ch == CLOSE_BRACE)) {
                            index--;
                            return buffer.substring(begin, index);
                        }

                        if (ch == end) {
                            // 'it''s' yields it's.
                            if (index < buffer.length() && buffer.charAt(index) == end) {
                                // A doubled quote stands for one quote character inside the token,
                                // so the second one is deleted.
                                buffer.deleteCharAt(index);
                                deleted++;
                            } else {
                                return buffer.substring(begin, index - 1);
                            }
                        }
                    }

                    // Reached by the last word of the statement or by a quote that is never
                    // closed.
                    return buffer.substring(begin); // returns to the end of the string

            }
        }
    }

    /**
     * fileName is null when no LOCALFILE was given. direction is STDIN for FROM, STDOUT for TO,
     * and null if neither was read.
     */
    public static class CopyCommand {

        private String fileName;
        private String sql;
        private String direction;

        private CopyCommand(String fileName, String sql,
            String direction) {
            this.fileName = fileName;
            this.sql = sql;
            this.direction = direction;
        }

        public String getFileName() {
            return fileName;
        }

        public String getSql() {
            return sql;
        }

        public String getDirection() {
            return direction;
        }
    }
}
