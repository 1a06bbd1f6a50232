package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api;

/** An error reported by the data source; the native code is the source's own (e.g. -9500). */
public class DataAccessException extends PhoenixException {
    private final int nativeCode;

    public DataAccessException(String message, Throwable cause, int errorCode, int nativeCode) {
        super(message, cause, errorCode);
        this.nativeCode = nativeCode;
    }

    public int getNativeCode() {
        return nativeCode;
    }
}
