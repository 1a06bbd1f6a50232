package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.isql;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.PostgreSQLDriver;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InteractiveSqlTest {

  @Test
  void scriptConnectsAndPrintsAGrid(@TempDir Path dir) throws Exception {
    String text = runScript(dir, "user=postgres\npassword=postgres\nconnect jdbc:zalmeto:postgresql://localhost:5432;databaseName=postgres\nSELECT 'hi' AS greeting,\n 7 AS n;\n");
    assertTrue(text.contains("ISQL: Connected"), text);
    assertTrue(text.contains("greeting n"), text);
    assertTrue(text.contains("hi       7"), text);
    assertTrue(text.contains("Elapsed time = "), text);
  }

  @Test
  void sqlWithAnEqualsSignRuns(@TempDir Path dir) throws Exception {
    String text = runScript(dir, "user=postgres\npassword=postgres\nconnect jdbc:zalmeto:postgresql://localhost:5432;databaseName=postgres\nSELECT 'eq' AS v WHERE 1 = 1;\nshow properties\n");
    assertTrue(text.contains("Elapsed time = "), text);
    assertTrue(text.contains("|     {}"), text);
  }

  /** Runs the console on a script of the given lines and gives back what it printed. */
  private static String runScript(Path dir, String lines) throws Exception {
    Path script = dir.resolve("script.sql");
    Files.writeString(script, lines);
    InteractiveSql tool = new InteractiveSql(new PostgreSQLDriver());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    tool.out = new PrintStream(out, true, "UTF-8");
    tool.err = tool.out;
    tool.main(new String[] {script.toString()});
    return out.toString("UTF-8");
  }
}
