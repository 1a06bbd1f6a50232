/*
 * Bit-flag constants, each a distinct power of two, so any set can be ORed into one int.
 */
package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.sql.rights;

public interface RightFlags {
    
    int FLAG_1 = 1;
    int FLAG_2 = 2;
    int FLAG_4 = 4;
    int FLAG_8 = 8;
    int FLAG_16 = 16;
    int FLAG_32 = 32;
    /**
     * These two flags are outside ALL_FLAGS, whose value is 1+2+4+8+16+32 = 63.
     */
    int FLAG_64 = 64;
    int FLAG_128 = 128;
    
    /**
     * Flags 1 ... 32
     */
    int ALL_FLAGS = FLAG_1|FLAG_2|FLAG_4|FLAG_8|FLAG_16|FLAG_32;
}
