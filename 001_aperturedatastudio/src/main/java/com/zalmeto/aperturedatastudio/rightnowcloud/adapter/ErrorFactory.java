/*
 * Builds SchemaException instances for the adapter. Each one is tied to one of the numeric codes
 * declared below and is built by handing that code, plus any detail values, to the inherited
 * createError or createPlainError. Methods with details pack them into an Object array in a fixed
 * order, which the message for that code relies on. Methods without details call createPlainError.
 * Some factories are static and need no instance, because the inherited builders they call are
 * reachable statically. Only xmlError attaches a cause to the exception it returns.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import javax.xml.stream.XMLStreamException;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.logging.Logger;

/**
 * RightNow {@link SchemaException} factory.
 * Encapsulates the internal error code values.
 * @$Revision$
 */
public class ErrorFactory extends
    com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory {

    static String revision = "$Revision$";

    /**
     * The codes run from 501 to 544, plus 600. The helper methods below do not use them in numeric
     * order, so check which constant a method passes rather than inferring it from the method's
     * position.
     */
    public static final int ERROR_501 = 501;

    public static final int ERROR_502 = 502;

    public static final int ERROR_503 = 503;

    public static final int ERROR_504 = 504;

    public static final int ERROR_505 = 505;

    public static final int ERROR_506 = 506;

    public static final int ERROR_507 = 507;

    public static final int ERROR_508 = 508;

    public static final int ERROR_509 = 509;

    public static final int ERROR_510 = 510;

    public static final int ERROR_511 = 511;

    public static final int ERROR_512 = 512;

    public static final int ERROR_513 = 513;

    public static final int ERROR_514 = 514;

    public static final int ERROR_515 = 515;

    public static final int ERROR_516 = 516;

    public static final int ERROR_517 = 517;

    public static final int ERROR_518 = 518;

    public static final int ERROR_519 = 519;

    public static final int ERROR_520 = 520;

    public static final int ERROR_521 = 521;

    public static final int ERROR_522 = 522;

    public static final int ERROR_523 = 523;

    public static final int ERROR_524 = 524;

    public static final int ERROR_525 = 525;

    public static final int ERROR_526 = 526;

    public static final int ERROR_527 = 527;

    public static final int ERROR_528 = 528;

    public static final int ERROR_529 = 529;

    public static final int ERROR_530 = 530;

    public static final int ERROR_531 = 531;

    public static final int ERROR_532 = 532;

    public static final int ERROR_533 = 533;

    public static final int ERROR_534 = 534;

    public static final int ERROR_535 = 535;

    public static final int ERROR_536 = 536;

    public static final int ERROR_537 = 537;

    public static final int ERROR_538 = 538;

    public static final int ERROR_539 = 539;

    public static final int ERROR_540 = 540;

    public static final int ERROR_541 = 541;

    public static final int ERROR_542 = 542;

    public static final int ERROR_543 = 543;

    public static final int ERROR_544 = 544;

    public static final int ERROR_600 = 600;

    /**
     * Set once by the constructor; it is public and final, so callers may read it but cannot
     * replace it.
     */
    public final Logger logger;

    public ErrorFactory(final Logger logger) {
        this.logger = logger;
    }

    /**
     * The details are index then bound, autoboxed to Integer; for example, rangeError(7, 5)
     * creates code 518 with details {7, 5}.
     */
    public SchemaException rangeError(final int index, final int bound) {
        return createError(ERROR_518, new Object[] {
            index, bound });
    }

    public SchemaException indexError(final int index) {
        return createError(ERROR_501, new Object[] {
            index });
    }

    public SchemaException nameError(final String name) {
        return createError(ERROR_502, new Object[] {
            name });
    }

    public SchemaException valueError(final String name) {
        return createError(ERROR_503, new Object[] {
            name });
    }

    /**
     * The two strings are passed in the order given, under code 544, the last code in the 5xx
     * range.
     */
    public SchemaException mismatchError(final String one, final String two) {
        return createError(ERROR_544, new Object[] {
            one, two });
    }

    /**
     * The detail order is code, then length, then size, with both ints autoboxed.
     */
    public SchemaException lengthError(final String code, final int length,
                                       final int size) {
        return createError(ERROR_514, new Object[] {
            code, length, size });
    }

    public SchemaException typeError(final String code) {
        return createError(ERROR_504, new Object[] {
            code });
    }

    /**
     * Closed and not-open are separate codes, 505 and 506, and neither carries detail values.
     */
    public SchemaException closedError() {
        return createPlainError(ERROR_505);
    }

    public SchemaException notOpenError() {
        return createPlainError(ERROR_506);
    }

    /**
     * Only the message text of source is carried over; no cause is set here. A null message
     * becomes a null detail value, and a null source throws NullPointerException at getMessage.
     */
    public SchemaException wrapError(final Exception source) {
        final String exception = source.getMessage();
        return createError(ERROR_513, new Object[] {
            exception });
    }

    public SchemaException eofError() {
        return createPlainError(ERROR_516);
    }

    /**
     * Static, so it can be raised without a factory instance.
     */
    public static SchemaException emptyError() {
        return createPlainError(ERROR_515);
    }

    /**
     * Unlike wrapError, this keeps the XMLStreamException as the cause. Throwable.initCause throws
     * IllegalStateException if the exception returned by createError already had a cause.
     */
    public static SchemaException xmlError(final XMLStreamException cause) {
        final String exception = cause.getMessage();
        final SchemaException error = createError(ERROR_517, new Object[] {
            exception });
        error.initCause(cause);
        return error;
    }

    public SchemaException readOnlyError() {
        return createPlainError(ERROR_508);
    }

    public SchemaException sizeError(final int size) {
        return createError(ERROR_509, new Object[] {
            size });
    }

    /**
     * The parameter is passed as a single Object argument rather than in an explicit array as in
     * the other methods.
     */
    public SchemaException formatError(final String parameter) {
        return createError(ERROR_510, (Object) parameter);
    }

    public SchemaException conflictError(final String expected,
                                         final String actual) {
        return createError(ERROR_511, new Object[] {
            expected, actual });
    }

    public SchemaException unsupportedError() {
        return createPlainError(ERROR_512);
    }

    public SchemaException tooManyError() {
        return createPlainError(ERROR_519);
    }

    public SchemaException busyError() {
        return createPlainError(ERROR_520);
    }

    public SchemaException timeoutError() {
        return createPlainError(ERROR_521);
    }

    public SchemaException abortedError() {
        return createPlainError(ERROR_522);
    }

    /**
     * This and missingError take the same binding-then-field detail order, but under different
     * codes: 523 for a duplicate and 524 for a missing field.
     */
    public SchemaException duplicateError(final String binding,
                                          final String field) {
        return createError(ERROR_523, new Object[] {
            binding, field });
    }

    public SchemaException missingError(final String binding,
                                        final String field) {
        return createError(ERROR_524, new Object[] {
            binding, field });
    }

    /**
     * Static; the details are where, length and count, in that order.
     */
    public static SchemaException boundsError(final String where,
                                              final int length,
                                              final int count) {
        return createError(ERROR_525, new Object[] {
            where, length, count });
    }

    public static SchemaException argumentError(final Object value) {
        return createError(ERROR_526, new Object[] {
            value });
    }

    /**
     * Column and value are passed through as Objects without conversion.
     */
    public SchemaException comparisonError(final Object column,
                                           final Object value) {
        return createError(ERROR_527, new Object[] {
            column, value });
    }

    public static SchemaException staleError() {
        return createPlainError(ERROR_528);
    }

    public static SchemaException retryError() {
        return createPlainError(ERROR_529);
    }

    /**
     * Static; the detail order is expected, actual, field, which differs from conflictError's
     * two-value expected/actual pair.
     */
    public static SchemaException syntaxError(final String expected,
                                              final String actual,
                                              final String field) {
        return createError(ERROR_530, new Object[] {
            expected, actual, field });
    }

    /**
     * Static; the three strings are passed as what, where, why.
     */
    public static SchemaException parseError(final String what,
                                             final String where,
                                             final String why) {
        return createError(ERROR_531, new Object[] {
            what, where, why });
    }

    /**
     * Uses code 537 even though it sits between the 531 and 532 factories.
     */
    public static SchemaException keyError(final String key, final String value) {
        return createError(ERROR_537, new Object[] {
            key, value });
    }

    public SchemaException offsetError(final int value) {
        return createError(ERROR_532, new Object[] {
            value });
    }

    public static SchemaException limitError() {
        return createPlainError(ERROR_533);
    }

    public SchemaException depthError(final int value) {
        return createError(ERROR_534, new Object[] {
            value });
    }

    public SchemaException quotaError() {
        return createPlainError(ERROR_535);
    }

    public SchemaException pathError(final String element) {
        return createError(ERROR_536, new Object[] {
            element });
    }

    /**
     * The int argument becomes a detail value of code 538; it is not the code of the exception
     * returned.
     */
    public SchemaException codeError(final int code) {
        return createError(ERROR_538, new Object[] {
            code });
    }

    public SchemaException lockError() {
        return createPlainError(ERROR_539);
    }

    public SchemaException encodingError(final String encoding) {
        return createError(ERROR_540, new Object[] {
            encoding });
    }

    public static SchemaException checksumError(final String name) {
        return createError(ERROR_541, new Object[] {
            name });
    }

    public SchemaException hostError() {
        return createPlainError(ERROR_542);
    }

    /**
     * Static and detail-free, like emptyError and the other static plain errors.
     */
    public static SchemaException networkError() {
        return createPlainError(ERROR_543);
    }
}
