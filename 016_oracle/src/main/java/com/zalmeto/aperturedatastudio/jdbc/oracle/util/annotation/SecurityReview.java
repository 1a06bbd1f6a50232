package com.zalmeto.aperturedatastudio.jdbc.oracle.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Records that a piece of code was reviewed for security, when, by whom and under which issue.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface SecurityReview {
    String date();
    String reviewer();
    String issue();
}
