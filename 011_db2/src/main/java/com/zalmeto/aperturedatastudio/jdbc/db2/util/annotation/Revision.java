package com.zalmeto.aperturedatastudio.jdbc.db2.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Records the change a member was last revised for.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Revision {
  String date();

  String author();

  String issue();
}
