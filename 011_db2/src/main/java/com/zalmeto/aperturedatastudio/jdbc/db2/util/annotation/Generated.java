package com.zalmeto.aperturedatastudio.jdbc.db2.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member whose code was generated, with who, when and from what.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Generated {
  String author();

  String date();

  String tag();
}
