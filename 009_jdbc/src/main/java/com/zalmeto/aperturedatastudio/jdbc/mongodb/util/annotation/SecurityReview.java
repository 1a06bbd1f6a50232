package com.zalmeto.aperturedatastudio.jdbc.mongodb.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Records the security review of code that handles text from outside, such as SQL from a user.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface SecurityReview {
    String author() default "";
    String reviewer() default "";
    String date() default "";
    String reviewDate() default "";
    String reference() default "";
    String issue() default "";
}
