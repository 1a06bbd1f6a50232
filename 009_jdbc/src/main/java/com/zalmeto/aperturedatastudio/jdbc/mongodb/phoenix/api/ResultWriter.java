/*
 * Writes output to a Writer and can be bound to an ApiContext.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import java.io.Writer;

public abstract interface ResultWriter
{
  public abstract void write(Writer writer)
      throws Exception;

  public abstract void bind(ApiContext context);
}
