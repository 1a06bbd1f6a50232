/*
 * Authenticator named "ldap" with type LDAP that requires both a username and a password and
 * offers the inherited user and password option names; everything else comes from
 * NoneAuthenticator.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.AuthType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth.NoneAuthenticator;

public class Plain extends NoneAuthenticator {
   @Override
   public String getName() {
      return "ldap";
   }

   @Override
   public AuthType getType() {
      return AuthType.LDAP;
   }

   @Override
   public boolean requiresUsername() {
      return true;
   }

   @Override
   public boolean requiresPassword() {
      return true;
   }

   @Override
   public String[] getOptionNames() {
      return userPasswordOptionNames;
   }
}
