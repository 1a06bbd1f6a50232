package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;

import java.util.LinkedList;

/**
 * The warnings a session or adapter holds until they are handed out, oldest first.
 */
public class WarningList extends LinkedList<PhoenixException> {

    private static final long serialVersionUID = 1L;
}
