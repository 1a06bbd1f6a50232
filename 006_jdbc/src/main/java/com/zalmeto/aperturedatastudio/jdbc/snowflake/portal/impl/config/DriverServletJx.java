/*
 * The javax counterpart of the jakarta driver servlet: GET and POST reach a single shared
 * DebugRecordServlet through adapters for the request, response and session. init takes the
 * driverClassName init parameter, initializes the driver with it and this class, then installs a
 * factory for javax session cleanup listeners. Any exception there is rethrown as a
 * ServletException, so the container will not place the servlet in service. destroy forwards
 * container shutdown to the driver.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public class DriverServletJx extends HttpServlet {

    private final DebugRecordServlet driver = new DebugRecordServlet();

    @Override
    public void init() throws ServletException {
        try {
            String className = this.getServletConfig().getInitParameter("driverClassName");
            driver.initialize(className, this.getClass());
            // These listeners implement the javax binding interface, the only kind a javax session
            // calls back on unbind.
            driver.setCleanupSessionFactory((id, loggerName) -> new DebugRecordSessionCleanupJx(id, loggerName));
        } catch (Exception e) {
            throw new ServletException("Failed to initialize driver", e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // false tells the driver this is a GET; doPost passes true.
        driver.handleRequest(wrapRequest(request), wrapResponse(response), false);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        driver.handleRequest(wrapRequest(request), wrapResponse(response), true);
    }

    @Override
    public void destroy() {
        driver.destroy();
    }

    /**
     * Builds a new adapter per request that captures only the request and forwards each call to
     * it.
     */
    private DebugRecordServlet.HttpRequestAPI wrapRequest(HttpServletRequest request) {
        return new DebugRecordServlet.HttpRequestAPI() {

            @Override
            public DebugRecordServlet.HttpSessionAPI getSession() {
                // Looked up lazily when the driver calls getSession, and getSession() creates a
                // session if none exists yet.
                HttpSession session = request.getSession();
                return new DebugRecordServlet.HttpSessionAPI() {

                    @Override
                    public String getId() {
                        return session.getId();
                    }

                    @Override
                    public Object getAttribute(String name) {
                        return session.getAttribute(name);
                    }

                    @Override
                    public void setAttribute(String name, Object value) {
                        session.setAttribute(name, value);
                    }

                    @Override
                    public void invalidate() {
                        // Ending the session unbinds its attributes, so stored cleanup listeners
                        // receive valueUnbound.
                        session.invalidate();
                    }
                };
            }

            @Override
            public String getRequestURI() {
                return request.getRequestURI();
            }

            @Override
            public String getQueryString() {
                return request.getQueryString();
            }

            @Override
            public int getContentLength() {
                // The container gives -1 when the body length is not known.
                return request.getContentLength();
            }

            @Override
            public InputStream getInputStream() throws IOException {
                return request.getInputStream();
            }

            @Override
            public String getContextPath() {
                return request.getContextPath();
            }
        };
    }

    /**
     * Every call forwards directly to the container response, so the container decides what
     * happens once the response is committed.
     */
    private DebugRecordServlet.HttpResponseAPI wrapResponse(HttpServletResponse response) {
        return new DebugRecordServlet.HttpResponseAPI() {

            @Override
            public void setStatus(int statusCode) {
                response.setStatus(statusCode);
            }

            @Override
            public void setHeader(String name, String value) {
                response.setHeader(name, value);
            }

            @Override
            public void setContentType(String type) {
                response.setContentType(type);
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return response.getOutputStream();
            }

            @Override
            public Writer getWriter() throws IOException {
                return response.getWriter();
            }

            @Override
            public void flushBuffer() throws IOException {
                response.flushBuffer();
            }

            @Override
            public void sendRedirect(String location) throws IOException {
                response.sendRedirect(location);
            }
        };
    }
}
