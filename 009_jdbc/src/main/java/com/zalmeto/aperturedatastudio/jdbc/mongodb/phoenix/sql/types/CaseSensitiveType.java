package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;


import java.sql.Types;

/**
 * A character type (HSQLDB's CharacterType) with its length and collation.
 */
public class CaseSensitiveType extends SqlTypes {

    private final CollationType collation;

    public CaseSensitiveType(int typeCode, long length) {
        this(Collation.BINARY, typeCode, length, 0);
    }

    public CaseSensitiveType(CollationType collation, int typeCode, long length, int nativeTypeId) {
        super(toSqlTypeCode(typeCode), length, 0, nativeTypeId);
        this.collation = collation == null ? Collation.BINARY : collation;
    }

    public CollationType getCollation() {
        return collation;
    }

    @Override
    public boolean isCharacter() {
        return true;
    }

    @Override
    public boolean hasCaseSensitivity() {
        return true;
    }

    @Override
    public CollationType getCaseSensitivity() {
        return collation;
    }

    @Override
    public String getTypeName() {
        switch (typeCode) {
            case Types.CHAR: return "CHARACTER";
            case Types.LONGVARCHAR: return "LONGVARCHAR";
            case Types.NCHAR: return "NCHAR";
            case Types.NVARCHAR: return "NVARCHAR";
            case SQL_CLOB: return "CLOB";
            default: return collation.isCaseSensitive() ? "VARCHAR" : "VARCHAR_IGNORECASE";
        }
    }

    @Override
    public Object convert(Object session, Object value, SqlTypes from) {
        if (value == null) {
            return null;
        }
        String s = toText(value);
        if (s.length() > precision) {
            String rest = s.substring((int) precision);
            if (!rest.trim().isEmpty()) {
                throw com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory.error(3401);
            }
            s = s.substring(0, (int) precision);
        }
        return s;
    }

    /**
     * The value as text: padded with pad up to the length when padToLength, and with trailing pad
     * characters removed when trimTrailing.
     */
    public Object convert(Object session, Object value, char pad, boolean padToLength, boolean trimTrailing) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(toText(value));
        if (padToLength) {
            while (sb.length() < precision) {
                sb.append(pad);
            }
        }
        if (trimTrailing) {
            int end = sb.length();
            while (end > 0 && sb.charAt(end - 1) == pad) {
                end--;
            }
            sb.setLength(end);
        }
        return sb.toString();
    }

    static String toText(Object value) {
        if (value instanceof BinaryData) {
            StringBuilder sb = new StringBuilder();
            for (byte b : ((BinaryData) value).getBytes()) {
                sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            }
            return sb.toString().toUpperCase(java.util.Locale.ENGLISH);
        }
        if (value instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) value).toPlainString();
        }
        if (value instanceof TimestampValue) {
            TimestampValue t = (TimestampValue) value;
            java.time.LocalDateTime wall = java.time.LocalDateTime.ofEpochSecond(t.getSeconds() + t.getZone(), t.getNanos(), java.time.ZoneOffset.UTC);
            return value instanceof DateTimeValue ? wall.toLocalDate().toString() : java.sql.Timestamp.valueOf(wall).toString();
        }
        if (value instanceof TimeValue) {
            return ((TimeValue) value).toTimeString();
        }
        return value.toString();
    }
}
