package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.props;

/** Keys of the driver properties; each adapter adds its own keys in an interface extending this one. */
public interface DriverPropertyNames {
    /** Name of the user to authenticate as. */
    String USER = "User";

    /** Password of the user. */
    String PASSWORD = "Password";
}
