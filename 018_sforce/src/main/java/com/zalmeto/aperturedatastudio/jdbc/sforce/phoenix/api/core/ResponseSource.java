package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * A response body that the parsers read.
 */
public interface ResponseSource
{
   InputStream getInputStream() throws IOException;
}
