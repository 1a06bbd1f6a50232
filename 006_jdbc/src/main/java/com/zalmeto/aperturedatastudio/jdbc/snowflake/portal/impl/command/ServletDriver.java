package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.command;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.ResponseAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The driver's command line (the main of the driver class). Without arguments it prints the
 * driver's name and version; the commands are --config [port] (the configuration UI served on
 * the loopback address), --options [odbc], --model dita long url [format], --rectozip
 * recordFile password zipFile (the password the recording was made with), --typemetadata
 * [format] and --server args...
 */
public class ServletDriver {

    private final Class<? extends BaseDriver> driverClass;

    public ServletDriver(Class<? extends BaseDriver> driverClass) {
        this.driverClass = driverClass;
    }

    public void run(String[] args) {
        try {
            BaseDriver driver = registeredDriver();
            String command = args.length == 0 ? "" : args[0].replaceFirst("^--?", "").toLowerCase();
            switch (command) {
                case "":
                    System.out.println(driver.getDriverRootName() + " " + driver.getMajorVersion() + "."
                            + driver.getMinorVersion());
                    break;
                case "config":
                    serveConfig(driver, args.length > 1 ? Integer.parseInt(args[1]) : 0);
                    break;
                case "options":
                    driver.commandOptions(args.length > 1 && "odbc".equalsIgnoreCase(args[1]) ? Caller.ODBC : Caller.JDBC,
                            System.out);
                    break;
                case "model":
                    driver.commandDitaModel(args[1], args[2], args[3], args.length > 4 ? args[4] : null);
                    break;
                case "rectozip":
                    driver.commandRecToZip(args[1], args[2], args[3], System.out);
                    break;
                case "typemetadata":
                    CommandOutput.write((JSONObject) driver.commandTypeMetadata(), args.length > 1 ? args[1] : null,
                            System.out);
                    break;
                case "server":
                    driver.commandServer(Arrays.copyOfRange(args, 1, args.length));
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
            if (driverClass.isInstance(d)) {
                return (BaseDriver) d;
            }
        }
        return driverClass.getDeclaredConstructor().newInstance();
    }

    /** Serves the configuration UI until the process ends: GET and POST go to the driver. */
    private static void serveConfig(BaseDriver driver, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(driver, exchange));
        server.start();
        System.out.println("http://localhost:" + server.getAddress().getPort() + "/jdbc.html");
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
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Object entity = response.getEntity();
        byte[] body = entity instanceof byte[] ? (byte[]) entity
                : entity == null ? new byte[0] : entity.toString().getBytes(StandardCharsets.UTF_8);
        if (response.getMIME() != null) {
            exchange.getResponseHeaders().set("Content-Type", response.getMIME());
        }
        if (response.getHeaders() != null) {
            for (Map.Entry<String, String> h : response.getHeaders().entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
        }
        exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
