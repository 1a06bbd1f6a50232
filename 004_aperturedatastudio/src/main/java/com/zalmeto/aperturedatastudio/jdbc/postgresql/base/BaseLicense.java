/*
 * Holds license sentinel constants and two checks, doLicenseTermCheck and doCPUCheck, that return
 * true unconditionally, so any caller gating on either always passes.
 */
package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

public class BaseLicense  {

    @SuppressWarnings("unused")
    private static String footprint = "$Revision$";

    public static final int VALUE_UNINITIALIZED = 0;
    public static final int VALUE_NOLIMIT       = -1;

    public static final long NO_PREDEFINED_EXPIRATION_TIME = -2;

    public boolean doLicenseTermCheck() {
        return true;
    }
    public boolean doCPUCheck() {
        return true;
    }
    
}
