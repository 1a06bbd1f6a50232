package stubs.odata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Stand-in part: an OData $filter (v2 and v4) parsed once and evaluated on the entities the
 * stand-in holds: or, and, not, eq ne gt ge lt le, parentheses, contains / startswith / endswith /
 * substringof / tolower / toupper, property paths (Complex/Member), string, number, boolean, null,
 * datetime'..' literals and OData 4's bare GUID, date and date-time literals (compared as text).
 */
final class FilterExpression {
    private interface Node {
        Object eval(JSONObject entity);
    }

    private static final java.util.regex.Pattern BARE_LITERAL = java.util.regex.Pattern.compile(
        "\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}|\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:\\d{2})?)?");

    private final String text;
    private int pos;
    private final Node root;

    FilterExpression(String text) {
        this.text = text;
        this.root = parseOr();
        skipSpaces();
        if (pos < text.length()) {
            throw new IllegalArgumentException("unexpected text at " + pos + " in $filter: " + text);
        }
    }

    boolean matches(JSONObject entity) {
        return Boolean.TRUE.equals(root.eval(entity));
    }

    private Node parseOr() {
        Node left = parseAnd();
        while (word("or")) {
            Node l = left, r = parseAnd();
            left = e -> Boolean.TRUE.equals(l.eval(e)) || Boolean.TRUE.equals(r.eval(e));
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseUnary();
        while (word("and")) {
            Node l = left, r = parseUnary();
            left = e -> Boolean.TRUE.equals(l.eval(e)) && Boolean.TRUE.equals(r.eval(e));
        }
        return left;
    }

    private Node parseUnary() {
        if (word("not")) {
            Node inner = parseUnary();
            return e -> !Boolean.TRUE.equals(inner.eval(e));
        }
        Node left = parsePrimary();
        for (String op : new String[] {"eq", "ne", "gt", "ge", "lt", "le"}) {
            if (word(op)) {
                Node right = parsePrimary();
                return e -> compare(op, left.eval(e), right.eval(e));
            }
        }
        return left;
    }

    private Node parsePrimary() {
        skipSpaces();
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            Node inner = parseOr();
            expect(')');
            return inner;
        }
        if (c == '\'') {
            String s = readString();
            return e -> s;
        }
        java.util.regex.Matcher bare = BARE_LITERAL.matcher(text).region(pos, text.length());
        if (bare.lookingAt()) { // OData 4 GUID, date and time literals, compared as their text
            String s = bare.group();
            pos = bare.end();
            return e -> s;
        }
        if (c == '-' || Character.isDigit(c)) {
            int start = pos++;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || ".eE+-".indexOf(text.charAt(pos)) >= 0)) {
                pos++;
            }
            BigDecimal n = new BigDecimal(text.substring(start, pos));
            if (pos < text.length() && "mMlLdDfF".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            return e -> n;
        }
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_/.".indexOf(text.charAt(pos)) >= 0)) {
            pos++;
        }
        String name = text.substring(start, pos);
        if (pos < text.length() && text.charAt(pos) == '\'') {
            String s = readString(); // datetime'..', guid'..'
            return e -> s;
        }
        switch (name) {
            case "null":
                return e -> null;
            case "true":
                return e -> Boolean.TRUE;
            case "false":
                return e -> Boolean.FALSE;
            default:
                break;
        }
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == '(') {
            pos++;
            List<Node> args = new ArrayList<>();
            do {
                args.add(parseOr());
                skipSpaces();
            } while (text.charAt(pos) == ',' && ++pos > 0);
            expect(')');
            return function(name.toLowerCase(Locale.ROOT), args);
        }
        return e -> value(e, name);
    }

    private static Node function(String name, List<Node> args) {
        switch (name) {
            case "contains":
                return e -> text(args.get(0).eval(e)) != null && text(args.get(0).eval(e)).contains(text(args.get(1).eval(e)));
            case "substringof":
                return e -> text(args.get(1).eval(e)) != null && text(args.get(1).eval(e)).contains(text(args.get(0).eval(e)));
            case "startswith":
                return e -> text(args.get(0).eval(e)) != null && text(args.get(0).eval(e)).startsWith(text(args.get(1).eval(e)));
            case "endswith":
                return e -> text(args.get(0).eval(e)) != null && text(args.get(0).eval(e)).endsWith(text(args.get(1).eval(e)));
            case "tolower":
                return e -> text(args.get(0).eval(e)) == null ? null : text(args.get(0).eval(e)).toLowerCase(Locale.ROOT);
            case "toupper":
                return e -> text(args.get(0).eval(e)) == null ? null : text(args.get(0).eval(e)).toUpperCase(Locale.ROOT);
            default:
                throw new IllegalArgumentException("unsupported function in $filter: " + name);
        }
    }

    /** The value at a property path; a missing property is null. */
    static Object value(JSONObject entity, String path) {
        Object current = entity;
        for (String step : path.split("/")) {
            if (!(current instanceof JSONObject) || !((JSONObject) current).has(step)) {
                return null;
            }
            current = ((JSONObject) current).get(step);
        }
        return current == JSONObject.NULL ? null : current;
    }

    private static String text(Object o) {
        return o == null ? null : o.toString();
    }

    private static Boolean compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            boolean bothNull = a == null && b == null;
            return op.equals("eq") ? bothNull : op.equals("ne") && !bothNull;
        }
        int c;
        if (a instanceof Number && b instanceof Number) {
            c = new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        } else if (a instanceof Boolean || b instanceof Boolean) {
            c = a.toString().equalsIgnoreCase(b.toString()) ? 0 : 1;
        } else {
            c = a.toString().compareTo(b.toString());
        }
        switch (op) {
            case "eq": return c == 0;
            case "ne": return c != 0;
            case "gt": return c > 0;
            case "ge": return c >= 0;
            case "lt": return c < 0;
            default: return c <= 0;
        }
    }

    private String readString() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            char c = text.charAt(pos++);
            if (c == '\'') {
                if (pos < text.length() && text.charAt(pos) == '\'') {
                    sb.append('\'');
                    pos++;
                } else {
                    return sb.toString();
                }
            } else {
                sb.append(c);
            }
        }
    }

    /** Consumes the keyword w when it stands next, as a whole word. */
    private boolean word(String w) {
        skipSpaces();
        int end = pos + w.length();
        if (text.regionMatches(true, pos, w, 0, w.length())
            && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_')) {
            pos = end;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        skipSpaces();
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw new IllegalArgumentException("'" + c + "' expected at " + pos + " in $filter: " + text);
        }
        pos++;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
