package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.CharsetInfo;

/**
 * One bind value sent by value: length bytes of data from offset, with its type and flags.
 */
public class OracleInternalParameter {
    public int dataType;
    public int precision;
    public int scale;
    public int maxLength;
    public int direction;
    public int charsetForm;
    public Object value;
    public CharsetInfo charset;
    public byte[] data;
    public int offset;
    public int length;
    public byte flags;

    public void init(int dataType, int precision, int scale, int maxLength, int direction, int charsetForm,
            Object value, CharsetInfo charset) {
        this.dataType = dataType;
        this.precision = precision;
        this.scale = scale;
        this.maxLength = maxLength;
        this.direction = direction;
        this.charsetForm = charsetForm;
        this.value = value;
        this.charset = charset;
        data = null;
        offset = 0;
        length = 0;
        flags = 0;
    }
}
