package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.command;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.ResponseAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.isql.IsqlCommandLoop;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDataSource;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The driver's command line. Without arguments it prints the driver's name and version; the
 * commands are --config [port] (the configuration UI on the loopback address), --options [odbc],
 * --model dita long url [outputDir], --rectozip recorderDir configDir zipFile,
 * --typemetadata [outputDir], --server args... and --isql [URL] (interactive SQL on standard input).
 */
public class CommandLauncher {

    private final Class<? extends BaseDriver> driverClass;

    public CommandLauncher(Class<? extends BaseDriver> driverClass) {
        this.driverClass = driverClass;
    }

    public void run(String[] args) {
        try {
            BaseDriver driver = registeredDriver();
            String command = args.length == 0 ? "" : args[0].replaceFirst("^--?", "").toLowerCase();
            switch (command) {
                case "":
                    System.out.println(driver.getDriverRootName() + " " + driver.getMajorVersion() + "."
                            + driver.getMinorVersion() + "." + driver.getPatchVersion());
                    break;
                case "config":
                    serveConfig(driver, args.length > 1 ? Integer.parseInt(args[1]) : 0);
                    break;
                case "options":
                    driver.commandOptions(args.length > 1 && "odbc".equalsIgnoreCase(args[1]) ? Caller.ODBC : Caller.JDBC, System.out);
                    break;
                case "model":
                    driver.commandDitaModel(args[1], args[2], args[3], args.length > 4 ? args[4] : null);
                    break;
                case "rectozip":
                    driver.commandRecToZip(args[1], args[2], args[3], System.out);
                    break;
                case "typemetadata":
                    write((JSONObject) driver.commandTypeMetadata(), args.length > 1 ? args[1] : null, System.out);
                    break;
                case "server":
                    driver.commandServer(Arrays.copyOfRange(args, 1, args.length));
                    break;
                case "isql":
                    IsqlCommandLoop.run("jdbc:" + BaseDataSource.getSubProtocolPrefix() + ":" + driver.getDriverRootName().toLowerCase() + ":",
                            args.length > 1 ? args[1] : null, System.in, System.out);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown command: " + args[0]);
            }
        } catch (Exception e) {
            System.err.println(e);
            System.exit(1);
        }
    }

    /** Loading the class registers it; the registered instance is returned. */
    private BaseDriver registeredDriver() throws Exception {
        Class.forName(driverClass.getName(), true, driverClass.getClassLoader());
        for (Driver d : Collections.list(DriverManager.getDrivers())) {
            if (driverClass.isInstance(d)) return (BaseDriver) d;
        }
        return driverClass.getDeclaredConstructor().newInstance();
    }

    /** Serves the configuration UI until the process ends: GET and POST go to the driver. */
    private static void serveConfig(BaseDriver driver, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(driver, exchange));
        server.start();
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/");
    }

    private static void answer(BaseDriver driver, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        ResponseAPI response;
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                response = driver.executePostForUI(path, in.readAllBytes());
            }
        } else {
            response = driver.executeGetForUI(path);
        }
        if (response == null) {
            // The page's handler has no such page.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Object entity = response.getEntity();
        byte[] body = entity instanceof byte[] ? (byte[]) entity
                : entity == null ? new byte[0] : entity.toString().getBytes(StandardCharsets.UTF_8);
        if (response.getMIME() != null) exchange.getResponseHeaders().set("Content-Type", response.getMIME());
        for (Map.Entry<String, String> h : response.getHeaders().entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Records a failure in the answer: its message under "error", its class under "exception". */
    public static void addError(Throwable error, JSONObject answer) {
        answer.put("error", String.valueOf(error.getMessage()));
        answer.put("exception", error.getClass().getName());
    }

    /** Writes the answer to outputDir/output.json, or to out when no folder is given. */
    public static void write(JSONObject answer, String outputDir, PrintStream out) {
        String text = answer.toString(2);
        if (outputDir == null || outputDir.isEmpty()) {
            out.println(text);
            return;
        }
        try {
            File file = new File(outputDir, "output.json");
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            out.println(file.getAbsolutePath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
