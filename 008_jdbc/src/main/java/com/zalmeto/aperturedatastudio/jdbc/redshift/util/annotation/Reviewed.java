package com.zalmeto.aperturedatastudio.jdbc.redshift.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Records a code review of the annotated element.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface Reviewed
{
    String date();

    String reviewer();

    String ticket();
}
