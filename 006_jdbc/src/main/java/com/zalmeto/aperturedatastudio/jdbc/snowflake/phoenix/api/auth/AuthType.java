/*
 * Lists the authentication kinds an Authenticator reports through getType. Each constant overrides
 * toString with a display label, which is not always the constant name.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

/**
 * This enumeration of the supported authentication types represents a high-level
 * description of the various authentication formats that the drivers use to
 * communicate with a service.
 */
public enum AuthType {
  None() {
    @Override
    public String toString() {
      return "None";
    }
  },
  Basic() {
    @Override
    public String toString() {
      return "Basic";
    }
  },
  /**
   * toString gives Param rather than Parameter, so valueOf(toString()) fails for this constant.
   */
  Parameter() {
    @Override
    public String toString() {
      return "Param";
    }
  },
  Header() {
    @Override
    public String toString() {
      return "Header";
    }
  },
  Digest() {
    @Override
    public String toString() {
      return "Digest";
    }
  },
  Trusted() {
    @Override
    public String toString() {
      return "Trusted";
    }
  },
  /**
   * The labels OAuth_1.0 and OAuth_2.0 differ from the constant names OAuth1 and OAuth2 and cannot
   * be passed back to valueOf.
   */
  OAuth1() {
    @Override
    public String toString() {
      return "OAuth_1.0";
    }
  },
  OAuth2() {
    @Override
    public String toString() {
      return "OAuth_2.0";
    }
  },
  LDAP() {
    @Override
    public String toString() {
      return "LDAP";
    }
  },
  Cookie() {
    @Override
    public String toString() {
      return "Cookie";
    }
  },
  Kerberos() {
    @Override
    public String toString() {
      return "Kerberos";
    }
  },
  Custom() {
    @Override
    public String toString() {
      return "Custom";
    }
  },
  KeyPair() {
    @Override
    public String toString() {
      return "KeyPair";
    }
  },
  UserDefined() {
    @Override
    public String toString() {
      return "UserDefined";
    }
  },
  ;
}
