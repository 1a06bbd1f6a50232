/*
 * Declares single-bit int constants for bits zero through seven, plus a mask covering the lowest
 * six bits.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights;

public interface SqlRightFlags {

   static final int BIT_1   = 1 <<  0;
   static final int BIT_2   = 1 <<  1;
   static final int BIT_4   = 1 <<  2;
   static final int BIT_8   = 1 <<  3;
   static final int BIT_16  = 1 <<  4;
   static final int BIT_32  = 1 <<  5;
   static final int BIT_64  = 1 <<  6;
   static final int BIT_128 = 1 <<  7;

   /**
    * 0x3F is 63, which is BIT_1 through BIT_32 combined, so applying this mask clears BIT_64 and
    * BIT_128.
    */
   static final int LOW_SIX_BITS_MASK  = 0x0000003F;

}
