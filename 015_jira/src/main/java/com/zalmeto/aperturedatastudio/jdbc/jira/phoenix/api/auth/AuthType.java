package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth;

/**
 * The authentication types.
 */
public enum AuthType {
    /**
     * Each constant overrides toString, so its display text can differ from name(). Enum.valueOf
     * accepts only the constant name.
     */
    None {
        /** @return "None" */
        @Override
        public String toString() {
            return "None";
        }
    },
    Basic {
        /** @return "Basic" */
        @Override
        public String toString() {
            return "Basic";
        }
    },
    /**
     * The text "Param" differs from the constant name, so valueOf("Param") throws
     * IllegalArgumentException.
     */
    Parameter {
        /** @return "Param" */
        @Override
        public String toString() {
            return "Param";
        }
    },
    Header {
        /** @return "Header" */
        @Override
        public String toString() {
            return "Header";
        }
    },
    Digest {
        /** @return "Digest" */
        @Override
        public String toString() {
            return "Digest";
        }
    },
    Trusted {
        /** @return "Trusted" */
        @Override
        public String toString() {
            return "Trusted";
        }
    },
    /**
     * "OAuth_1.0" is not a valid Java identifier, so the display text cannot equal the constant
     * name here or for OAuth2.
     */
    OAuth1 {
        /** @return "OAuth_1.0" */
        @Override
        public String toString() {
            return "OAuth_1.0";
        }
    },
    OAuth2 {
        /** @return "OAuth_2.0" */
        @Override
        public String toString() {
            return "OAuth_2.0";
        }
    },
    LDAP {
        /** @return "LDAP" */
        @Override
        public String toString() {
            return "LDAP";
        }
    },
    Cookie {
        /** @return "Cookie" */
        @Override
        public String toString() {
            return "Cookie";
        }
    },
    Kerberos {
        /** @return "Kerberos" */
        @Override
        public String toString() {
            return "Kerberos";
        }
    },
    Custom {
        /** @return "Custom" */
        @Override
        public String toString() {
            return "Custom";
        }
    },
    KeyPair {
        /** @return "KeyPair" */
        @Override
        public String toString() {
            return "KeyPair";
        }
    },
    UserDefined {
        /** @return "UserDefined" */
        @Override
        public String toString() {
            return "UserDefined";
        }
    }
}
