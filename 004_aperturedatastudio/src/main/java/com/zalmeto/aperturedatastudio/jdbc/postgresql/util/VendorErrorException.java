package com.zalmeto.aperturedatastudio.jdbc.postgresql.util;

import java.io.IOException;

/**
 * An I/O or driver-internal failure that carries a vendor code. Codes 1018 (connection lost) and
 * 1046 (socket closed) mean the connection can no longer be used.
 */
public class VendorErrorException extends IOException {

  private static final long serialVersionUID = 1L;

  private final int vendorCode;

  public VendorErrorException(int vendorCode, String message) {
    super(message == null || message.isEmpty() ? "Vendor error " + vendorCode : message);
    this.vendorCode = vendorCode;
  }

  public int getVendorCode() {
    return vendorCode;
  }

  public boolean isDisconnectable() {
    return vendorCode == 1018 || vendorCode == 1046;
  }
}
