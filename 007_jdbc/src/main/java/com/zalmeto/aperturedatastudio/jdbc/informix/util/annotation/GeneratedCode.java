package com.zalmeto.aperturedatastudio.jdbc.informix.util.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks code that a review has accepted as it is, with the reviewer, the date and the reason.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface GeneratedCode {
	String reviewer();

	String date();

	String reason();
}
