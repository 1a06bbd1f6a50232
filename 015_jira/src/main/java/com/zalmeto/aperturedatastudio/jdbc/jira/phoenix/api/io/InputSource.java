package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import java.io.Reader;

/**
 * A source of response text for a reader.
 */
public interface InputSource
{
    Reader getReader();
}
