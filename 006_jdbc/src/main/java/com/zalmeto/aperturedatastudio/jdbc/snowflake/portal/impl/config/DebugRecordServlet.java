package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.LoggerAPI;
import com.ddtek.portal.api.ResponseAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.DebugLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.TempFileFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/********************************************************************************************************
 * Defines the debug record portion of the servlet interface.
 *********************************************************************************************************/

public class DebugRecordServlet {
    /**
     * Minimal HttpSessionAPI defined by this class.  Actual servlet container will provide
     * an implementation of this interface.
     */
    public interface HttpSessionAPI {
        String getId();
        Object getAttribute(String name);
        void setAttribute(String name, Object object);
        void invalidate();
    }

    /**
     * Minimal HttpRequestAPI defined by this class.  Actual servlet container will provide
     * an implementation of this interface.
     */
    public interface HttpRequestAPI {
        HttpSessionAPI getSession();
        String getRequestURI();
        String getQueryString();
        int getContentLength();
        InputStream getInputStream() throws IOException;
        String getContextPath();
    }

    /**
     * Minimal HttpResponseAPI defined by this class.  Actual servlet container will provide
     * an implementation of this interface.
     */
    public interface HttpResponseAPI {
        void setStatus(int status);
        void setHeader(String name, String value);
        void setContentType(String type);
        OutputStream getOutputStream() throws IOException;
        Writer getWriter() throws IOException;
        void flushBuffer() throws IOException;
        void sendRedirect(String location) throws IOException;
    }

    private BaseDriver driver;
    private LoggerAPI logBuilder;
    private String loggerName;
    private long maxSizeBytes;  // 100MB
    private long maxAgeMillis;  // 1 day
    private CleanupSessionFactory cleanupSessionFactory = DebugRecordSessionCleanup::new;
    private int requestCount = 0;
    private int cleanupThreshold;
    private final int defaultCleanupThreshold = 1000;
    private ScheduledExecutorService cleanupExecutor;
    public static final String LOGGER_PREFIX = "datadirect.portal.servlet.";

    /**
     * Initialize the servlet with driver information.
     */
    public void initialize(String driverClassName, Class<?> callerClass) throws Exception {
        if (driverClassName == null || driverClassName.isEmpty()) {
            driverClassName = findDriverClass(callerClass); // Attempt to find driver class from servlet jar
            if (driverClassName == null) {
                throw new IllegalStateException("Unable to automatically find the driver class and driverClassName was not specified in the servlet configuration.");
            }
        }
        driver = (BaseDriver)Class.forName(driverClassName).getDeclaredConstructor().newInstance();
        loggerName = LOGGER_PREFIX + driver.getClass().getSimpleName();
        Logger debugLogger = Logger.getLogger(loggerName);
        logBuilder = new DebugLogger(debugLogger);

        // Initialize configuration from system properties or defaults
        maxSizeBytes = getLongProperty("DDTEK_RECORDING_FILESIZE_LIMIT", 100L * 1024 * 1024);
        maxAgeMillis = getLongProperty("DDTEK_RECORDING_FILEAGE_LIMIT", 24L * 60 * 60 * 1000);
        cleanupThreshold = getIntProperty("DDTEK_RECORDING_CLEANUP_AFTER_N_REQUESTS", defaultCleanupThreshold);

        if (logBuilder.isFinestLoggable()) {
            logBuilder.startLogMessage()
                    .addLogPair("maxSizeBytes", maxSizeBytes)
                    .addLogPair("maxAgeMillis", maxAgeMillis)
                    .addLogPair("cleanupThreshold", cleanupThreshold)
                    .log(Level.INFO, "Servlet Initialized");
        }

        cleanupExecutor = Executors.newSingleThreadScheduledExecutor();
        cleanupExecutor.scheduleAtFixedRate(this::cleanupLogFiles, 0, maxAgeMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Set a custom factory for creating cleanup sessions.
     * This method allows external code to provide a custom implementation of the cleanup session creation.
     * @param factory the factory to use for creating cleanup sessions
     */
    public void setCleanupSessionFactory(CleanupSessionFactory factory) {
        this.cleanupSessionFactory = factory;
    }

    /**
     * Stops the log cleanup executor.
     */
    public void destroy() {
        if (cleanupExecutor != null) cleanupExecutor.shutdownNow();
    }

    /**
     * Generic request handler that supports both GET and POST operations.
     * Container should invoke this method and return the HttpResponse from the driver.
     * 
     * @param request The HTTP request object
     * @param response The HTTP response object
     * @param isPost true for POST requests, false for GET requests
     */
    public void handleRequest(HttpRequestAPI request, HttpResponseAPI response, boolean isPost) throws IOException {
        HttpSessionAPI session = request.getSession();
        UUID recordId = null;
        UUID recordPassword = null;
        String path = getRequestPath(request);

        // Special handling for POST /ping
        if (isPost && path.startsWith("/ping")) {
            response.setContentType("application/json");
            response.setStatus(200);
            response.getWriter().write("{\"success\":true}");
            response.flushBuffer();
            return;
        }

        boolean shouldRecord = RecordablePaths.isRecordable(path);
        if (shouldRecord) {
            recordId = (UUID) session.getAttribute("DebugRecordId");
            recordPassword = (UUID) session.getAttribute("_DebugRecordPassword");
            if (recordId == null) {
                recordId = UUID.randomUUID();
                session.setAttribute("DebugRecordId", recordId);
                session.setAttribute("debugRecordCleanup", cleanupSessionFactory.create(recordId, loggerName));
                recordPassword = UUID.randomUUID();
                session.setAttribute("_DebugRecordPassword", recordPassword);
            }
        }

        if (logBuilder.isInfoLoggable()) {
            logBuilder.startLogMessage()
                    .addLogPair("sessionId", session.getId())
                    .addLogPair("uri", request.getRequestURI())
                    .addLogPair("DebugRecordId", recordId != null ? recordId.toString() : null)
                    .addLogPair("encrypted", recordPassword != null)
                    .log(Level.INFO, (isPost ? "doPost" : "doGet") + " request received");
        }
        if (logBuilder.isFineLoggable()) {
            logBuilder.startLogMessage()
                    .addLogPair("driver", driver.getClass().getName())
                    .log(Level.FINE, (isPost ? "doPost" : "doGet") + " details");
        }
        if (isPost && logBuilder.isFinerLoggable()) {
            logBuilder.startLogMessage()
                    .addLogPair("payloadLength", request.getContentLength())
                    .log(java.util.logging.Level.FINER, "doPost payload");
        }

        // Handle GET-specific verbose logging
        if (!isPost && logBuilder.isFineLoggable()) {
            logBuilder.startLogMessage()
                    .addLogPair("sessionId", session.getId())
                    .addLogPair("DebugRecordId", recordId)
                    .addLogPair("driver", driver.getClass().getName())
                    .log(Level.FINE, "doGet details");
        }

        String driverPath = buildTargetUri(request, path, recordId, recordPassword);

        // Handle GET /endsession
        if (!isPost && driverPath.startsWith("/endsession")) {
            session.invalidate();
            response.sendRedirect(request.getContextPath() + "/arc.html");
            return;
        }

        ResponseAPI driverResponse = isPost ? 
            driver.executePostForUI(driverPath, PortalResponse.readAll(request.getInputStream())) :
            driver.executeGetForUI(driverPath);

        if (logBuilder.isFineLoggable()) {
            logBuilder.startLogMessage()
                    .addLogPair("sessionId", session.getId())
                    .addLogPair("rs", driverResponse != null ? driverResponse.getClass().getSimpleName() : "null")
                    .addLogPair("entity length", driverResponse != null && driverResponse.getEntity() != null ?
                            ((byte[]) driverResponse.getEntity()).length : "null")
                    .log(Level.FINE, (isPost ? "doPost" : "doGet") + " more details");
        }

        if (driverResponse != null) {
            Map<String, String> headers = driverResponse.getHeaders();
            headers.put("Content-Type", driverResponse.getMIME());
            int statusCode = driverResponse.getStatus();
            if (logBuilder.isInfoLoggable()) {
                logBuilder.startLogMessage()
                        .addLogPair("sessionId", session.getId())
                        .addLogPair("Status code", statusCode)
                        .addLogPair("MIME type", driverResponse.getMIME())
                        .log(Level.INFO, (isPost ? "doPost" : "doGet") + " response");
            }
            response.setStatus(statusCode);
            copyHeaders(headers, response);
            OutputStream out = response.getOutputStream();
            PortalResponse.writeEntity(out, new Object[]{driverResponse.getEntity()});
            response.flushBuffer();
        } else {
            if (logBuilder.isWarningLoggable()) {
                logBuilder.startLogMessage()
                        .addLogPair("sessionId", session.getId())
                        .addText("No response returned from driver.")
                        .log(Level.WARNING, (isPost ? "doPost" : "doGet") + " response (400)");
            }
            response.setStatus(400);
            response.getWriter().write("No response from driver.\n");
        }

        // Increment request count for posts and gets
        if (shouldRecord && cleanupThreshold != -1) {
            synchronized (this) {
                requestCount++;
                if (requestCount >= cleanupThreshold) {
                    cleanupExecutor.submit(this::cleanupLogFiles);
                    requestCount = 0;
                }
            }
        }
    }

    /**
     * Get the request path, handling context path if present
     */
    private String getRequestPath(HttpRequestAPI request) {
        String path = request.getRequestURI();
        String contextPath = request.getContextPath();
        if (contextPath != null && !contextPath.isEmpty()) {
            path = path.substring(contextPath.length());
        }
        return path;
    }

    /**
     * Build the target URI for the driver, adding debug record parameters
     */
    private String buildTargetUri(HttpRequestAPI request, String path, UUID recordId, UUID recordPassword) {
        String originalQueryString = request.getQueryString();
        List<String> queryParams = new ArrayList<>();
        if (originalQueryString != null && !originalQueryString.isEmpty()) {
            String[] params = originalQueryString.split("&");
            for (String param : params) {
                if (!param.toLowerCase().startsWith("DebugRecordId".toLowerCase() + "=")) {
                    queryParams.add(param);
                } else {
                    if (logBuilder.isWarningLoggable()) {
                        logBuilder.startLogMessage()
                                .addLogPair("sessionId", request.getSession().getId())
                                .addLogPair("queryString", originalQueryString)
                                .addText("Attempted to use custom debugRecordId parameter")
                                .log(Level.WARNING, "debugRecordId parameter removed");
                    }
                }
            }
        }
        if (recordId != null) {
            queryParams.add("DebugRecordId=" + recordId);
        }
        if (recordPassword != null) {
            queryParams.add("_DebugRecordPassword=" + recordPassword);
        }
        String result = path;
        if (!queryParams.isEmpty()) {
            result += "?" + String.join("&", queryParams);
        }
        return result;
    }

    /**
     * Copy headers from driver response to servlet response
     */
    private void copyHeaders(Map<String, String> headers, HttpResponseAPI response) throws IOException {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            response.setHeader(key, entry.getValue());
        }
    }

    /**
     * Find the driver class by scanning the JAR of the given class.
     * This method returns the first class found that implements Driver.
     */
    private String findDriverClass(Class<?> callerClass) throws IOException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL servletJarUrl = callerClass.getProtectionDomain().getCodeSource().getLocation();
        
        if (servletJarUrl != null && servletJarUrl.getPath().endsWith(".jar")) {
            try (JarInputStream jarInputStream = new JarInputStream(servletJarUrl.openStream())) {
                JarEntry entry;
                while ((entry = jarInputStream.getNextJarEntry()) != null) {
                    if (entry.getName().endsWith(".class")) {
                        String className = entry.getName().replace("/", ".").replace(".class", "");
                        try {
                            Class<?> clazz = classLoader.loadClass(className);
                            if (Driver.class.isAssignableFrom(clazz) && !clazz.isInterface()) {
                                return className;
                            }
                        } catch (NoClassDefFoundError | ClassNotFoundException e) {
                            // Ignore classes that failed to load
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Method responsible for cleaning up log files based on size and age
     */
    private void cleanupLogFiles() {
        try {
            Path logDir = Paths.get(TempFileFactory.getTempDirectory(), "portal_logs");

            if (!Files.exists(logDir) || !Files.isDirectory(logDir)) {
                return;
            }

            try (Stream<Path> entries = Files.list(logDir)) {
            entries.forEach(path -> {
                try (FileInputStream ignored = new FileInputStream(path.toFile())) {
                    BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                    long ageMillis = System.currentTimeMillis() - attrs.creationTime().toMillis();
                    long fileSizeBytes = Files.size(path);

                    boolean isOld = ageMillis > maxAgeMillis;
                    boolean isLarge = fileSizeBytes > maxSizeBytes;


                    if (isOld || isLarge) {
                        Path markerFile = path.resolveSibling(path.getFileName().toString() + ".delete");
                        Files.move(path, markerFile, StandardCopyOption.ATOMIC_MOVE);

                        if (!Files.deleteIfExists(markerFile)) {
                            logBuilder.startLogMessage()
                                    .addLogPair("file", path.toString())
                                    .addText("Failed to delete log file")
                                    .log(Level.WARNING, "Log file deletion failed");
                        }

                        logBuilder.startLogMessage()
                                .addLogPair("file", path.toString())
                                .addText(isOld ?
                                        "File is older than max allowed age of " + maxAgeMillis + " milliseconds" :
                                        "File is larger than max allowed size of " + maxSizeBytes + " bytes")
                                .log(Level.INFO, "File deleted automatically");
                    }
                } catch (Exception fileEx) {
                    logBuilder.startLogMessage()
                            .addLogPair("file", path.toString())
                            .addText("Error during file cleanup")
                            .addLogPair("exception", fileEx.getMessage())
                            .log(Level.SEVERE, "File cleanup error");
                }
            });
            }

        } catch (Exception e) {
            logBuilder.startLogMessage()
                    .addText("Error during log file cleanup")
                    .addLogPair("exception", e.getMessage())
                    .log(Level.SEVERE, "Log file cleanup failed");
        }
    }

    /**
    * Method responsible for parsing system properties and returning the value as a long
    * 
    * @param propertyName the name of the system property to parse
    * @param defaultValue the default value to return if the system property is not set or is invalid
    * @return the value of the system property as a long, or the default value if the system property is not set or is invalid
    */
    private long getLongProperty(String propertyName, long defaultValue) {
        try {
            return Long.parseLong(System.getProperty(propertyName, String.valueOf(defaultValue)));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
    * Method responsible for parsing system properties and returning the value as an int
    * 
    * @param propertyName the name of the system property to parse
    * @param defaultValue the default value to return if the system property is not set or is invalid
    * @return the value of the system property as an int, or the default value if the system property is not set or is invalid
    */
    private int getIntProperty(String propertyName, int defaultValue) {
        try {
            return Integer.parseInt(System.getProperty(propertyName, String.valueOf(defaultValue)));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Interface to support substitution of alternate clean up session creation.
     */
    public interface CleanupSessionFactory {
        /**
         * Method to create a cleanup session for tracking driver session usage.
         * @param recordId the record ID of the session
         * @param loggerName the logger name
         * @return the cleanup session
         */
        Object create(UUID recordId, String loggerName);
    }
}
