/*
 * Contract for column value readers: readValue loads or skips to a row, getType reports the type
 * code, and a shared null-bitmap test plus a run of type codes from 150 to 171 go with them.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import java.sql.SQLException;

public interface TypedValue {
    /**
     * Bit (row & 7) of byte row / 8 marks a null row, e.g. row 10 tests mask 4 in byte 1; a
     * missing buffer or a row past its end counts as not null.
     */
    public default boolean isNullAt(byte[] isNullBuffer, int row) {
        return null != isNullBuffer && (row >> 3) < isNullBuffer.length && (isNullBuffer[row >> 3] & (1 << (row & 7))) != 0;
    }
    
    public int getType();

    public int readValue(int row, boolean skip) throws SQLException;

    public static final int TYPE_CODE_150 = 150;
    public static final int TYPE_CODE_151 = 151;
    public static final int TYPE_CODE_152 = 152;
    public static final int TYPE_CODE_153 = 153;
    public static final int TYPE_CODE_154 = 154;
    public static final int TYPE_CODE_155 = 155;
    public static final int TYPE_CODE_156 = 156;
    public static final int TYPE_CODE_157 = 157;
    public static final int TYPE_CODE_158 = 158;
    public static final int TYPE_CODE_159 = 159;
    public static final int TYPE_CODE_160 = 160;
    public static final int TYPE_CODE_161 = 161;
    public static final int TYPE_CODE_162 = 162;
    public static final int TYPE_CODE_163 = 163;
    public static final int TYPE_CODE_164 = 164;
    public static final int TYPE_CODE_165 = 165;
    public static final int TYPE_CODE_166 = 166;
    public static final int TYPE_CODE_167 = 167;
    public static final int TYPE_CODE_168 = 168;
    public static final int TYPE_CODE_169 = 169;
    public static final int TYPE_CODE_170 = 170;
    public static final int TYPE_CODE_171 = 171;
}
