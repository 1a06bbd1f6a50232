/*
 * Declares thirty consecutive int error codes for the REST layer, where REST_ERROR_n equals 9800 +
 * n, so REST_ERROR_0 is 9800 and REST_ERROR_29 is 9829. Because the class extends BaseErrorCodes,
 * the inherited static constants can also be reached through RestErrorCodes, so REST code can
 * refer to both sets through one class name.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.BaseErrorCodes;

public class RestErrorCodes extends BaseErrorCodes
{
    /**
     * Each constant's value is 9800 plus the number at the end of its name; REST_ERROR_15, for
     * example, is 9815.
     */
    public static final int REST_ERROR_0 = 9800;
    public static final int REST_ERROR_1 = 9801;
    public static final int REST_ERROR_2 = 9802;
    public static final int REST_ERROR_3 = 9803;
    public static final int REST_ERROR_4 = 9804;
    public static final int REST_ERROR_5 = 9805;
    public static final int REST_ERROR_6 = 9806;
    public static final int REST_ERROR_7 = 9807;
    public static final int REST_ERROR_8 = 9808;
    public static final int REST_ERROR_9 = 9809;
    public static final int REST_ERROR_10 = 9810;
    public static final int REST_ERROR_11 = 9811;
    public static final int REST_ERROR_12 = 9812;
    public static final int REST_ERROR_13 = 9813;
    public static final int REST_ERROR_14 = 9814;
    public static final int REST_ERROR_15 = 9815;
    public static final int REST_ERROR_16 = 9816;
    public static final int REST_ERROR_17 = 9817;
    public static final int REST_ERROR_18 = 9818;
    public static final int REST_ERROR_19 = 9819;
    public static final int REST_ERROR_20 = 9820;
    public static final int REST_ERROR_21 = 9821;
    public static final int REST_ERROR_22 = 9822;
    public static final int REST_ERROR_23 = 9823;
    public static final int REST_ERROR_24 = 9824;
    public static final int REST_ERROR_25 = 9825;
    public static final int REST_ERROR_26 = 9826;
    public static final int REST_ERROR_27 = 9827;
    public static final int REST_ERROR_28 = 9828;
    public static final int REST_ERROR_29 = 9829;
}
