package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.rights;

/**
 * Single-bit masks and a combined mask used by right classes.
 */
public interface RightMasks {

    int BIT_1 = 1;  //2^0; //First bit
    int BIT_2 = 2;  //2^1;
    int BIT_4 = 4;  //2^2;
    int BIT_8 = 8;  //2^3;
    int BIT_16 = 16; //2^4;
    int BIT_32 = 32;  //2^5;
    int BIT_64 = 64;
    int BIT_128 = 128;
    /**
     * Equals BIT_1 through BIT_32 combined (1+2+4+8+16+32 = 63); excludes BIT_64, BIT_128.
     */
    int MASK_LOW_SIX = 63;  //(bits / first 6)

}
