package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * A scalar function of the engine (after HSQLDB's FunctionSQL): UPPER, LOWER, LENGTH,
 * CHAR_LENGTH, TRIM, SUBSTRING, POSITION, CONCAT, COALESCE, IFNULL, NULLIF, ABS and CAST, and
 * the JDBC escape functions ({fn ...} text reaches the engine as written).
 */
public class FunctionCall extends DatabaseConnection {

    static final int SQL_FUNCTION = 28;

    final String name;

    FunctionCall(String name, DatabaseConnection[] args, SqlTypes castType) {
        super(SQL_FUNCTION, args);
        this.name = name;
        switch (name) {
            case "UPPER": case "LOWER": case "TRIM": case "SUBSTRING": case "SUBSTR": case "CONCAT":
            case "UCASE": case "LCASE": case "LEFT": case "RIGHT": case "LTRIM": case "RTRIM": case "REPEAT":
            case "REPLACE": case "SPACE": case "CHAR": case "INSERT": case "DAYNAME": case "MONTHNAME": case "SOUNDEX":
                valueType = SqlTypes.TEXT_TYPE;
                break;
            case "LENGTH": case "CHAR_LENGTH": case "CHARACTER_LENGTH": case "POSITION": case "ASCII": case "LOCATE":
            case "SIGN": case "YEAR": case "MONTH": case "DAYOFMONTH": case "DAYOFWEEK": case "DAYOFYEAR": case "HOUR":
            case "MINUTE": case "SECOND": case "QUARTER": case "WEEK": case "DIFFERENCE":
                valueType = SqlTypes.INTEGER_TYPE;
                break;
            case "TIMESTAMPDIFF":
                valueType = SqlTypes.DEFAULT_KEY_TYPE;
                break;
            case "COALESCE": case "IFNULL": case "NVL":
                // a NULL literal has no type of its own: the first typed argument's counts
                for (DatabaseConnection arg : args) {
                    valueType = arg.valueType;
                    if (valueType != null && valueType.getJdbcTypeCode() != java.sql.Types.NULL) break;
                }
                break;
            case "NULLIF": case "ABS":
            case "CEILING": case "FLOOR": case "ROUND": case "TRUNCATE": case "MOD":
                valueType = args.length > 0 ? args[0].valueType : null;
                break;
            case "SQRT": case "POWER": case "EXP": case "LOG": case "LOG10": case "PI": case "SIN": case "COS": case "TAN":
            case "ASIN": case "ACOS": case "ATAN": case "ATAN2": case "COT": case "DEGREES": case "RADIANS": case "RAND":
                valueType = SqlTypes.create(java.sql.Types.DOUBLE, 0, 0);
                break;
            case "CURDATE": case "CURRENT_DATE":
                valueType = SqlTypes.create(java.sql.Types.DATE, 0, 0);
                break;
            case "CURTIME": case "CURRENT_TIME":
                valueType = SqlTypes.create(java.sql.Types.TIME, 0, 0);
                break;
            case "NOW": case "CURRENT_TIMESTAMP": case "TIMESTAMPADD":
                valueType = SqlTypes.create(java.sql.Types.TIMESTAMP, 0, 6);
                break;
            case "CAST":
                valueType = castType;
                break;
            default:
                throw ErrorFactory.error(5501, name);
        }
    }

    @Override
    public Object getValue(SqlSession session) {
        switch (name) {
            case "COALESCE": case "IFNULL": case "NVL":
                for (DatabaseConnection arg : operands) {
                    Object v = arg.getValue(session);
                    if (v != null) {
                        return valueType == null || arg.valueType == valueType ? v : valueType.convert(session, v, arg.valueType);
                    }
                }
                return null;
            case "NULLIF": {
                Object a = operands[0].getValue(session);
                Object b = operands[1].getValue(session);
                return a != null && b != null && com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.SortedIndex.compareValues(a, b) == 0 ? null : a;
            }
            case "POSITION": {
                Object part = operands[0].getValue(session);
                Object whole = operands[1].getValue(session);
                return part == null || whole == null ? null : String.valueOf(whole).indexOf(String.valueOf(part)) + 1;
            }
            case "PI":
                return Math.PI;
            case "RAND":
                return operands.length == 0 ? Math.random() : arg(session, 0) == null ? null
                        : new java.util.Random(((Number) arg(session, 0)).longValue()).nextDouble();
            case "CURDATE": case "CURRENT_DATE": case "CURTIME": case "CURRENT_TIME": case "NOW": case "CURRENT_TIMESTAMP": {
                // wall-clock time, held in UTC terms as the engine's date/time values are
                LocalDateTime now = LocalDateTime.now();
                return valueType.convert(session, new TimestampValue(now.toEpochSecond(ZoneOffset.UTC), now.getNano(), 0), null);
            }
            case "CONCAT": {
                StringBuilder sb = new StringBuilder();
                for (DatabaseConnection arg : operands) {
                    Object v = arg.getValue(session);
                    if (v != null) {
                        sb.append(v);
                    }
                }
                return sb.toString();
            }
            default:
                break;
        }
        Object v = operands.length == 0 ? null : operands[0].getValue(session);
        if (v == null) {
            return null;
        }
        Object[] rest = new Object[operands.length];
        for (int i = 1; i < operands.length; i++) {
            rest[i] = arg(session, i);
            if (rest[i] == null && !name.equals("REPLACE") && !name.equals("INSERT")) {
                return null;
            }
        }
        String s = String.valueOf(v);
        switch (name) {
            case "UPPER": case "UCASE":
                return s.toUpperCase();
            case "LOWER": case "LCASE":
                return s.toLowerCase();
            case "LEFT":
                return s.substring(0, Math.min(s.length(), Math.max(0, intOf(rest[1]))));
            case "RIGHT":
                return s.substring(s.length() - Math.min(s.length(), Math.max(0, intOf(rest[1]))));
            case "LTRIM":
                return s.replaceAll("^ +", "");
            case "RTRIM":
                return s.replaceAll(" +$", "");
            case "REPEAT":
                return s.repeat(Math.max(0, intOf(rest[1])));
            case "SPACE":
                return " ".repeat(Math.max(0, intOf(v)));
            case "REPLACE":
                return rest[1] == null || String.valueOf(rest[1]).isEmpty() ? s
                        : s.replace(String.valueOf(rest[1]), rest.length > 2 && rest[2] != null ? String.valueOf(rest[2]) : "");
            case "INSERT": {
                if (rest[1] == null || rest[2] == null) {
                    return null;
                }
                int start = Math.min(s.length(), Math.max(0, intOf(rest[1]) - 1));
                int end = Math.min(s.length(), start + Math.max(0, intOf(rest[2])));
                return s.substring(0, start) + (rest[3] == null ? "" : rest[3]) + s.substring(end);
            }
            case "ASCII":
                return s.isEmpty() ? null : (int) s.charAt(0);
            case "CHAR":
                return String.valueOf((char) intOf(v));
            case "LOCATE": {
                int from = operands.length > 2 ? Math.max(1, intOf(rest[2])) : 1;
                return from > String.valueOf(rest[1]).length() ? 0 : String.valueOf(rest[1]).indexOf(s, from - 1) + 1;
            }
            case "SOUNDEX":
                return soundex(s);
            case "DIFFERENCE": {
                String a = soundex(s), b = soundex(String.valueOf(rest[1]));
                int same = 0;
                for (int i = 0; i < Math.min(a.length(), b.length()); i++) {
                    same += a.charAt(i) == b.charAt(i) ? 1 : 0;
                }
                return same;
            }
            case "TIMESTAMPADD": {
                // the unit is the interval keyword (SQL_TSI_DAY ...), read by the parser as text
                LocalDateTime t = wallClock(session, rest[2], 2).plus(((Number) rest[1]).longValue(), unit(s));
                return new TimestampValue(t.toEpochSecond(ZoneOffset.UTC), t.getNano(), 0);
            }
            case "TIMESTAMPDIFF":
                return unit(s).between(wallClock(session, rest[1], 1), wallClock(session, rest[2], 2));
            case "SIGN":
                return toDecimal(v).signum();
            case "CEILING": case "FLOOR": case "ROUND": case "TRUNCATE": {
                int scale = operands.length > 1 ? intOf(rest[1]) : 0;
                java.math.RoundingMode mode = name.equals("CEILING") ? java.math.RoundingMode.CEILING : name.equals("FLOOR")
                        ? java.math.RoundingMode.FLOOR : name.equals("ROUND") ? java.math.RoundingMode.HALF_UP : java.math.RoundingMode.DOWN;
                java.math.BigDecimal r = toDecimal(v).setScale(scale, mode);
                return sameKind(v, r);
            }
            case "MOD": {
                if (toDecimal(rest[1]).signum() == 0) {
                    throw ErrorFactory.error(3403);
                }
                java.math.BigDecimal r = toDecimal(v).remainder(toDecimal(rest[1]));
                return sameKind(v, r);
            }
            case "SQRT": case "EXP": case "LOG": case "LOG10": case "SIN": case "COS": case "TAN": case "ASIN": case "ACOS":
            case "ATAN": case "COT": case "DEGREES": case "RADIANS": case "POWER": case "ATAN2":
                return math(((Number) v).doubleValue(), operands.length > 1 ? ((Number) rest[1]).doubleValue() : 0);
            case "YEAR": case "MONTH": case "DAYOFMONTH": case "DAYOFWEEK": case "DAYOFYEAR": case "HOUR": case "MINUTE":
            case "SECOND": case "QUARTER": case "WEEK": case "DAYNAME": case "MONTHNAME":
                return datePart(session, v);
            case "TRIM":
                return String.valueOf(v).trim();
            case "LENGTH": case "CHAR_LENGTH": case "CHARACTER_LENGTH":
                return String.valueOf(v).length();
            case "SUBSTRING": case "SUBSTR": {
                Object from = operands[1].getValue(session);
                Object length = operands.length > 2 ? operands[2].getValue(session) : null;
                if (from == null || (operands.length > 2 && length == null)) {
                    return null;
                }
                int start = Math.max(0, ((Number) from).intValue() - 1);
                int end = length == null ? s.length() : Math.min(s.length(), start + ((Number) length).intValue());
                return start >= s.length() || end <= start ? "" : s.substring(start, end);
            }
            case "ABS":
                return v instanceof Number && toDecimal(v).signum() < 0 ? negate(v) : v;
            default:
                return valueType.convert(session, v, operands[0].valueType);
        }
    }

    private Object arg(SqlSession session, int i) {
        return operands[i].getValue(session);
    }

    /** Integers stay integers, doubles stay doubles, other numbers are decimals (as in arithmetic). */
    private static Object sameKind(Object v, java.math.BigDecimal r) {
        return v instanceof Integer || v instanceof Short || v instanceof Byte ? (Object) r.intValue() : v instanceof Long
                ? (Object) r.longValue() : v instanceof Double || v instanceof Float ? (Object) r.doubleValue() : r;
    }

    private static int intOf(Object v) {
        return ((Number) v).intValue();
    }

    private double math(double x, double y) {
        switch (name) {
            case "SQRT": return Math.sqrt(x);
            case "EXP": return Math.exp(x);
            case "LOG": return Math.log(x);
            case "LOG10": return Math.log10(x);
            case "SIN": return Math.sin(x);
            case "COS": return Math.cos(x);
            case "TAN": return Math.tan(x);
            case "ASIN": return Math.asin(x);
            case "ACOS": return Math.acos(x);
            case "ATAN": return Math.atan(x);
            case "COT": return 1 / Math.tan(x);
            case "DEGREES": return Math.toDegrees(x);
            case "RADIANS": return Math.toRadians(x);
            case "POWER": return Math.pow(x, y);
            default: return Math.atan2(x, y);
        }
    }

    /** A date, time or timestamp (or text in their literal forms) as wall-clock time. */
    private LocalDateTime wallClock(SqlSession session, Object v, int i) {
        Object t = v instanceof TimestampValue ? v
                : SqlTypes.create(java.sql.Types.TIMESTAMP, 0, 6).convert(session, v, operands[i].valueType);
        return LocalDateTime.ofEpochSecond(((TimestampValue) t).getSeconds(), ((TimestampValue) t).getNanos(), ZoneOffset.UTC);
    }

    /** The unit of an interval keyword, SQL_TSI_SECOND to SQL_TSI_YEAR. */
    private static java.time.temporal.ChronoUnit unit(String keyword) {
        switch (keyword.startsWith("SQL_TSI_") ? keyword.substring(8) : keyword) {
            case "SECOND": return java.time.temporal.ChronoUnit.SECONDS;
            case "MINUTE": return java.time.temporal.ChronoUnit.MINUTES;
            case "HOUR": return java.time.temporal.ChronoUnit.HOURS;
            case "DAY": return java.time.temporal.ChronoUnit.DAYS;
            case "WEEK": return java.time.temporal.ChronoUnit.WEEKS;
            case "MONTH": return java.time.temporal.ChronoUnit.MONTHS;
            case "YEAR": return java.time.temporal.ChronoUnit.YEARS;
            default: throw ErrorFactory.error(5581, keyword);
        }
    }

    /** The letter and three digits of the sounds of a word's consonants; "" without letters. */
    private static String soundex(String word) {
        String codes = "01230120022455012623010202";
        StringBuilder sb = new StringBuilder();
        char last = 0;
        for (char ch : word.toUpperCase().toCharArray()) {
            if (ch < 'A' || ch > 'Z') {
                continue;
            }
            char code = codes.charAt(ch - 'A');
            if (sb.length() == 0) {
                sb.append(ch);
            } else if (code != '0' && code != last) {
                sb.append(code);
            }
            if (ch != 'H' && ch != 'W') {
                last = code;
            }
            if (sb.length() == 4) {
                break;
            }
        }
        return sb.length() == 0 ? "" : (sb + "000").substring(0, 4);
    }

    /** A field of a date, time or timestamp (or of text in their literal forms), read as wall-clock time. */
    private Object datePart(SqlSession session, Object v) {
        LocalDateTime d = wallClock(session, v, 0);
        switch (name) {
            case "YEAR": return d.getYear();
            case "MONTH": return d.getMonthValue();
            case "DAYOFMONTH": return d.getDayOfMonth();
            case "DAYOFWEEK": return d.getDayOfWeek().getValue() % 7 + 1;
            case "DAYOFYEAR": return d.getDayOfYear();
            case "HOUR": return d.getHour();
            case "MINUTE": return d.getMinute();
            case "SECOND": return d.getSecond();
            case "QUARTER": return (d.getMonthValue() - 1) / 3 + 1;
            case "WEEK": return d.get(java.time.temporal.WeekFields.SUNDAY_START.weekOfYear());
            case "DAYNAME": return d.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH);
            default: return d.getMonth().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH);
        }
    }

    @Override
    public String toSqlString() {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < operands.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(operands[i].toSqlString());
        }
        if (name.equals("CAST")) {
            sb.append(" AS ").append(valueType.getTypeName());
        }
        return sb.append(')').toString();
    }
}
