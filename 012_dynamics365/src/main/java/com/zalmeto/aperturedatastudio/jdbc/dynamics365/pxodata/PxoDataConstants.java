/*
 * Holds numeric error codes for the OData adapter, adding the 9500 to 9511 range as plain int
 * constants.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorCodes;

/**
 * Extends the shared error-code class, so callers can reach the base codes and these added ones
 * through one type.
 */
public class PxoDataConstants extends ErrorCodes
{
    public static final int ERROR_CODE_9500 = 9500;
    public static final int ERROR_CODE_9501 = 9501;
    public static final int ERROR_CODE_9502 = 9502;
    public static final int ERROR_CODE_9503 = 9503;
    public static final int ERROR_CODE_9504 = 9504;
    public static final int ERROR_CODE_9505 = 9505;
    public static final int ERROR_CODE_9506 = 9506;
    public static final int ERROR_CODE_9507 = 9507;
    public static final int ERROR_CODE_9508 = 9508;
    public static final int ERROR_CODE_9509 = 9509;
    public static final int ERROR_CODE_9510 = 9510;
    public static final int ERROR_CODE_9511 = 9511;
}
