/*
 * The default servlet is the javax-based variant, unchanged.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

public class DriverServlet extends DriverServletJx {}
