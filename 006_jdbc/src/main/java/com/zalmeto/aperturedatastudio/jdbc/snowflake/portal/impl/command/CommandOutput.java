package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.command;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the JSON answers of the driver's command line commands.
 */
public final class CommandOutput {

    private CommandOutput() {
    }

    /** Records a failure in the answer: its message under "error", its class under "exception". */
    public static void addError(Throwable error, JSONObject answer) {
        answer.put("error", String.valueOf(error.getMessage()));
        answer.put("exception", error.getClass().getName());
    }

    /**
     * Writes the answer. The format "compact" prints it on one line; a format naming an existing
     * folder writes it to output.json there and prints the file's path; anything else (or null)
     * prints it indented.
     */
    public static void write(JSONObject answer, String format, PrintStream out) {
        if (answer == null) {
            out.println("{}");
            return;
        }
        if ("compact".equalsIgnoreCase(format)) {
            out.println(answer.toString());
            return;
        }
        String text = answer.toString(2);
        if (format != null && !format.isEmpty() && new File(format).isDirectory()) {
            try {
                File file = new File(format, "output.json");
                Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
                out.println(file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace(out);
            }
            return;
        }
        out.println(text);
    }
}
