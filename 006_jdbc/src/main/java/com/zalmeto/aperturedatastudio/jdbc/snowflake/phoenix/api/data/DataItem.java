/*
 * Contract for a typed value that reports its ColumnType, returns its data as T and writes its
 * encoding into a ByteBuilder. The byte constants are interface fields and so are implicitly
 * public, static and final.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public interface DataItem<T> {
   byte TAG_ONE = 49;
   byte TAG_ZERO = 48;
   byte TAG_QUESTION = 63;
   byte TAG_D = 100;
   byte TAG_F = 102;
   byte TAG_G = 103;
   byte TAG_I = 105;
   byte TAG_L = 108;
   byte TAG_M = 109;
   byte TAG_N = 110;
   byte TAG_S = 115;
   byte TAG_T = 116;
   byte TAG_X = 120;
   byte TAG_CAP_L = 76;
   byte TAG_CAP_M = 77;
   byte TAG_CAP_R = 82;
   byte TAG_CAP_S = 83;
   byte TAG_CAP_T = 84;
   byte TAG_CAP_U = 85;

   ColumnType getValueType();

   T getData();

   void writeTo(ByteBuilder builder);
}
