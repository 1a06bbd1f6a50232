package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import java.io.BufferedReader;

/**
 * A source of response text for a reader; the reader supports mark/reset, which readers use to
 * put back the character they read last.
 */
public interface InputSource
{
    BufferedReader getReader();
}
