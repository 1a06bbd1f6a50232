/*
 * Names the three SOAP API kinds: login, partner and metadata.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap;

public enum ApiType
{
   LOGIN,
   PARTNER,
   METADATA
}
