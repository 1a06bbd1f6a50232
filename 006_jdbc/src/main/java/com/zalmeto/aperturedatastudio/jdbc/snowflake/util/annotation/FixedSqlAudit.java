package com.zalmeto.aperturedatastudio.jdbc.snowflake.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Records the audit of code that runs SQL text it does not build itself, such as the pass-through
 * of a user's statement: who changed it, when, why, under which ticket and who reviewed it.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface FixedSqlAudit {
    String author() default "";
    String date() default "";
    String change() default "";
    String reason() default "";
    String reviewer() default "";
    String ticket() default "";
}
