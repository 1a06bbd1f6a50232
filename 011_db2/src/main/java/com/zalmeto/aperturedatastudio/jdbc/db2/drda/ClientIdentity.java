package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

/** What the driver names itself to the server when the application gives no name. */
final class ClientIdentity {
    static final String defaultApplicationName = "jdbc_application";

    private ClientIdentity() {
    }
}
