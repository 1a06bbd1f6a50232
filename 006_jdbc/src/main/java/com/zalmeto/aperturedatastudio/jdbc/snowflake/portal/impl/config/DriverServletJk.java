/*
 * A jakarta servlet that passes every GET and POST to one DebugRecordServlet, shared by all
 * requests, through adapter objects, so the driver sees only its own HttpRequestAPI,
 * HttpResponseAPI and HttpSessionAPI types. init reads the driverClassName init parameter, gives
 * it and this class to the driver, and then registers a factory for jakarta session cleanup
 * listeners. Any failure in these steps becomes a ServletException, which keeps the container from
 * putting the servlet into service. destroy hands container shutdown to the driver.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public class DriverServletJk extends HttpServlet {

    private final DebugRecordServlet driver = new DebugRecordServlet();

    @Override
    public void init() throws ServletException {
        try {
            String className = this.getServletConfig().getInitParameter("driverClassName");
            driver.initialize(className, this.getClass());
            // The factory builds jakarta listeners, because a jakarta session notifies only
            // objects that implement the jakarta binding listener.
            driver.setCleanupSessionFactory((id, loggerName) -> new DebugRecordSessionCleanupJk(id, loggerName));
        } catch (Exception e) {
            throw new ServletException("Failed to initialize driver", e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The final flag is false for GET and true for POST.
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
     * A fresh wrapper is made for each request; it holds nothing beyond the captured request and
     * delegates each call to it.
     */
    private DebugRecordServlet.HttpRequestAPI wrapRequest(HttpServletRequest request) {
        return new DebugRecordServlet.HttpRequestAPI() {

            @Override
            public DebugRecordServlet.HttpSessionAPI getSession() {
                // The container session is fetched only when the driver asks for it, and
                // getSession() creates one if the request has none.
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
                        // Invalidating unbinds every session attribute, which fires valueUnbound
                        // on any cleanup listener stored there.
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
                // The container returns -1 when the body length is unknown.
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
     * Each response call goes straight to the container response, so header and status calls made
     * after the response is committed follow the container's rules.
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
