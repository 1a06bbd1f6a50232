package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * The engine's value of a TIME item: seconds of the day, nanoseconds and the zone offset in seconds.
 */
public class TimeValue implements com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.IntValue {

    final long seconds;
    final int nanos;
    final int zone;

    public TimeValue(long seconds, int nanos) {
        this(seconds, nanos, 0);
    }

    public TimeValue(long seconds, int nanos, int zoneSeconds) {
        this.seconds = seconds;
        this.nanos = nanos;
        this.zone = zoneSeconds;
    }

    @Override
    public long getSeconds() {
        return seconds;
    }

    @Override
    public int getPrimary() {
        return (int) seconds;
    }

    @Override
    public int getSecondary() {
        return nanos;
    }

    @Override
    public String toTimeString() {
        int s = getSecondsOfDay();
        StringBuilder sb = new StringBuilder(String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
        if (nanos != 0) {
            String f = String.format("%09d", nanos);
            int end = f.length();
            while (f.charAt(end - 1) == '0') {
                end--;
            }
            sb.append('.').append(f, 0, end);
        }
        return sb.toString();
    }

    /** The seconds since midnight, 0 to 86399. */
    public int getSecondsOfDay() {
        return (int) Math.floorMod(seconds, 86400L);
    }

    @Override
    public int getNanos() {
        return nanos;
    }

    public int getZone() {
        return zone;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TimeValue && seconds == ((TimeValue) other).seconds
                && nanos == ((TimeValue) other).nanos && zone == ((TimeValue) other).zone;
    }

    @Override
    public int hashCode() {
        return (int) seconds ^ nanos;
    }
}
