package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;


import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;

/**
 * A date-time type (HSQLDB's DateTimeType): DATE, TIME, TIMESTAMP and the zoned TIME (94) and
 * TIMESTAMP (95), with the scale of its fractional seconds and the JDBC type it reports.
 */
public class TypeRegistry extends SqlTypes {

    private final int jdbcCategory;

    public TypeRegistry(int jdbcCategory, int typeCode, int scale, int nativeTypeId) {
        super(toSqlTypeCode(typeCode), 0, scale, nativeTypeId);
        this.jdbcCategory = jdbcCategory;
    }

    @Override
    public boolean isDateTime() {
        return true;
    }

    @Override
    public int getJdbcTypeCode() {
        return jdbcCategory;
    }

    @Override
    public String getTypeName() {
        switch (typeCode) {
            case Types.DATE: return "DATE";
            case Types.TIME: return "TIME";
            case SQL_TIME_WITH_TIME_ZONE: return "TIME WITH TIME ZONE";
            case SQL_TIMESTAMP_WITH_TIME_ZONE: return "TIMESTAMP WITH TIME ZONE";
            default: return "TIMESTAMP";
        }
    }

    @Override
    public int getJDBCPrecision() {
        return getDisplaySize();
    }

    @Override
    public int getDisplaySize() {
        int fraction = scale > 0 ? scale + 1 : 0;
        switch (typeCode) {
            case Types.DATE: return 10;
            case Types.TIME: return 8 + fraction;
            case SQL_TIME_WITH_TIME_ZONE: return 14 + fraction;
            case SQL_TIMESTAMP_WITH_TIME_ZONE: return 25 + fraction;
            default: return 19 + fraction;
        }
    }

    /** Values are held as wall-clock seconds in UTC terms, with the zone in seconds for the zoned types. */
    @Override
    public Object convert(Object session, Object value, SqlTypes from) {
        if (value == null) {
            return null;
        }
        long seconds;
        int nanos;
        int zone;
        if (value instanceof TimestampValue) {
            TimestampValue t = (TimestampValue) value;
            seconds = t.getSeconds();
            nanos = t.getNanos();
            zone = t.getZone();
        } else if (value instanceof TimeValue) {
            TimeValue t = (TimeValue) value;
            seconds = t.getSecondsOfDay();
            nanos = t.getNanos();
            zone = t.getZone();
        } else {
            String s = value.toString().trim();
            try {
                LocalDateTime wall;
                if (s.length() <= 10 && s.indexOf('-') > 0) {
                    wall = LocalDate.parse(s).atStartOfDay();
                } else if (s.indexOf('-') < 0) {
                    wall = LocalTime.parse(s).atDate(LocalDate.ofEpochDay(0));
                } else {
                    wall = LocalDateTime.parse(s.replace(' ', 'T'));
                }
                seconds = wall.toEpochSecond(ZoneOffset.UTC);
                nanos = wall.getNano();
                zone = 0;
            } catch (java.time.format.DateTimeParseException e) {
                throw cannotConvert(value);
            }
        }
        switch (typeCode) {
            case Types.DATE:
                return new DateTimeValue(Math.floorDiv(seconds + zone, 86400L) * 86400L);
            case Types.TIME:
                return new TimeValue(Math.floorMod(seconds + zone, 86400L), nanos, 0);
            case SQL_TIME_WITH_TIME_ZONE:
                return new TimeValue(Math.floorMod(seconds, 86400L), nanos, zone);
            case SQL_TIMESTAMP_WITH_TIME_ZONE:
                return new TimestampValue(seconds, nanos, zone);
            default:
                return new TimestampValue(seconds + zone, nanos, 0);
        }
    }
}
